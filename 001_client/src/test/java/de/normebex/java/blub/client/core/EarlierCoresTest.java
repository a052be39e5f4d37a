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

	private static String run(ICore core) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		core.addOutputStream(out);
		core.addInputStream(new DataInputStream(IData.Type.LOCATION, new ByteArrayInputStream(new byte[8]),
				new StaticDecoder(Map.of(InternalValue.LATITUDE_E6, 52500000, InternalValue.LONGITUDE_E6, 13400000,
						InternalValue.VELOCITY, 0, InternalValue.BEARING, 0))));
		// the record comes once the location has been read
		ByteArrayInputStream records = new ByteArrayInputStream("1000,00:11:22:33:44:55,5a020c\n".getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				try {
					Thread.sleep(pos == 0 ? 300 : 0);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.read(b, off, len);
			}
		};
		core.addInputStream(new DataInputStream(IData.Type.SENSOR, records, new CSVFormatFactory().append("time_millis")
				.append("mac").append("bt_class").create(IData.Type.SENSOR)));
		core.run();
		return out.toString().split("\n")[0];
	}

	@Test
	void earlierCoresSendTheRecordWithTheFix() {
		ByteBuffer bam1 = ByteBuffer.wrap(Base64.getDecoder().decode(run(new BAM1()).substring(1)));
		assertEquals(1000, bam1.getLong(23));
		assertEquals(52500000, bam1.getInt(37));
		assertEquals(13400000, bam1.getInt(41));

		String bam2 = run(new BAM2());
		BAM3 stationary = new BAM3();
		Properties properties = new Properties();
		properties.setProperty("is_mobile", "false");
		stationary.setProperties(properties);
		for (String line : new String[] { bam2, run(stationary) })
			for (String entry : new String[] { "TIME=1000", "DATA_TYPE=0", "LATITUDE_E6=52500000", "LONGITUDE_E6=13400000" })
				assertTrue(line.contains(entry), entry + " in " + line);
	}
}
