/*
 * Converter that handles nothing: reading always reports failure and writing always returns -1,
 * which CSVFormat treats as a failed field when decoding and a failed encode.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IConverterCallback;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IWritableData;

public class DefaultConverterCallback implements IConverterCallback {

	@Override
	public boolean readEntity(IDecoder.IDecoderContext ctx, IWritableData data, byte[] sentence, int offset, int length) {
		return false;
	}

	@Override
	public int writeEntity(IEncoder.IEncoderContext ctx, IData in, byte[] out, int offset, int length) {
		return -1;
	}

}
