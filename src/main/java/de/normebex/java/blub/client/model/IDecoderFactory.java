package de.normebex.java.blub.client.model;

/**
 * Factory class for creating decoders based on data sets and binding outer language instances to decoders.
 * It supports to associate an input by reference so that the provider instance is used internally to bind
 * decoders.
 * 
 *
 * 
 */
public interface IDecoderFactory {

	/**
	 * Bind interface instance to decoder and create new if not yet existing.
	 * <p>
	 * This method inserts the reference into a map instance and tries to associate an existing decoder to it,
	 * otherwise creating a new instance.
	 * <p>
	 * This method is used normally to bind configuration or outer instances to the decoder, hence it may offer some
	 * more methods to optimize the inner workings of the decoder.
	 *
	 * @param holder is the outer language instance that holds and is used inside the decoder
	 * @param type is the data format identification
	 *
	 * @return active decoder instance
	 */
	public IDecoder bind(Object holder, IData.Type type);

	/**
	 * Create new instance of decoder
	 *
	 * @param type is the data format identification
	 * @return decoder instance
	 */
	public IDecoder create(IData.Type type);
}
