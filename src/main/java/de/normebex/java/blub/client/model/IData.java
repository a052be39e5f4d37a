package de.normebex.java.blub.client.model;

import java.io.Serializable;

/**
 * Interface description for simple key-value type data/information exchange.
 *
 * 
 */
public interface IData extends Serializable  {

	/**
	 * Create an exact copy of itself and return reference
	 * 
	 * @return instance copy itself
	 */
	public IData copy();

	/**
	 * Gets type information set on itself
	 * 
	 * @return type data instance denotes
	 */
	public Type getType();

	/**
	 * Returns associated integer data instance.
	 *
	 * @param asValue is as which the data is fetched
	 * 
	 * @return associated integer.
	 * @throws NoSuchFieldException if object not found or type is incompatible
	 */
	public int getInt(Object asValue) throws NoSuchFieldException;

	/**
	 * Returns associated integer data instance with default value if not found.
	 * 
	 * @param asValue is as which the data is fetched
	 * @param defValue is default value
	 *
	 * @return associated integer or default value, if {@link NoSuchFieldException}
	 *         would be thrown. Be aware of invalid default value!
	 */
	public int getInt(Object asValue, int defValue);

	/**
	 * Returns associated long data instance.
	 *
	 * @param asValue is as which the data is fetched
	 * 
	 * @return associated long.
	 * @throws NoSuchFieldException if object not found or type is incompatible
	 */
	public long getLong(Object asValue) throws NoSuchFieldException;

	/**
	 * Returns associated long data instance with default value if not found.
	 * 
	 * @param asValue is as which the data is fetched
	 * @param defValue is default value
	 *
	 * @return associated long or default value, if {@link NoSuchFieldException}
	 *         would be thrown. Be aware of invalid default value!
	 */
	public long getLong(Object asValue, long defValue);

	/**
	 * Returns associated double data instance.
	 *
	 * @param asValue is as which the data is fetched
	 * 
	 * @return associated double
	 * @throws NoSuchFieldException if object not found or type is incompatible
	 */
	public double getDouble(Object asValue) throws NoSuchFieldException;

	/**
	 * Returns associated double data instance with default value if not found.
	 * 
	 * @param asValue is as which the data is fetched
	 * @param defValue is default value
	 *
	 * @return associated double or default value, if {@link NoSuchFieldException}
	 *         would be thrown. Be aware of invalid default value!
	 */
	public double getDouble(Object asValue, double defValue);

	/**
	 * Returns associated object data instance.
	 *
	 * @param asValue is as which the data is fetched
	 * 
	 * @return associated object
	 * @throws NoSuchFieldException if object not found or type is incompatible
	 */
	public Object getObject(Object asValue) throws NoSuchFieldException;

	/**
	 * Returns associated object data instance with default value if not found.
	 * 
	 * @param asValue is as which the data is fetched
	 * @param defValue is default value
	 *
	 * @return associated object or default value, if {@link NoSuchFieldException}
	 *         would be thrown. Be aware of invalid default value!
	 */
	public Object getObject(Object asValue, Object defValue);

	/**
	 * Returns associated string data instance.
	 * 
	 * @param asValue is as which the data is fetched
	 *
	 * @return associated string
	 * @throws NoSuchFieldException if object not found or type is incompatible
	 */
	public String getString(Object asValue) throws NoSuchFieldException;

	/**
	 * Returns associated string data instance with default value if not found.
	 * 
	 * @param asValue is as which the data is fetched
	 * @param defValue is default value
	 *
	 * @return associated string or default value, if {@link NoSuchFieldException}
	 *         would be thrown. Be aware of invalid default value!
	 */
	public String getString(Object asValue, String defValue);

	/**
	 * Type class used to identify the data set's type
	 *
	 * 
	 */
	public enum Type {

		/**
		 * Data type for raw sensory sampling values
		 */
		SENSOR,

		/**
		 * Sensor data of an active (inquiring) Bluetooth scanner
		 */
		SENSOR$BLUETOOTH_ACTIVE,

		/**
		 * Sensor data of a passive (listening) Bluetooth scanner
		 */
		SENSOR$BLUETOOTH_PASSIVE,

		/**
		 * Data type for location/navigational data including no values other than
		 * position, see native {@link android.location.Location} for details
		 */
		LOCATION,

		/**
		 * Data type for native sensory data records, such as the
		 * {@link android.hardware} package would index it
		 */
		STATUS,

		/**
		 * Data type that has no identification set, internally used to
		 * identify unspecified data instances
		 */
		UNKNOWN;

		/**
		 * @return true for SENSOR and its SENSOR$ kinds
		 */
		public boolean isSensor() {
			return this == SENSOR || name().startsWith("SENSOR$");
		}

		/**
		 * @return true for LOCATION
		 */
		public boolean isLocationSensor() {
			return this == LOCATION;
		}

	}

}
