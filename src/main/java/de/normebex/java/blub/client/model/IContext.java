package de.normebex.java.blub.client.model;

import de.normebex.java.blub.client.tools.IntStack;

/**
 * Interface for encoding and decoding contexts. It holds interim states in
 * order to resume a previous run.
 * 
 *
 * 
 */
public interface IContext {

	/**
	 * Result code for an incomplete run. This indicates that not enough data
	 * was presented to complete the operation in a single try.
	 */
	public static final int STATE_INCOMPLETE = -1;

	/**
	 * Result code for an overall erroneous run. Partially decoded data is - if
	 * not discarded - not valid. This code means, that there was invalid data
	 * (hence an error) within the stream.
	 */
	public static final int STATE_ERROR = 0;

	/**
	 * Result code for a successful run. This means that the previous operation
	 * was successfully performed, in case of the decode operation it means, the
	 * data is complete.
	 */
	public static final int STATE_OK = 1;

	/**
	 * Result code for an operation to be claimed as finished but with partially
	 * non-matching input. This state can be achieved only by performing a
	 * {@link EncoderContext#setResult(int, int)} or
	 * {@link DecoderContext#setResult(int, int)}, it has a similar effect on
	 * the resume operation as an explicitly called {@link #clear()} but the
	 * interim states are kept to help to recover from invalid input data.
	 */
	public static final int STATE_DISCARD = 2;

	/**
	 * Resets context to initial state
	 */
	public void clear();

	/**
	 * Returns stack instance
	 * 
	 * @return stack instance
	 */
	public IntStack getStackCache();

	/**
	 * Returns primitive value cache instance
	 * 
	 * @return value cache instance
	 */
	public int[] getValueCache();

	/**
	 * Returns object value cache instance
	 * 
	 * @return object value cache instance
	 */
	public Object[] getObjectCache();

	/**
	 * Returns the code instance of holder
	 * 
	 * @return the holder
	 */
	public Object getHolder();

	/**
	 * Returns the result of the last run
	 * 
	 * @return result of last operation
	 */
	public int getResult();

	/**
	 * Returns the fully qualified data in compact/final form, this is valid if
	 * there is nothing left to be processed, i.e. this is checked by
	 * {@link #isDataValid()}
	 * 
	 * @return completely decoded data instance
	 */
	public IData getData();

	/**
	 * Get total number of processed bytes (up to last run)
	 * 
	 * @return processed bytes
	 */
	public int getBytesProcessed();

	/**
	 * Returns the state of the context
	 * 
	 * @return state of context/last operation
	 */
	public int getState();

	/**
	 * Returns true if last operation was completed successfully with a
	 * final (i.e. compact, reduced) result. This means a check for
	 * {@link IDecoderContext#getData()} being not null can be skipped if result
	 * of this method was true, hence, using only this check might suffice.
	 * 
	 * Rationale: Just using the result code might not reveal a complete result,
	 * in the worst case "reducing operation/optimizing" with the data leads to
	 * non-valid state/can be safely skipped.
	 * 
	 * Please keep in mind, that there might be incomplete sets even if this
	 * check/method returns true.
	 * 
	 * @return true if data is valid, false if not set or not in a reduced form
	 */
	public boolean isDataValid();

}
