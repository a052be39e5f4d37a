/*
 * Keeps a decoder's progress between calls: the state to resume in, the last result and the byte
 * counts derived from it. The sign of a result tells whether a record was completed, and its
 * magnitude is counted as bytes processed.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;

import java.util.Arrays;

public class DecoderContext extends AbstractContext implements IDecoder.IDecoderContext {
	protected long processedTotal = 0;

	public DecoderContext(Object holder, int cache, int stack) {
		super(holder, cache, stack);
	}

	/**
	 * Create an empty copy of this context with the same holder and sizes
	 */
	@Override
	public DecoderContext copyContext() {
		// The copy gets fresh caches of the same sizes, not the current values.
		return new DecoderContext(HOLDER, VALUES.length, INTERIM.capacity());
	}

	@Override
	public void clear() {
		data = null;
		processed = 0;
		processedTotal = 0;
		// State 1 is the value CSVFormat reads as the start of a new line.
		state = 1;
		lastResult = 0;
		INTERIM.clear();
		Arrays.fill(VALUES, 0);
	}

	@Override
	public boolean isDataValid() {
		// Only a positive result counts as a finished record; zero, as returned for empty input,
		// does not.
		if (lastResult > 0)
			return true;
		return false;
	}

	@Override
	public DecoderContext setResult(int state, int result) {
		this.state = state;
		return setResult(result);
	}

	@Override
	public DecoderContext setResult(int result) {
		lastResult = result;
		// Example: setResult(-12) stores lastResult -12, sets processed to 12 and adds 12 to the
		// total.
		processedTotal += (processed = (result < 0) ? -result : result);
		return this;
	}

	@Override
	public DecoderContext setData(IData data) {
		this.data = data;
		return this;
	}

	@Override
	public DecoderContext setState(int state) {
		this.state = state;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(";total=");
		sb.append(processedTotal);
		sb.append(";last=");
		sb.append(processed);
		sb.append("(");
		sb.append(isDataValid() ? "valid)" : "invalid)");
		sb.append(";state=");
		switch (state) {
		case STATE_INCOMPLETE:
			sb.append("INCOMPLETE");
			break;
		case STATE_ERROR:
			sb.append("ERROR");
			break;
		case STATE_OK:
			sb.append("OK");
			break;
		case STATE_DISCARD:
			sb.append("DISCARD");
			break;
		default:
			sb.append("UNKNOWN");
		}
		return sb.toString();
	}
}
