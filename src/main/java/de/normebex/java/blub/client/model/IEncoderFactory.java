package de.normebex.java.blub.client.model;

/**
 * Factory class for creating encoders based on data sets and binding outer language instances to encoders.
 * It supports to associate an input by reference so that the provider instance is used internally to bind
 * encoders.
 * 
 *
 * 
 */
public interface IEncoderFactory {

	/**
	 * Bind interface instance to encoder and create new if not yet existing.
	 * <p>
	 * This method inserts the reference into a map instance and tries to associate an existing encoder to it,
	 * otherwise creating a new instance.
	 * <p>
	 * This method is used normally to bind configuration or outer instances to the encoder, hence it may offer some
	 * more methods to optimize the inner workings of the encoder.
	 *
	 * @param holder is the outer language instance that holds and is used inside the encoder
	 * @param type is the data format identification
	 *
	 * @return active encoder instance
	 */
	public IEncoder bind(Object holder, IData.Type type);

	/**
	 * Create new instance of encoder
	 *
	 * @param type is the data format identification
	 * @return encoder instance
	 */
	public IEncoder create(IData.Type type);
}
