/*
 * Puts values into the records that carry a reading and reads them back through InternalValue
 * keys. SparseArrayPrimitiveData is filled past ten values, finalized, copied and extended, and
 * the copy keeps both the earlier values and its new one. A default sensor record is serialized
 * twice with Tools.objectDump, and the second dump is read back with an ObjectInputStream.
 */
package de.normebex.java.blub.client.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.junit.jupiter.api.Test;

/**
 * The records that carry a reading's values.
 */
class RecordsTest {

	@Test
	void sparseRecordGrowsAndCopiesWithItsObjects() throws Exception {
		SparseArrayPrimitiveData data = new SparseArrayPrimitiveData(IData.Type.SENSOR);
		// ID and the nine keys of the loop make ten values before STATUS.
		data.put(InternalValue.ID, 99L);
		for (InternalValue key : new InternalValue[] { InternalValue.LATITUDE_E6, InternalValue.LONGITUDE_E6,
				InternalValue.VELOCITY, InternalValue.BEARING, InternalValue.ACCURACY, InternalValue.MAC,
				InternalValue.MAC_UAP, InternalValue.MAC_LAP, InternalValue.BT_CLASS })
			data.put(key, 1L);
		// the eleventh value grows the ten first slots
		data.put(InternalValue.STATUS, "ok");
		// Values are read only after finalizeData.
		data.finalizeData();
		assertEquals(99L, data.getLong(InternalValue.ID));

		// The copy carries the String value and, after its own finalizeData, both the old ID and
		// the new TIME.
		SparseArrayPrimitiveData copy = data.copy();
		assertEquals("ok", copy.getString(InternalValue.STATUS));
		copy.put(InternalValue.TIME, 5L);
		copy.finalizeData();
		assertEquals(99L, copy.getLong(InternalValue.ID));
		assertEquals(5L, copy.getLong(InternalValue.TIME));
	}

	@Test
	void dumpedRecordReadsBackUnderTheKeyConstants() throws Exception {
		IWritableData record = DataFactory.getDefaultImpl(IData.Type.SENSOR);
		record.put(InternalValue.TIME, 1000L);
		// The bytes of this first dump are discarded; it only makes the next dump a later one.
		Tools.objectDump(record);
		// a later dump reads back on its own
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Tools.objectDump(record)))) {
			// The object read back is used as an IData, and its TIME is read with the same
			// InternalValue key that was used to put it.
			assertEquals(1000L, ((IData) in.readObject()).getLong(InternalValue.TIME));
		}
	}
}
