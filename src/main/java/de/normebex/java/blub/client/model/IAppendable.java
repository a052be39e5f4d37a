package de.normebex.java.blub.client.model;

/**
 * Interface implemented if something is to be appended in pieces.
 *
 * 
 */
public interface IAppendable {

	/**
	 * Appends string
	 * 
	 * @param str is the string
	 * 
	 * @return self reference
	 */
	public IAppendable append(String str);

}
