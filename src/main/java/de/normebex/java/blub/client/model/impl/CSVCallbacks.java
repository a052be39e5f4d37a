/*
 * Default converters between CSV field text and keyed data values. Each nested class pairs a
 * readEntity, which parses the bytes sentence[offset .. offset+length) and stores the result in
 * the writable data under a key, with a writeEntity, which renders the stored value into out
 * starting at offset. A writer returns the number of bytes written, or -1 when the value is
 * missing or does not fit into the remaining length. None of them uses the context argument. The
 * keyed classes take their InternalValue at construction, while the MAC classes always use the MAC
 * keys.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IConverterCallback;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.tools.Tools;
import de.normebex.java.blub.client.tools.ValueParsers;
import de.normebex.java.blub.client.tools.ValueWriters;

/**
 * Utility class containing default CSV entity callback
 * implementations.
 * 
 *
 * 
 */
public final class CSVCallbacks {

	/**
	 * Placeholder for a column that is skipped: reading stores nothing but reports success, and
	 * writing emits zero bytes, so the column stays empty.
	 */
	public static final class ENTITY_NULL implements IConverterCallback {
		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			// discarding any input
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {
			// writing nothing
			return 0;
		}
	}

	public static final class ENTITY_HEX implements IConverterCallback {
		final InternalValue AS_VALUE;

		public ENTITY_HEX(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		/**
		 * A leading "0x" or "0X" is stripped by moving offset and length past it, e.g. "0x1F"
		 * becomes "1F". Otherwise a trailing "h" or "H" is dropped, so "1Fh" also becomes "1F". At
		 * most one of the two markers is removed.
		 */
		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {

			// remove hex-0x prefix or appended H at end if present
			int prefix, postfix;
			if (sentence[offset] == 0x30 && ((prefix = sentence[offset + 1]) == 0x78 || prefix == 0x58)) {
				offset += 2;
				length -= 2;

			} else if ((postfix = sentence[offset + length - 1]) == 0x68 || postfix == 0x48) {
				length--;
			}

			int num = ValueParsers.parseUIntHEX(sentence, offset, length);
			data.put(AS_VALUE, num);

			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			// Any exception, including a missing key, yields -1. A hex string longer than the
			// remaining length yields -1 without writing any byte.
			try {
				int num = in.getInt(AS_VALUE);
				byte[] hex_str = Tools.toHex(num);
				if (hex_str.length > length) {
					return -1;
				}
				System.arraycopy(hex_str, 0, out, offset, hex_str.length);
				return hex_str.length;

			} catch (Exception e) {
				return -1;
			}
		}
	}

	public static final class ENTITY_MAC implements IConverterCallback {

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			long mac = ValueParsers.parseMAC(sentence, offset, length);
			data.put(InternalValue.MAC, mac);
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			// Six two-digit groups plus five colons give 17 bytes. This is checked before the
			// value is read, so a short buffer fails even when the key is absent.
			int out_length = 17;
			try {
				if (out_length > length) {
					return -1;
				}
				long mac = in.getLong(InternalValue.MAC);
				// Bits 24 and up form the first three groups and the low 24 bits the last three;
				// toHex puts the most significant digit first, so each half is its indices 2 to 7.
				byte[] mac_hex_uap = Tools.toHex((int) (mac >>> 24));
				// For mac 0x001122334455 the upper part is 0x001122 and the lower part is
				// 0x334455, which gives "00:11:22:33:44:55".
				byte[] mac_hex_lap = Tools.toHex((int) mac & 0x00FFFFFF);
				int at = offset;
				out[at++] = mac_hex_uap[2];
				out[at++] = mac_hex_uap[3];
				out[at++] = ':';
				out[at++] = mac_hex_uap[4];
				out[at++] = mac_hex_uap[5];
				out[at++] = ':';
				out[at++] = mac_hex_uap[6];
				out[at++] = mac_hex_uap[7];
				out[at++] = ':';
				out[at++] = mac_hex_lap[2];
				out[at++] = mac_hex_lap[3];
				out[at++] = ':';
				out[at++] = mac_hex_lap[4];
				out[at++] = mac_hex_lap[5];
				out[at++] = ':';
				out[at++] = mac_hex_lap[6];
				out[at++] = mac_hex_lap[7];

				return out_length;

			} catch (Exception e) {
				return -1;
			}
		}
	}

	public static final class ENTITY_MAC_HASH implements IConverterCallback {

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			long mac = ValueParsers.parseMAC(sentence, offset, length);
			data.put(InternalValue.MAC_UAP, mac >>> 24);
			// The UAP is the value above bit 24. Only the lower 24 bits are hashed, passed least
			// significant byte first, so the raw lower address is not stored.
			data.put(InternalValue.MAC_LAP_HASH, Tools.hash("MD5", new byte[] { (byte) mac, (byte) (mac >> 8), (byte) (mac >> 16) }));
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			try {
				// The hash is expected as a byte array stored as an object. A different type makes
				// the cast fail, and the catch below turns that into -1.
				byte[] lap_hash = (byte[]) in.getObject(InternalValue.MAC_LAP_HASH);
				// 9 is six UAP digits, two inner colons and the colon before the hash, which takes
				// two digits per byte.
				int out_length = 9 + 2 * lap_hash.length;
				if (out_length > length) {
					return -1;
				}
				int uap = in.getInt(InternalValue.MAC_UAP);
				byte[] uap_hex = Tools.toHex(uap);
				int at = offset;
				out[at++] = uap_hex[2];
				out[at++] = uap_hex[3];
				out[at++] = ':';
				out[at++] = uap_hex[4];
				out[at++] = uap_hex[5];
				out[at++] = ':';
				out[at++] = uap_hex[6];
				out[at++] = uap_hex[7];
				out[at++] = ':';
				byte[] lap_hash_str = Tools.toHexSequence(lap_hash);
				// The hash digits start at offset + 9, right after the third colon. This matches
				// the length computed above.
				System.arraycopy(lap_hash_str, 0, out, offset + 9, lap_hash_str.length);

				return out_length;

			} catch (Exception e) {
				return -1;
			}
		}
	}

	public static final class ENTITY_FLOAT implements IConverterCallback {

		final InternalValue AS_VALUE;

		public ENTITY_FLOAT(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			data.put(AS_VALUE, ValueParsers.parseFloat(sentence, offset, length));
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {
			// Renders the value through Double.toString, so it can take exponent form for very
			// large or very small magnitudes.
			return writeFloat(AS_VALUE, in, out, offset, length);
		}
	}

	public static final class ENTITY_FLOAT_INT_E6 implements IConverterCallback {
		final InternalValue AS_VALUE;

		public ENTITY_FLOAT_INT_E6(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			// The parsed value is scaled by a million and truncated toward zero, e.g. "12.5" is
			// stored as 12500000. The writer below emits that stored integer and does not scale it
			// back.
			data.put(AS_VALUE, (int) (ValueParsers.parseFloat(sentence, offset, length) * 1E06));
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			try {
				int val = in.getInt(AS_VALUE);
				// Only a missing key is caught here. The writer's own result, including a failure
				// code, is passed through unchanged.
				return ValueWriters.writeInt(val, out, offset, length);

			} catch (NoSuchFieldException e) {
				return -1;
			}
		}
	}

	public static final class ENTITY_INT implements IConverterCallback {
		final InternalValue AS_VALUE;

		public ENTITY_INT(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			data.put(AS_VALUE, ValueParsers.parseInteger(sentence, offset, length));
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			try {
				int val = in.getInt(AS_VALUE);
				return ValueWriters.writeInt(val, out, offset, length);

			} catch (NoSuchFieldException e) {
				return -1;
			}
		}
	}

	public static final class ENTITY_LONG implements IConverterCallback {
		final InternalValue AS_VALUE;

		public ENTITY_LONG(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			data.put(AS_VALUE, ValueParsers.parseLong(sentence, offset, length));
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			try {
				long val = in.getLong(AS_VALUE);
				return ValueWriters.writeLong(val, out, offset, length);

			} catch (NoSuchFieldException e) {
				return -1;
			}
		}
	}

	/**
	 * Max reduction: sssss.mmm (zeros compressed)
	 * 
	 *
	 * 
	 */
	public static final class ENTITY_SECONDS_TO_MILLIS implements IConverterCallback {
		final InternalValue AS_VALUE;

		public ENTITY_SECONDS_TO_MILLIS(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {

			// The loop stops on the last '.' in the field, or at offset - 1 when there is none.
			int i = offset + length;
			while (--i >= offset && sentence[i] != '.') {
				// searching backwards for the decimal point
			}

			if (i < offset) {
				// Without a decimal point the whole field counts as seconds, e.g. "42" becomes
				// 42000.
				data.put(AS_VALUE, ValueParsers.parseLong(sentence, offset, length) * 1000L);

			} else {
				long time = ValueParsers.parseInteger(sentence, offset, i - offset) * 1000L;
				int subsec_length = offset + length - i - 1;
				// Only the first three fraction digits count, so "12.3456" gives 12345 and the
				// rest is truncated rather than rounded.
				if (subsec_length > 3) {
					subsec_length = 3;
				}
				int subsec = ValueParsers.parseInteger(sentence, i + 1, subsec_length);
				// Short fractions are padded to milliseconds: "12.5" gives 12000 + 500 and "12.34"
				// gives 12000 + 340.
				switch (subsec_length) {
				case 1:
					subsec *= 100;
					break;
				case 2:
					subsec *= 10;
					break;
				}
				data.put(AS_VALUE, time + subsec);
			}

			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			try {
				// Writes the stored millisecond count as a plain long, not converted back to
				// seconds.
				long val = in.getLong(AS_VALUE);
				return ValueWriters.writeLong(val, out, offset, length);

			} catch (NoSuchFieldException e) {
				return -1;
			}
		}
	}

	public static final class ENTITY_CHARS implements IConverterCallback {
		final InternalValue AS_VALUE;

		public ENTITY_CHARS(InternalValue asValue) {
			this.AS_VALUE = asValue;
		}

		@Override
		public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
			// The string is built with the platform default charset, which the writer below also
			// uses through getBytes.
			data.put(AS_VALUE, new String(sentence, offset, length));
			return true;
		}

		@Override
		public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {

			// A missing key, a null string or any other exception yields -1, as does text longer
			// than the remaining length.
			try {
				byte[] str = in.getString(AS_VALUE).getBytes();
				if (str.length > length) {
					return -1;
				}
				System.arraycopy(str, 0, out, offset, str.length);
				return str.length;

			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * Shared by ENTITY_FLOAT. Only a missing key is caught, so any other exception from the data
	 * instance propagates to the caller.
	 */
	private static final int writeFloat(InternalValue asValue, IData in, byte[] out, int offset, int length) {

		try {
			byte[] dbl_str = Double.toString(in.getDouble(asValue)).getBytes();
			if (dbl_str.length > length) {
				return -1;
			}
			System.arraycopy(dbl_str, 0, out, offset, dbl_str.length);
			return dbl_str.length;

		} catch (NoSuchFieldException e) {
			return -1;
		}
	}

}
