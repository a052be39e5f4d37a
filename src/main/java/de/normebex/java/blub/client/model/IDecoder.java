package de.normebex.java.blub.client.model;

/**
 * Interface for outer contract of the decoder. This is the contract between the
 * Core processing and the outer world. This is a separate means for reponsive
 * processing and likely allows to speed up processing.
 * <p>
 * In order to enable functional compatibility, this interface extends
 * "lifecycle" functionality for context/data unbinding.
 * 
 *
 * 
 */
public interface IDecoder {

	/**
	 * Decoding function. Please keep in mind that the {@link IContext} runs the callback functionality itself
	 * 
	 * @param inCtx
	 *            is decoder context decoder. This can be omitted, if not yet
	 *            created, else create a persistent state on your own or use the
	 *            one returned here and pass it to next call of method.
	 * @param in
	 *            input string (byte sequence)
	 * @param offset
	 *            offset in the input string to start
	 * @param length
	 *            length of valid input data, may not end at record end
	 * @param out
	 *            is user writable data instance, it has to be of proper type,
	 *            it can be gathered from IResource (previously set), its
	 *            default is LocationData, if not set. Processing may terminate
	 *            after a partial record has been fetched, so the last bytes of
	 *            a stream are not of importance.
	 * 
	 * @return decoder context instance. This receives processing state and all
	 *         temporary data. Should be obtained with the first call of this
	 *         function to perform resumed operations, i.e. across B
	 *         interpretation gaps.
	 */
	public IDecoderContext decode(IDecoderContext inCtx, byte[] in, int offset, int length, IWritableData out);

	/**
	 * Class for decoding smallstate context
	 * 
	 *
	 * 
	 */
	public interface IDecoderContext extends IContext {

		/**
		 * Copy context smallstate data. All sub-members are copied as long as
		 * they are not of objects.
		 * <p>
		 * 
		 * @return copy of itself.
		 */
		public IDecoderContext copyContext();

		/**
		 * Allows overriding the result code registered for last operation.
		 * Allows removing entities from instances for omitting garbage data.
		 * 
		 * @param state
		 *            is the new state, as defined in {@link IContext}, it is
		 *            kept within the context and used for consecutive
		 *            operations.
		 * @param even_length
		 *            is the encoded data length to be assumed for a given
		 *            decoding path. This value largely depends on the degree of
		 *            partial decoding.
		 * 
		 * @return self-reference to enable daisy chaining
		 */
		public IDecoderContext setResult(int state, int even_length);

		/**
		 * Allows changing the interim state, see
		 * {@link #setResult(int, int)} for details.
		 * 
		 * @param state
		 *            is the new state, as defined in {@link IContext}
		 * 
		 * @return self-reference to enable daisy chaining
		 */
		public IDecoderContext setResult(int state);

		/**
		 * <p>
		 * Allows setting the data instance directly onto the context (by
		 * reference/compaction), the context must be in a valid state (as
		 * defined by {@link #isDataValid()} in order to apply this, the using
		 * instance has to take of the up-keeping method calls for ensuring
		 * performance.
		 * <p>
		 * This functions is used to perform a by-pass call to the
		 * {@link IContext#getData()} function. It checks whether data is
		 * already finalized and in this case sets it up internally. This is
		 * useful to escape processing time within every other turn of the
		 * Core.run method.
		 * <p>
		 * This method sets the data (by reference) only if validity is true,
		 * otherwise data passes to the caller.
		 * 
		 * @param data
		 *            is data instance
		 * 
		 * @return either this context or new object if data was valid
		 */
		public IDecoderContext setData(IData data);

		/**
		 * Allows overriding the result code registered for last operation.
		 * 
		 * @param state
		 *            is the new state, as defined in {@link IContext}, it is
		 *            kept within the context and used for consecutive
		 *            operations.
		 * 
		 * @return self-reference
		 */
		public IDecoderContext setState(int state);

	}

}
