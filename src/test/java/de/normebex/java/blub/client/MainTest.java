/*
 * Starts Main as a child JVM with the test's class path and the given options, with standard input
 * closed and output and error sent to files. Each test checks the exit status and the printed
 * text: 0 for schema, usage, version and good runs, 255 for unknown options and configs the schema
 * refuses, 254 for a missing config file. One test copies the classes to a folder with a space in
 * its name and runs the config found beside them.
 */
package de.normebex.java.blub.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.normebex.java.blub.client.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main's options, each in a child JVM because Main ends with System.exit.
 */
class MainTest {

	@TempDir
	Path dir;

	private record Result(int status, String out, String err) {
	}

	/**
	 * Not final: the verbose test points it to a copy of the classes before calling main.
	 */
	private String classPath = System.getProperty("java.class.path");

	private Result main(String... args) throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", classPath, Main.class.getName());
		pb.command().addAll(List.of(args));
		File out = dir.resolve("out.txt").toFile(), err = dir.resolve("err.txt").toFile();
		Process p = pb.redirectOutput(out).redirectError(err).start();
		// Closing the child's standard input gives it an immediate end of input instead of a wait.
		p.getOutputStream().close();
		int status = p.waitFor();
		return new Result(status, Files.readString(out.toPath()), Files.readString(err.toPath()));
	}

	private Path write(String xml) throws Exception {
		return Files.writeString(dir.resolve("config.xml"), xml);
	}

	@Test
	void printsSchema() throws Exception {
		Result r = main("-S");
		assertEquals(0, r.status);
		assertTrue(r.out.contains("<xs:element name=\"config\">"), r.out);
		// the text is read in the one charset and written in the other
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// echo reads the bytes as ISO-8859-1 and writes them as UTF-8, so the one byte of "é"
		// comes out as two and decodes back to the same text.
		Tools.echo(new ByteArrayInputStream("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1)), out, StandardCharsets.ISO_8859_1,
				StandardCharsets.UTF_8);
		assertEquals("caf\u00e9", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void printsUsageAndVersion() throws Exception {
		Result help = main("-h");
		assertEquals(0, help.status);
		assertTrue(help.out.startsWith("usage: java -jar JBlub.jar") && help.out.contains("--print-scheme"), help.out);
		Result version = main("--version");
		assertEquals(0, version.status);
		assertEquals("Current revision: 3260", version.out.trim());
	}

	@Test
	void unknownOptionExitsWith255() throws Exception {
		// Both the message for the unknown option and the usage text go to standard error.
		Result r = main("-x");
		assertEquals(255, r.status);
		assertTrue(r.err.startsWith("Unknown option -x") && r.err.contains("usage:"), r.err);
	}

	@Test
	void configBreakingTheSchemaIsRefusedWithItsPosition() throws Exception {
		String valid = Jobs.config("", Jobs.FIXED, "");
		Path unknown = write(valid.replace("<output>", "<outputs/><output>"));
		Result r = main("-c", unknown.toString());
		assertEquals(255, r.status);
		assertTrue(r.err.startsWith(unknown + ":1:"), r.err);
		// Without its deviceid attribute the config element fails the schema, and the message
		// names the attribute.
		Path noId = write(valid.replace(" deviceid=\"dev1\"", ""));
		r = main("-c", noId.toString());
		assertEquals(255, r.status);
		assertTrue(r.err.startsWith(noId + ":1:") && r.err.contains("deviceid"), r.err);
	}

	@Test
	void forceRunsAConfigOnlyTheSchemaRefuses() throws Exception {
		Path packages = dir.resolve("packages.txt");
		Path sensor = Files.writeString(dir.resolve("sensor.csv"), "1700000000000,00:11:22:33:44:55,5a020c\n");
		// Every "config" in the XML becomes "settings", so the root element no longer matches the
		// schema while sensor and output stay usable.
		Path config = write(Jobs.config("", Jobs.FIXED, Jobs.resource(packages))
				.replace("<input>", "<input>" + Jobs.csvSensor(sensor.toString(), "time_millis", "mac", "bt_class"))
				.replace("config", "settings"));
		assertEquals(255, main("-c", config.toString()).status);
		// -f runs the refused config anyway, and its one sensor record gives one package line.
		assertEquals(0, main("-f", "-c", config.toString()).status);
		assertEquals(1, Jobs.lines(packages).size());
	}

	@Test
	void missingConfigExitsWith254() throws Exception {
		// A config path that does not exist ends with status 254.
		Result r = main("-c", dir.resolve("none.xml").toString());
		assertEquals(254, r.status);
		assertTrue(r.err.contains("Cannot load config file!"), r.err);
	}

	@Test
	void verboseRunOfTheConfigBesideTheClassesPrintsTheProperties() throws Exception {
		// the classes in a folder whose name holds a space
		Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = dir.resolve("main classes");
		try (Stream<Path> files = Files.walk(classes)) {
			// Files.walk lists each folder before its contents, so each folder is copied before
			// the files inside it.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, copy.resolve(classes.relativize(file).toString()));
		}
		classPath = copy.toString();
		// The config is written beside the copied classes, where a run without -c finds it.
		Files.writeString(copy.resolve("config.xml"), Jobs.config("module_delta_stop_ms=5000", Jobs.FIXED, ""));
		Result r = main("-v");
		assertEquals(0, r.status, r.err);
		assertTrue(r.err.contains("-- Properties"), r.err);
		// The verbose run prints each property as "key  :  value", with device_id taken from the
		// deviceid attribute.
		assertTrue(r.err.contains("device_id  :  dev1") && r.err.contains("module_delta_stop_ms  :  5000"), r.err);
	}
}
