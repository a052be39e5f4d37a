package de.normebex.java.blub.client.model;

/**
 * Interface description for simple key-value type data/information exchange.
 *
 * 
 */
public interface IWritableData extends IData {

	/**
	 * Associates a data type
	 *
	 * @param type instance denotes
	 */
	public void setType(Type type);

	/**
	 * Gets type information set on itself
	 */
	@Override
	public Type getType();

	/**
	 * Clears the content
	 */
	public void clear();

	/**
	 * Called when all fields have been filled
	 */
	public void finalizeData();

	/**
	 * Puts long data instance.
	 *
	 * @param asValue is the data to be associated to an entity
	 * @param value is entity
	 */
	public void put(Object asValue, long value);

	/**
	 * Puts double data instance.
	 *
	 * @param asValue is the data to be associated to an entity
	 * @param value is entity
	 */
	public void put(Object asValue, double value);

	/**
	 * Puts object data instance.
	 *
	 * @param asValue is the data to be associated to an entity
	 * @param value is entity
	 */
	public void put(Object asValue, Object value);

}
