package de.normebex.java.blub.client.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resources data wrapper.
 *
 * 
 */
public interface IResource {

	/**
	 * Sets a decoder instance.
	 *
	 * @param decoder decoder instance
	 */
	public void setDecoder(IDecoder decoder);

	/**
	 * Sets a encoder instance.
	 *
	 * @param encoder encoder instance
	 */
	public void setEncoder(IEncoder encoder);

	/**
	 * Sets data type definition
	 * 
	 * @param type is the data type identification
	 */
	public void setType(IData.Type type);

	/**
	 * Opens and returns resource input stream.
	 *
	 * @return input stream.
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Opens and returns resource output stream.
	 *
	 * @return output stream.
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * Gets decoder, might be null (if unspecified)
	 * 
	 * @return decoder current decoder instance
	 */
	public IDecoder getDecoder();

	/**
	 * Gets encoder, might be null (if unspecified)
	 * 
	 * @return encoder current encoder instance
	 */
	public IEncoder getEncoder();

	/**
	 * Gets data type information
	 * 
	 * @return type data data type identification
	 */
	public IData.Type getType();

}
