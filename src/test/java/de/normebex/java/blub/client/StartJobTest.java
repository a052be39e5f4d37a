/*
 * Runs the config.xml found in the working directory with one record on standard input and checks
 * that exactly one package line comes out with the expected entries.
 */
package de.normebex.java.blub.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartJobTest {

	@TempDir
	Path dir;

	@Test
	void readmeConfigTurnsOneStdinLineIntoOnePackage() throws Exception {
		String xml = Files.readString(Path.of("config.xml"));
		List<String> out = Jobs.lines(Jobs.run(dir, xml, "1700000000000,00:11:22:33:44:55,5a020c\n"));
		assertEquals(1, out.size(), out.toString());
		List<String> fields = List.of(out.get(0).split(","));
		// BT_CLASS is 0x5a020c in decimal, and MAC_UAP is 0x1122, the bytes 11 22 of the MAC
		// 00:11:22:33:44:55.
		for (String expected : new String[] { "ID=jblub-01", "TIME=1700000000000", "BT_CLASS=5898764", "MAC_UAP=4386",
				"LATITUDE_E6=52520008", "LONGITUDE_E6=13404954", "DATA_TYPE=0",
				"MAC_LAP_HASH=MD5:9EC569C94D09C189A8394E3D505D8502" })
			assertTrue(fields.contains(expected), expected + " in " + fields);
	}
}
