package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.tools.Connections;
import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.Objects;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds a fixed 1024-byte buffer to the decoder and hands out one record per readData call.
 */
public class DataInputStream extends FilterInputStream {
	// to prevent changes at runtime
	private final IDecoder DECODER;
	private final IResource RESOURCE;

	private final byte[] BUFFER = new byte[Connections.BUFFER_SIZE];

	// shortcuts
	public final int BUF_SIZE = BUFFER.length;
	public final IData.Type DATA_TYPE;

	private boolean available = true;
	private int limit = 0;
	private int index = 0;
	private IDecoder.IDecoderContext ctx;

	public DataInputStream(final IResource res) throws IOException {
		super(res.getInputStream());
		RESOURCE = res;
		DECODER = res.getDecoder();
		DATA_TYPE = res.getType();
	}

	public DataInputStream(IData.Type type, InputStream is, IDecoder decoder) {
		super(is);
		RESOURCE = null;
		DECODER = Objects.notNull(decoder);
		DATA_TYPE = type;
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * @return The data record read from InputStream, or null if the stream has ended; isAvailable() then returns
	 *         false
	 */
	public IWritableData readData(IWritableData reuse) {
		if (reuse == null) {
			reuse = DataFactory.getDefaultImpl(DATA_TYPE);
		} else {
			if (reuse.getType() != DATA_TYPE)
				reuse.setType(DATA_TYPE);
		}
		reuse.clear();
		int read;
		// Loops until the decoder reports a complete record.
		do {
			try {
				// Reading always appends after limit. Decoding starts at index, the first
				// unconsumed byte.
				if ((read = read(BUFFER, limit, BUF_SIZE - limit)) != -1) {
					limit += read;
					ctx = DECODER.decode(ctx, BUFFER, index, limit - index, reuse);
					index += ctx.getBytesProcessed();
					if (limit == BUF_SIZE) {
						// When the buffer is full, unconsumed bytes move to the front to make
						// room. If the decoder consumed nothing, there is no room to gain, so the
						// whole buffer is dropped.
						if (index != 0) {
							// shift array
							int length = BUF_SIZE - index;
							System.arraycopy(BUFFER, index, BUFFER, 0, length);
							limit = length;
							index = 0;
							continue;
						}
						// just reset, buffer need to be flushed otherwise parsing
						// fails because of wrong data format
						limit = 0;
						index = 0;
					}
				} else {
					// At the end of the stream what is still buffered is decoded, one record per
					// call, as long as the decoder consumes bytes.
					if (index < limit) {
						ctx = DECODER.decode(ctx, BUFFER, index, limit - index, reuse);
						if (ctx.getBytesProcessed() > 0) {
							index += ctx.getBytesProcessed();
							continue;
						}
					}
					available = false;
					return null;
				}
			} catch (IOException e) {
				// A read error is logged and ends the stream like its end.
				DebugLog.printError(e);
				available = false;
				return null;
			}
		} while (!ctx.isDataValid());
		return reuse;
	}

	@Override
	public String toString() {
		return super.toString() + " " + RESOURCE;
	}
}
