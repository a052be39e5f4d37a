/*
 * Decodes one ';'-separated line into a sensor record and encodes the record back with the same
 * five-column format, at offset 3 of a byte array. The encoded line differs from the input where
 * the format rewrites a value, and an output length that leaves no room for the line end gives a
 * result of 0.
 */
package de.normebex.java.blub.client.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.tools.Tools;

import org.junit.jupiter.api.Test;

class CSVFormatTest {

	@Test
	void encodeWritesADecodedRecordBackInItsColumns() throws Exception {
		CSVFormat format = new CSVFormatFactory().delim((byte) ';').append("time_millis").append("mac")
				.append("bt_class").append("mac_hash").append("status").create(IData.Type.SENSOR);
		byte[] line = "1700000000000;00:11:22:33:44:55;5a020c;00:11:22:33:44:55;ok\n".getBytes();
		IWritableData record = DataFactory.getDefaultImpl(IData.Type.SENSOR);
		assertTrue(format.decode(null, line, 0, line.length, record).isDataValid());

		// The hash is taken from the decoded record, 16 bytes as 32 hex digits, since the encoded
		// line carries it.
		String hash = new String(Tools.toHexSequence((byte[]) record.getObject(InternalValue.MAC_LAP_HASH)));
		assertEquals(32, hash.length());
		// bt_class comes back as eight upper-case hex digits, and the mac_hash column as the first
		// three MAC bytes followed by the hash.
		String expected = "1700000000000;00:11:22:33:44:55;005A020C;00:11:22:" + hash + ";ok";
		// just long enough for the record, behind three bytes that stay untouched
		byte[] out = new byte[3 + expected.length()];
		// The result is the number of bytes written, exactly the length allowed, without a line
		// end.
		assertEquals(expected.length(), format.encode(null, record, out, 3, expected.length(), false).getResult());
		assertEquals("\0\0\0" + expected, new String(out));
		// no room left for the line end: output too small
		assertEquals(0, format.encode(null, record, new byte[100], 3, expected.length(), true).getResult());
	}
}
