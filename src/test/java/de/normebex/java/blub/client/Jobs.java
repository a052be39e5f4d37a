/*
 * Builds config XML for the tests and runs it in-process the way Main.init does, with System.in
 * and System.out swapped for a pipe and a buffer. config wraps property text, inputs and outputs
 * into one config element; csvSensor and resource build the input and output parts. run writes the
 * XML to a file, loads it with the schema and hands the records to standard input 300 ms later, so
 * a location input is read before any sensor record. lines and pack turn the written output back
 * into lines and key-to-value maps.
 */
package de.normebex.java.blub.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a config the way Main.init does, with the sensor records handed over on standard input
 * once the location has been read.
 */
final class Jobs {

	static final String FIXED = "<location><fixed lat=\"52.5\" lon=\"13.4\"/></location>";

	/**
	 * The property text is placed verbatim inside the properties element, and every config gets
	 * deviceid dev1.
	 */
	static String config(String properties, String inputs, String outputs) {
		return "<config deviceid=\"dev1\"><module><properties>" + properties + "</properties></module><input>"
				+ inputs + "</input><output>" + outputs + "</output></config>";
	}

	/**
	 * One value element per type in the given order, matching the comma-separated columns of the
	 * records.
	 */
	static String csvSensor(String res, String... types) {
		StringBuilder sb = new StringBuilder("<sensor><device><resource res=\"" + res
				+ "\"/><struct-csv delimiter=\",\">");
		for (String type : types)
			sb.append("<value type=\"").append(type).append("\"/>");
		return sb.append("</struct-csv></device></sensor>").toString();
	}

	/**
	 * The absolute path makes the output independent of the working directory.
	 */
	static String resource(Path file) {
		return "<resource res=\"" + file.toAbsolutePath() + "\"/>";
	}

	/**
	 * Loads xml with the schema and returns what the core wrote to standard output.
	 */
	static String run(Path dir, String xml, String stdin) throws Exception {
		Path config = dir.resolve("config.xml");
		Files.writeString(config, xml);
		PipedOutputStream feed = new PipedOutputStream();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The 64 KiB pipe buffer lets the feeder write all records at once without waiting for the
		// reader.
		System.setIn(new PipedInputStream(feed, 1 << 16));
		System.setOut(new PrintStream(captured, true));
		Thread feeder = new Thread(() -> {
			try (feed) {
				// The pause lets the core read its location first; closing the pipe ends standard
				// input, which lets the sensor input and the run end.
				Thread.sleep(300);
				feed.write(stdin.getBytes());
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		feeder.start();
		try {
			// The tests read the output files right after this call returns.
			new LoadConfig(false).load(config.toUri().toURL(), Main.class.getResourceAsStream("documents/jblub.xsd"));
		} finally {
			// The feeder is joined and the original System.in and System.out are restored even
			// when loading throws.
			feeder.join();
			System.setIn(in);
			System.setOut(out);
		}
		return captured.toString();
	}

	static List<String> lines(String text) {
		// Empty output gives an empty list, where split would give one empty line.
		return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
	}

	static List<String> lines(Path file) throws IOException {
		return Files.readAllLines(file);
	}

	/**
	 * The entries of one package line.
	 */
	static Map<String, String> pack(String line) {
		Map<String, String> pack = new HashMap<>();
		for (String entry : line.split(",")) {
			// The split stops at the first '=', so a value may itself contain '='; a key given
			// twice keeps its last value.
			String[] kv = entry.split("=", 2);
			pack.put(kv[0], kv[1]);
		}
		return pack;
	}
}
