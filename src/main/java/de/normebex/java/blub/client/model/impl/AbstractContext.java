package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IContext;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.tools.IntStack;

/**
 * Base class for a context that wraps the flow of a decoder or encoder.
 *
 * 
 */
public abstract class AbstractContext implements IContext {

	/** Holder instance holding outer functionality */
	final Object HOLDER;

	/** Parsed primitive values */
	final int[] VALUES;

	/** Interim state stack */
	final IntStack INTERIM;

	/** Parsed object values */
	final Object[] OBJECTS;

	/** Contains relevant user data */
	IData data;

	/** Processed bytes, total of a run */
	int processed = 0;

	/** State of the context */
	int state = 0;

	/** Last result set */
	int lastResult = 0;

	/**
	 * Constructor for a <i>small state context</i> used for iteratively
	 * decoding an incoming data stream.
	 * 
	 * @param holder is the decoder instance (bound)
	 * 
	 * @param cache
	 *            is the maximum access to a position in a sentence
	 * 
	 * @param stack is the maximal depth a recognition tree may reach
	 */
	public AbstractContext(Object holder, int cache, int stack) {
		HOLDER = holder;
		// VALUES and OBJECTS always share the length cache, so an index valid in one is valid in
		// the other; a negative cache throws NegativeArraySizeException.
		VALUES = new int[cache];
		OBJECTS = new Object[cache];
		INTERIM = new IntStack(stack);
	}

	@Override
	public abstract void clear();

	@Override
	public IntStack getStackCache() {
		// Returns the live internal stack, not a copy, so callers change this context's interim
		// state directly.
		return INTERIM;
	}

	@Override
	public int[] getValueCache() {
		return VALUES;
	}

	@Override
	public Object[] getObjectCache() {
		return OBJECTS;
	}

	@Override
	public Object getHolder() {
		return HOLDER;
	}

	@Override
	public int getResult() {
		return lastResult;
	}

	@Override
	public IData getData() {
		return data;
	}

	@Override
	public int getBytesProcessed() {
		return processed;
	}

	@Override
	public int getState() {
		return state;
	}

	/**
	 * Convenience method for additional data hint, normally it has to be reduced, use
	 * preferrably {@link #isDataValid()}
	 * 
	 * @return true if set (doesn't make complete assumption on completeness)
	 */
	@Override
	public abstract boolean isDataValid();

	// implementation standards

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only HOLDER and the runtime class, so two contexts bound to the
		// same holder are equal whatever their state, data or caches.
		result = prime * result + ((HOLDER == null) ? 0 : HOLDER.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractContext other = (AbstractContext) obj;
		if (HOLDER == null) {
			if (other.HOLDER != null)
				return false;
		} else if (!HOLDER.equals(other.HOLDER))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the identity hash, then the holder-based hash, both in hex, so equal contexts
		// remain distinguishable in logs.
		return Integer.toHexString(super.hashCode()).toUpperCase() + "/"
				+ Integer.toHexString(hashCode()).toUpperCase();
	}

}
