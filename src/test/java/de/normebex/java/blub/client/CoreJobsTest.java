/*
 * Drives whole configs through Jobs.run, which writes the config file, loads it against the schema
 * and feeds sensor records on standard input 300 ms later, then reads back the package lines the
 * core wrote to its outputs. Each line is split into a key-to-value map with Jobs.pack, so the
 * tests can check single entries such as TIME, SENSOR_MODE or the position. The fixed location
 * 52.5/13.4 of Jobs.FIXED shows up as LATITUDE_E6=52500000 and LONGITUDE_E6=13400000, degrees
 * times one million.
 */
package de.normebex.java.blub.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A parsed config reaching the running core: modes, outputs and several sensors.
 */
class CoreJobsTest {

	@TempDir
	Path dir;

	/**
	 * The resource "-" reads standard input, and the column order time_millis, mac, bt_class
	 * matches the records written as "1000,00:11:22:33:44:55,5a020c".
	 */
	private static final String STDIN_SENSOR = Jobs.csvSensor("-", "time_millis", "mac", "bt_class");

	// MD5 of the low three bytes 33 44 55 of the MAC 00:11:22:33:44:55
	private static final String LAP_HASH = "MD5:9EC569C94D09C189A8394E3D505D8502";

	@Test
	void mobileModeSendsEveryRecordWithTheFix() throws Exception {
		Path out = dir.resolve("out.txt");
		// In mobile mode each of the three records, of two different MACs, gives its own package,
		// with TIME 1000, 1100 and 1200 as the loop below expects.
		Jobs.run(dir, Jobs.config("module_is_mobile=true", Jobs.FIXED + STDIN_SENSOR, Jobs.resource(out)),
				"1000,00:11:22:33:44:55,5a020c\n1100,00:11:22:33:44:55,5a020c\n1200,66:11:22:33:44:55,5a020c\n");
		List<Map<String, String>> packs = Jobs.lines(out).stream().map(Jobs::pack).collect(Collectors.toList());
		assertEquals(3, packs.size());
		for (int i = 0; i < 3; i++) {
			Map<String, String> pack = packs.get(i);
			assertEquals(String.valueOf(1000 + 100 * i), pack.get("TIME"));
			assertEquals("0", pack.get("DATA_TYPE"));
			assertEquals("1", pack.get("SENSOR_MODE"));
			assertEquals("52500000", pack.get("LATITUDE_E6"));
			assertEquals("13400000", pack.get("LONGITUDE_E6"));
		}
		assertEquals(LAP_HASH, packs.get(0).get("MAC_LAP_HASH"));
	}

	@Test
	void stationaryModeFromMultiLinePropertiesSendsStartAndEndPackages() throws Exception {
		Path out = dir.resolve("out.txt");
		// The properties are wrapped in line feeds and tabs the way an indented XML file holds
		// them, so each key must still be read without that whitespace; a stop gap of 500 ms is
		// set.
		String properties = "\n\t\t\tmodule_is_mobile=false\n\t\t\tmodule_delta_stop_ms=500\n\t\t";
		Jobs.run(dir, Jobs.config(properties, Jobs.FIXED + STDIN_SENSOR, Jobs.resource(out)),
				"1000,00:11:22:33:44:55,5a020c\n1100,66:11:22:33:44:55,5a020c\n"
						+ "1200,00:11:22:33:44:55,5a020c\n5000,00:11:22:33:44:55,5a020c\n");
		List<Map<String, String>> packs = Jobs.lines(out).stream().map(Jobs::pack).collect(Collectors.toList());
		assertEquals(4, packs.size(), packs.toString());
		assertEquals("0", packs.get(0).get("SENSOR_MODE"));
		assertEquals("0", packs.get(0).get("DATA_TYPE"));
		assertEquals("1000", packs.get(0).get("TIME"));
		assertEquals(LAP_HASH, packs.get(0).get("MAC_LAP_HASH"));
		assertEquals("1100", packs.get(1).get("TIME"));
		// The record at 5000 comes 3800 ms after the last one of 00:11:22:33:44:55 at 1200, more
		// than the 500 ms gap, so that MAC's run ends before the new start package is written.
		Map<String, String> end = packs.get(2);
		// The end package uses lowercase keys and carries the run's start time 1000 with two
		// captures; offsets 0 and 200 give t_passing as their mean 100 and t_stop as the last
		// offset 200.
		assertEquals("1", end.get("data_type"));
		assertEquals("1000", end.get("TIME"));
		assertEquals(LAP_HASH, end.get("MAC_LAP_HASH"));
		assertEquals("2", end.get("captures"));
		assertEquals("100", end.get("t_passing"));
		assertEquals("200", end.get("t_stop"));
		// the record after the gap starts a new run
		assertEquals("0", packs.get(3).get("DATA_TYPE"));
		assertEquals("5000", packs.get(3).get("TIME"));

		// both MACs fall silent: the timer ends their lists
		long deadline = System.currentTimeMillis() + 5000;
		// The two remaining runs (00:11:22:33:44:55 from 5000 and 66:11:22:33:44:55 from 1100) end
		// without a further record, so the test polls the file for up to five seconds.
		while (Jobs.lines(out).size() < 6 && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		// Which of the two end lines comes first is not fixed, so both are checked with the same
		// condition.
		List<String> ends = Jobs.lines(out).subList(4, 6);
		assertTrue(ends.stream().allMatch(line -> line.contains("data_type=1") && line.contains("captures=1")), ends.toString());
	}

	@Test
	void archiveResourceReceivesThePackages() throws Exception {
		Path out = dir.resolve("out.txt"), archive = dir.resolve("archive.txt");
		// The archive element nested in the output gets the same lines as the resource before it.
		Jobs.run(dir, Jobs.config("", Jobs.FIXED + STDIN_SENSOR,
				Jobs.resource(out) + "<archive>" + Jobs.resource(archive) + "</archive>"),
				"1000,00:11:22:33:44:55,5a020c\n1100,66:11:22:33:44:55,5a020c\n");
		assertEquals(2, Jobs.lines(out).size());
		assertEquals(Jobs.lines(out), Jobs.lines(archive));
	}

	@Test
	void twoSensorsWriteWholeLinesIntoOneOutput() throws Exception {
		Path out = dir.resolve("out.txt");
		StringBuilder records = new StringBuilder();
		for (int i = 0; i < 300; i++)
			records.append(1000 + i).append(",00:11:22:33:44:55,5a020c\n");
		Path file = Files.writeString(dir.resolve("sensor.csv"), records);
		// Both sensors read the same 300 records, one from standard input and one from the file,
		// so 600 packages end up in one output.
		Jobs.run(dir, Jobs.config("", Jobs.FIXED + STDIN_SENSOR
				+ Jobs.csvSensor(file.toString(), "time_millis", "mac", "bt_class"), Jobs.resource(out)), records.toString());
		List<String> lines = Jobs.lines(out);
		assertEquals(600, lines.size());
		// Each line must hold exactly 12 KEY=value entries with no stray ',' or '=', which fails
		// if the two sensor threads' writes interleave inside a line.
		assertTrue(lines.stream().allMatch(line -> Jobs.pack(line).size() == 12 && line.matches("[A-Z_0-9]+=[^,=]+(,[A-Z_0-9]+=[^,=]+){11}")));
	}
}
