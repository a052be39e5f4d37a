package de.normebex.java.blub.client.tools;

import de.normebex.java.blub.client.Main;

import java.util.Formatter;
import java.util.Map;

public class DebugLog {

	public static final boolean	ACTIVE			= false;
	public static final boolean	PAD				= true;
	/**
	 * Read once from Main when the class loads, so later changes to the verbose flag do not affect
	 * printError(Exception).
	 */
	private static final boolean	DEFAULT_VERBOSITY	= Main.isVerbose();
	private static final String	TAB				= "  ";
	private static String		pads			= "                              ";

	/**
	 * Same as println, pads with a tab for each level of nested calls. Use it for logging purpose.
	 *
	 * @param fmt format string
	 * @param objects objects
	 */
	public static void printf(String fmt, Object... objects) {
		// Indent grows with the current stack depth, two spaces per frame, so deeper calls appear
		// further right.
		final int stackSize = Thread.currentThread().getStackTrace().length;
		for (int i = stackSize; i > 0; i--) {
			System.err.print(TAB);
		}
		String fmtStr = String.format(fmt, objects);
		System.err.print(fmtStr);
	}

	/**
	 * Prints the object, padded with one space for each level of nested calls. Use it for logging purpose.
	 *
	 * @param s object
	 */
	public static void println(Object s) {
		int stackSize = Thread.currentThread().getStackTrace().length;
		// Indent is capped at the length of pads, 30 spaces, so substring never runs past its end.
		if (stackSize > pads.length()) stackSize = pads.length();
		System.err.println(pads.substring(0, stackSize) + s);
	}

	/**
	 * Print the stack trace of an exception as an error.
	 *
	 * @param ex exception
	 * @param verbose true if complete trace should be printed.
	 */
	public static void printError(Exception ex, boolean verbose) {
		if (verbose)
			ex.printStackTrace();
		else {
			// Only the topmost frame is printed, as "exception at location".
			StackTraceElement loc = ex.getStackTrace()[0];
			System.err.printf("%s at %s\n", ex.toString(), loc.toString());
		}
	}

	/**
	 * Print the stack trace of an exception as an error.
	 *
	 * @param ex exception
	 */
	public static void printError(Exception ex) {
		if (DEFAULT_VERBOSITY)
			ex.printStackTrace();
		else {
			StackTraceElement loc = ex.getStackTrace()[0];
			System.err.printf("%s at %s\n", ex.toString(), loc.toString());
		}
	}

	public static void printTable(String name, Map<?, ?> table) {
		if (name == null) {
			name = "null";
		}
		String separator = "------------------------------------------------------------------------------";
		// The 4 covers the leading "-- " and the space after the name, so the header is exactly as
		// long as the separator.
		System.err.println("-- " + name + " " + separator.substring(0, separator.length() - name.length() - 4));

		if (table != null) {
			// The widest key sets the right-aligned column width so the colons line up.
			int maxKeyLength = 0;
			for (Object k : table.keySet()) {
				int keyLength = k.toString().length();
				if (keyLength > maxKeyLength) {
					maxKeyLength = keyLength;
				}
			}
			// The Formatter writes straight to System.err and is not closed, so the stream stays
			// open.
			Formatter fmt = new Formatter(System.err);
			for (Map.Entry<?, ?> e : table.entrySet()) {
				fmt.format("%" + maxKeyLength + "s  :  %s\n", e.getKey(), e.getValue());
			}
		} else {
			System.err.println("null");
		}
		System.err.println("------------------------------------------------------------------------------");
	}
}
