/*
 * Holds fixed connection settings: a 1024-byte buffer size and a 10,000 millisecond timeout, each
 * with a static getter.
 */
package de.normebex.java.blub.client.tools;

public class Connections {

	public static final int	BUFFER_SIZE		= 1024;
	public static final int	TIMEOUT_MILLIS	= 1 * 10 * 1000;

	public static int getTimeoutMillis() {
		return TIMEOUT_MILLIS;
	}

	public static int getBufferSize() {
		return BUFFER_SIZE;
	}
}
