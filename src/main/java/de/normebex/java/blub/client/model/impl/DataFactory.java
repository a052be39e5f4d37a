package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;

import java.util.Map;

/**
 * Default implementation for building IData objects
 */
public class DataFactory {
	private static interface ArchDependantDataType {
		IWritableData create(IData.Type t);
	}

	private static ArchDependantDataType creator;
	static {
		String arch = System.getProperty("os.arch");
		if (arch.toLowerCase().contains("arm")) {
			creator = new ArchDependantDataType() {
				@Override
				public final IWritableData create(IData.Type t) {
					return new HashTableData(t);
				}
			};
		} else {
			creator = new ArchDependantDataType() {
				@Override
				public final IWritableData create(IData.Type t) {
					return new GenericMapData(t);
				}
			};
		}
	}

	public static IWritableData getDefaultImpl(IData.Type t) {
		return creator.create(t);
	}

	/**
	 * Helper method to fill data with contents of a map
	 * 
	 * @param data
	 *            IWritableData which will be filled
	 * @param map
	 *            Map with key/values; numeric values are stored as long, or as double for Float and Double keys
	 */
	public static void fill(final IWritableData data, Map<InternalValue, Object> map) {
		// prepare and fill object
		data.clear();
		Class<?> type;
		for (Map.Entry<InternalValue, Object> e : map.entrySet()) {
			final InternalValue key = e.getKey();
			type = key.TYPE;
			// Only types whose direct superclass is Number are converted. Float and Double are
			// stored as double and other numbers as long, e.g. Integer 7 becomes 7L. A null value
			// under such a key throws NullPointerException.
			if (Number.class.equals(type.getSuperclass())) {
				Number val = (Number) e.getValue();
				if (Float.class.equals(type) || Double.class.equals(type))
					data.put(key, val.doubleValue());
				else
					data.put(key, val.longValue());
			} else
				data.put(key, e.getValue());
		}
		data.finalizeData();
	}
}
