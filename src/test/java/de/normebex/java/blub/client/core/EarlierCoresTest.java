/*
 * Runs the cores BAM1, BAM2 and BAM3 directly through ICore: the caller adds the output stream, a
 * location input with fixed values and a CSV sensor input, then calls run. BAM2 and BAM3 write
 * KEY=value lines, while BAM1 writes lines whose text after the first character is Base64 of a
 * binary package read at fixed byte offsets. The tests check the first package of one record and
 * how a gap in time ends a run and starts a new one.
 */
package de.normebex.java.blub.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.normebex.java.blub.client.core.impl.bam1.BAM1;
import de.normebex.java.blub.client.core.impl.bam2.BAM2;
import de.normebex.java.blub.client.core.impl.bam3.BAM3;
import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.model.impl.CSVFormatFactory;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.model.impl.StaticDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The cores before BAM, constructed and run by a caller.
 */
class EarlierCoresTest {

	// MD5 of the low three bytes 33 44 55 of the MAC 00:11:22:33:44:55
	private static final String LAP_HASH = "9EC569C94D09C189A8394E3D505D8502";

	/**
	 * run returns once the core's run does, and its output is split into one string per line.
	 */
	private static String[] run(ICore core, String records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		core.addOutputStream(out);
		// The location comes from a StaticDecoder holding fixed latitude, longitude, velocity and
		// bearing.
		core.addInputStream(new DataInputStream(IData.Type.LOCATION, new ByteArrayInputStream(new byte[8]),
				new StaticDecoder(Map.of(InternalValue.LATITUDE_E6, 52500000, InternalValue.LONGITUDE_E6, 13400000,
						InternalValue.VELOCITY, 0, InternalValue.BEARING, 0))));
		// the record comes once the location has been read
		ByteArrayInputStream in = new ByteArrayInputStream(records.getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				try {
					// Only the first read, at position 0, waits, so the location is read before
					// the first record.
					Thread.sleep(pos == 0 ? 300 : 0);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.read(b, off, len);
			}
		};
		core.addInputStream(new DataInputStream(IData.Type.SENSOR, in, new CSVFormatFactory().append("time_millis")
				.append("mac").append("bt_class").create(IData.Type.SENSOR)));
		core.run();
		return out.toString().split("\n");
	}

	private static String[] run(ICore core) {
		return run(core, "1000,00:11:22:33:44:55,5a020c\n");
	}

	private static ByteBuffer bam1(String line) {
		// The first character of a BAM1 line is skipped, and the rest is Base64 of the binary
		// package.
		return ByteBuffer.wrap(Base64.getDecoder().decode(line.substring(1)));
	}

	/**
	 * Bytes 6 to 21 are the 16-byte hash, written as 32 upper-case hex digits to compare with
	 * LAP_HASH.
	 */
	private static String hex(ByteBuffer pack) {
		StringBuilder sb = new StringBuilder();
		for (int i = 6; i < 22; i++)
			sb.append(String.format("%02X", pack.get(i)));
		return sb.toString();
	}

	@Test
	void earlierCoresSendTheRecordWithTheFix() {
		ByteBuffer bam1 = bam1(run(new BAM1())[0]);
		// In the start package the time is a long at offset 23, and latitude and longitude are
		// ints at 37 and 41.
		assertEquals(1000, bam1.getLong(23));
		assertEquals(52500000, bam1.getInt(37));
		assertEquals(13400000, bam1.getInt(41));
		assertEquals(LAP_HASH, hex(bam1));

		BAM3 mobile = new BAM3();
		// Empty properties, where stationary() sets is_mobile to false.
		mobile.setProperties(new Properties());
		for (String line : new String[] { run(new BAM2())[0], run(stationary())[0], run(mobile)[0] })
			for (String entry : new String[] { "TIME=1000", "DATA_TYPE=0", "LATITUDE_E6=52500000", "LONGITUDE_E6=13400000",
					"MAC_LAP_HASH=MD5:" + LAP_HASH })
				assertTrue(line.contains(entry), entry + " in " + line);
	}

	private static BAM3 stationary() {
		BAM3 stationary = new BAM3();
		Properties properties = new Properties();
		properties.setProperty("is_mobile", "false");
		stationary.setProperties(properties);
		return stationary;
	}

	@Test
	void aGapInTimeEndsTheRunAndStartsANewOne() {
		// The two records lie 4000 ms apart: a start package, the end of that run with one
		// capture, and a start package at 5000.
		String[] lines = run(stationary(), "1000,00:11:22:33:44:55,5a020c\n5000,00:11:22:33:44:55,5a020c\n");
		assertEquals(3, lines.length, String.join("\n", lines));
		assertTrue(lines[1].contains("data_type=1") && lines[1].contains("captures=1"), lines[1]);
		assertTrue(lines[2].contains("DATA_TYPE=0") && lines[2].contains("TIME=5000"), lines[2]);

		// a long run: 2100 records a second apart, then a gap
		StringBuilder records = new StringBuilder();
		for (int i = 0; i < 2100; i++)
			records.append(1000 * i).append(",00:11:22:33:44:55,5a020c\n");
		// The last record comes 5000 ms after the run's last offset 2099000, so BAM1 ends the run
		// there and starts a new one.
		lines = run(new BAM1(), records.append("2104000,00:11:22:33:44:55,5a020c\n").toString());
		assertEquals(3, lines.length);
		ByteBuffer end = bam1(lines[1]);
		assertEquals(LAP_HASH, hex(end));
		// The capture count 2100 is a short at offset 23 of the end package.
		assertEquals(2100, end.getShort(23));
		// the mean of the offsets 0, 1000, ..., 2099000 and the stop, four bytes each
		assertEquals(1049500, end.getInt(25));
		assertEquals(2099000, end.getInt(29));
		assertEquals(2104000, bam1(lines[2]).getLong(23));
	}
}
