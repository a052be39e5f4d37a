package de.normebex.java.blub.client.model;

import java.io.Serializable;

/**
 * Enumeration used for tagging information/values within the information
 * objects.
 * <p>
 * This enumeration already includes all values that are natively supported by
 * all decoders and encoders.
 *
 * 
 */
public class InternalValue implements Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * The constants by HASH, so that a key read back from a stream resolves to its constant.
	 */
	private static final InternalValue[] VALUES = new InternalValue[14];

	public final int HASH;

	public final String NAME;

	/**
	 * Declared value class of the key, e.g. Byte for RSSI, Long for TIME; put and get do not
	 * enforce it here.
	 */
	public final Class<?> TYPE;

	/** Identification attribute */
	public static final InternalValue ID = new InternalValue("ID", Integer.class, 0);

	/** Coarse location attribute key metric E-6 */
	public static final InternalValue LATITUDE_E6 = new InternalValue("LATITUDE_E6", Integer.class, 1);

	/** Coarse location attribute key metric E-6 */
	public static final InternalValue LONGITUDE_E6 = new InternalValue("LONGITUDE_E6", Integer.class, 2);

	/** Coarse location velocity attribute key */
	public static final InternalValue VELOCITY = new InternalValue("VELOCITY", Float.class, 3);

	/** Coarse location bearing attribute key */
	public static final InternalValue BEARING = new InternalValue("BEARING", Float.class, 4);

	/** Coarse location accuracy attribute key */
	public static final InternalValue ACCURACY = new InternalValue("ACCURACY", Float.class, 5);

	/** MAC address attribute key */
	public static final InternalValue MAC = new InternalValue("MAC", Long.class, 6);

	/** MAC address UAP attribute key */
	public static final InternalValue MAC_UAP = new InternalValue("MAC_UAP", Integer.class, 7);

	/** MAC address LAP attribute key */
	public static final InternalValue MAC_LAP = new InternalValue("MAC_LAP", Integer.class, 8);

	/** MAC address LAP hash (MD5) attribute key */
	public static final InternalValue MAC_LAP_HASH = new InternalValue("MAC_LAP_HASH", Integer.class, 9);

	/** Bluetooth device class attribute key */
	public static final InternalValue BT_CLASS = new InternalValue("BT_CLASS", Integer.class, 10);

	/** RSSI attribute key */
	public static final InternalValue RSSI = new InternalValue("RSSI", Byte.class, 11);

	/** Time attribute key */
	public static final InternalValue TIME = new InternalValue("TIME", Long.class, 12);

	/** Status message */
	public static final InternalValue STATUS = new InternalValue("STATUS", String.class, 13);

	/**
	 * Private, so these constants are the only instances. equals is inherited, so keys compare by
	 * identity, and HASH, now 0 to 13, must stay unique per constant because it is the hash code.
	 */
	private InternalValue(String name, Class<?> type, int hash) {
		NAME = name;
		HASH = hash;
		TYPE = type;
		VALUES[hash] = this;
	}

	private Object readResolve() {
		return VALUES[HASH];
	}

	@Override
	public int hashCode() {
		return HASH;
	}

	@Override
	public String toString() {
		// For TIME this yields "InternalValue=TIME@12".
		return getClass().getSimpleName() + "=" + NAME + "@" + hashCode();
	}

}
