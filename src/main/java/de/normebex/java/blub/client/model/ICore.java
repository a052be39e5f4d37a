package de.normebex.java.blub.client.model;

import de.normebex.java.blub.client.model.impl.DataInputStream;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Interface implemented by core class.
 *
 * 
 */
public interface ICore extends Runnable {

	/**
	 * Stream adding function. Adds
	 * an input stream where a specified amount of threads read in.
	 * 
	 * @param in is the stream where data is read from.
	 */
	public void addInputStream(DataInputStream in);

	/**
	 * Stream adding function.
	 * 
	 * @param out is the stream where data is written to.
	 */
	public void addOutputStream(OutputStream out);

	/**
	 * Sets the property set for this instance
	 * 
	 * @param props is the property set instance
	 */
	public void setProperties(Properties props);

	/**
	 * Returns the property set for this instance
	 * 
	 * @return properties
	 */
	public Properties getProperties();

}
