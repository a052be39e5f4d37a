package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.Main;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.tools.DebugLog;

import java.util.Arrays;

/**
 * Parses one delimited text line per record and writes records back in the same layout. The
 * context carries partial-line state between decode calls.
 */
public class CSVFormat implements IEncoder, IDecoder {
	public static final byte[] EOL = System.getProperty("line.separator").getBytes();
	public static final int EOL_LENGTH = EOL.length;

	/**
	 * Contexts made by this format carry binding as holder. A context from another holder is
	 * replaced on decode.
	 */
	private Object binding = this;
	private IDecoder.IDecoderContext subCtx = new DecoderContext(binding, 1, 3);
	public final IData.Type TYPE;
	public final int DELIM;
	public final ParserField[] FIELDS;

	private final byte SPACE = 0x20;
	private final byte TAB = 0x09;
	private final int CARRIAGE_RETURN = 0x0D;
	private final int LINE_FEED = 0x0A;

	/**
	 *
	 * @param rootParser
	 *            The container or instance object which uses this IDecoder
	 * @param type
	 *            IData type
	 * @param asciiDelim
	 *            ASCII delimiter as byte
	 * @param fields
	 *            Data fields references or IGNORE
	 */
	public CSVFormat(Object rootParser, IData.Type type, byte asciiDelim, ParserField... fields) {
		this(type, asciiDelim, fields);
		binding = rootParser;
	}

	/**
	 *
	 * @param type
	 *            IData type
	 * @param asciiDelim
	 *            ASCII delimiter as byte
	 * @param fields
	 *            Data fields references or IGNORE
	 */
	public CSVFormat(IData.Type type, byte asciiDelim, ParserField... fields) {
		// IGNORE at end is removed
		int i;
		// Trailing IGNORE entries are dropped, but index 0 is always kept, e.g. [A, IGNORE,
		// IGNORE] becomes [A]. Only an empty array throws.
		for (i = fields.length - 1; i > 0 && fields[i] == ParserField.IGNORE; i--)
			;
		FIELDS = Arrays.copyOf(fields, i + 1);
		if (FIELDS.length == 0)
			throw new IllegalArgumentException();
		TYPE = type;
		DELIM = asciiDelim;
	}

	@Override
	public IDecoder.IDecoderContext decode(IDecoder.IDecoderContext ctx, byte[] in, final int offset, final int length, IWritableData reuse) {
		// end is clamped to the array length, so a too large length is tolerated.
		final int end = offset + length > in.length ? in.length : offset + length;
		int state;
		int idx = offset;

		// check for state
		if (ctx == null || ctx.getHolder() != binding) {
			ctx = new DecoderContext(binding, 1, FIELDS.length);
			subCtx = ctx.copyContext();
			state = 1;
		} else {
			state = ctx.getState();
		}

		if (end - offset == 0)
			return ctx.setResult(0);
		ctx.setState(0);
		ctx.setResult(0);

		// start scan in/for new line
		int expected_delims = 0;
		// State -1 resumes a line cut off by the buffer end. State 1 starts a fresh line. Any
		// other state first skips the rest of the current line.
		switch (state) {
		case -1:
			expected_delims = ctx.getValueCache()[0];
			break;
		case 1:
			reuse.clear();
			ctx.getStackCache().clear();
			expected_delims = FIELDS.length + 1;
			break;
		default:
			reuse.clear();
			ctx.getStackCache().clear();
			// search for end of line
			boolean eol = false;
			eolScan: for (; idx < end; idx++) {
				switch (in[idx]) {
				case LINE_FEED:
					eol = true;
					idx++;
					break eolScan;
				case CARRIAGE_RETURN:
					// The CR is looked past only when a byte follows it in this buffer.
					if (idx + 1 != end && (in[idx + 1]) == LINE_FEED) {
						eol = true;
						idx += 2;
						break eolScan;
					}
				}
			}
			// No line end yet: state 2 with a negative result consumes the scanned bytes, and the
			// skip goes on in the next call.
			if (!eol)
				return ctx.setResult(2, -(idx - offset));
			expected_delims = FIELDS.length + 1;
		}

		// some vars for parsing
		int c;
		final int[] delims = new int[expected_delims];
		// Slot 0 is a virtual delimiter just before the first field, so field i spans delims[i]+1
		// up to delims[i+1].
		delims[0] = idx - 1;
		boolean eol = false;
		int delim_count = 1;

		delimScan: for (; idx < end; idx++) {
			c = in[idx];
			if (c == DELIM) {
				delims[delim_count++] = idx;
				if (delim_count == expected_delims)
					break;
			} else
				switch (c) {
				case LINE_FEED:
					eol = true;
					delims[delim_count++] = idx;
					break delimScan;
				case CARRIAGE_RETURN:
					if (idx + 1 != end && (in[idx + 1]) == LINE_FEED) {
						// For CR LF the end is recorded at the CR, so the CR is not part of the
						// last field.
						delims[delim_count++] = idx++;
						eol = true;
						break delimScan;
					}
				}
		}

		int size = idx + 1 - offset;
		// Line cut off by the buffer end: consume up to and including the last delimiter seen, and
		// keep the slot count still needed. E.g. 3 fields (4 slots) with 2 seen stores 3, and on
		// resume field_offset is 1. A line that ends with too few fields is consumed with state 1
		// and gives no record.
		if (!eol) {
			if (delim_count < expected_delims - 1) {
				// incomplete data, but line is longer then buffer -> keep data and continue
				ctx.setState(-1);
				ctx.getValueCache()[0] = expected_delims - delim_count + 1;
				// limit for parsing to last field before buffer ends
				size = delims[delim_count - 1] - offset + 1;
			} else {
				// Only the line end is missing, or the line has more fields than configured. The
				// buffer end stands in for a missing last delimiter, and the line is parsed under
				// state 2, which skips the rest of it.
				--size;
				// reached end but no error
				ctx.setState(2); // discard
				// A CR that ends the buffer starts the line end and is not part of the field.
				if (delim_count < expected_delims)
					delims[++delim_count - 1] = in[end - 1] == CARRIAGE_RETURN ? end - 1 : end;
			}
		} else if (delim_count < expected_delims)
			// incomplete data, line has less data as expected
			return ctx.setResult(1, -size);

		// data and length are available
		subCtx.clear();

		try {
			// Index of the first field parsed in this call; it is non-zero only when resuming a
			// split line.
			int field_offset = FIELDS.length - expected_delims + 1;
			boolean success;
			for (int i = 0; i < delim_count - 1; i++) {
				int start = delims[i] + 1;
				final int stop = delims[i + 1];
				int val_start = start;
				int val_stop = stop;
				// trim space and tab, within the field
				while (val_start < val_stop && ((c = in[val_start]) == SPACE || c == TAB))
					val_start++;
				while (val_stop > val_start && ((c = in[val_stop - 1]) == SPACE || c == TAB))
					val_stop--;
				success = FIELDS[field_offset + i].getCallback().readEntity(subCtx, reuse, in, val_start, val_stop - val_start);
				// A callback failure sets state 2 so the next call skips what is left of the line.
				if (success == false)
					return ctx.setResult(2, -stop + offset);
			}
			// State 0 means a complete line was parsed, and only then is the record finalized and
			// handed out. A split line returns a negative count, so the caller keeps filling the
			// same reuse object.
			if (ctx.getState() == 0) {
				reuse.finalizeData();
				return ctx.setData(reuse).setResult(1, size);
			} else
				return ctx.setResult(ctx.getState() < 0 ? -size : size);

		} catch (Exception e) {
			// Any exception still consumes the bytes. A fully delimited line goes on with the next
			// line (state 1); otherwise the rest is skipped (state 2).
			DebugLog.printError(e, Main.isVerbose());
			// null pointer, string index error,...
			return ctx.setResult(ctx.getState() == 0 ? 1 : 2, -size);
		}
	}

	@Override
	public IEncoder.IEncoderContext encode(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length, boolean finalize) {
		if (ctx == null || ctx.getHolder() != binding)
			ctx = new EncoderContext(binding, 0, FIELDS.length);
		int size = 0;
		final byte delim = (byte) DELIM;
		if (TYPE == in.getType()) {
			// Starts at -1 so every field but the first is preceded by one byte reserved for its
			// delimiter. E.g. "12" and "ab" put the delimiter at offset+2 and return 5.
			int curr_offset = -1;
			int[] delimTable = new int[FIELDS.length];
			int i;
			for (i = 0; i < FIELDS.length; i++) {
				// Output too small returns 0.
				if (++curr_offset > length)
					return ctx.setResult(0);
				if (FIELDS[i] != ParserField.IGNORE) {
					size = FIELDS[i].getCallback().writeEntity(ctx, in, out, offset + curr_offset, length - curr_offset);
					if (size == -1)
						return ctx.setResult(-1);
					curr_offset += size;
				}
				delimTable[i] = offset + curr_offset;
			}

			// Delimiters go into the reserved bytes once all fields are placed. The entry after
			// the last field is not used.
			for (i = 0; i < delimTable.length - 1; i++)
				out[delimTable[i]] = delim;
			if (finalize) {
				// Output too small for the line end returns 0 as well.
				if (curr_offset + EOL_LENGTH > length)
					return ctx.setResult(0);
				System.arraycopy(EOL, 0, out, offset + curr_offset, EOL_LENGTH);
				curr_offset += EOL_LENGTH;
			}
			return ctx.setResult(curr_offset);
		}
		// A record of another type returns -1.
		return ctx.setResult(-1);
	}

	@Override
	public String toString() {
		return super.toString() + " " + TYPE + Arrays.toString(FIELDS);
	}
}
