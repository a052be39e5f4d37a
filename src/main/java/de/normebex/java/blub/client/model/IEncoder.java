package de.normebex.java.blub.client.model;

/**
 * Interface for outer contract of the encoder. This is the contract between the
 * internal processing and the outer world. This is a separate means for
 * responsive processing and likely allows to speed up processing.
 * <p>
 * The Encoder implementation holds more variables and constructs for improving
 * encoding depth and completeness, such as whether all mandatory properties are
 * given, based on the data format and contracts applied.
 * 
 *
 * 
 */
public interface IEncoder {

	/**
	 * Encoding function
	 * 
	 * @param enc_ctx
	 *            is encoder context encoder. This can be omitted, if not yet
	 *            created, otherwise create a persistent state on your own or
	 *            use the one returned here and pass it to next call of method.
	 * @param in
	 *            is user data, normally interface instance, it has to be of
	 *            proper type, it can be gathered from IResource (previously
	 *            set), its default is LocationData, if not set.
	 * @param out
	 *            output string (byte sequence), end of sentence is denoted
	 *            by <b>0</b> byte, allowing for NULL-terminated strings. So it
	 *            should be increased by 1 compared to the supposed data length.
	 * @param offset
	 *            offset in the input string to start
	 * @param remaining
	 *            remaining length of output data, may not end at record end
	 * @param include_terminator
	 *            instructs to include a zero-terminating byte (0x00) at end of data
	 * 
	 * @return encoder context instance. This receives processing state and all
	 *         temporary data.
	 */
	public IEncoderContext encode(IEncoderContext enc_ctx, IData in, byte[] out, int offset, int remaining,
			boolean include_terminator);

	/**
	 * Class for encoding smallstate context
	 * 
	 *
	 * 
	 */
	public interface IEncoderContext extends IContext {

		/**
		 * Copy context smallstate data. All sub-members are copied as long as
		 * they are not of objects.
		 * <p>
		 * 
		 * @return copy of itself.
		 */
		public IEncoderContext copyContext();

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
		 *            partial encoding and caching capabilities.
		 * 
		 * @return self-reference to enable daisy chaining
		 */
		public IEncoderContext setResult(int state, int even_length);

		/**
		 * Allows overriding the result code registered for last operation.
		 * 
		 * @param state
		 *            is the new state, as defined in {@link IContext}, it is
		 *            kept within the context and used for consecutive
		 *            operations.
		 * 
		 * @return self-reference to enable daisy chaining
		 */
		public IEncoderContext setResult(int state);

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
		public IEncoderContext setState(int state);

	}

}
