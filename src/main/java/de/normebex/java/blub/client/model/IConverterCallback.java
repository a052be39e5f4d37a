package de.normebex.java.blub.client.model;

/**
 * Interface for specific decoding and encoding operations. Use this interface
 * to register custom converter callbacks.
 * 
 *
 * 
 */
public interface IConverterCallback {

	/**
	 * Entity reading function. Called by a decoder context at the end of the
	 * token/field detection. It is up to the implementer of this callback to
	 * detect the correct end of sentence and to set up the interim state
	 * accordingly.
	 * 
	 * @param ctx is decoder context instance to receive intimate running
	 *            information (such as statistics, indices...)
	 * @param data is writable source data container for instant storage
	 * @param sentence is the sentence array of CSV string
	 * @param offset is offset of string entity
	 * @param length is length of string entity
	 *
	 * @return true if the entity was read
	 */
	public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length);

	/**
	 * Entity writing function. Called by a code context at the beginning of
	 * token/field encoding. Please keep in mind, if using output buffer with
	 * limited length, that returning #IContext#STATE_INCOMPLETE will only force
	 * a run once more, may the entity not be completely encoded in this run.
	 * Care has to be taken to hold the state within some accessible data
	 * structure.
	 * 
	 * @param ctx is encoder context instance to receive intimate running
	 *            information (such as statistics, indices...)
	 * @param in is source data instance receiving data
	 * @param out is sentence state receiving encoded data
	 * @param offset is offset of string entity to write in sentence
	 * @param length is remaining length of the sentence
	 * 
	 * @return number of bytes written, or -1 on failure
	 */
	public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length);

}
