package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;

import java.util.Map;

/**
 * Simple decoder that ignores its input and only fills the values of a static
 * map into the given data. You must pass an instance of an IWritableData to
 * the decoder via the
 * {@link #decode(IDecoder.IDecoderContext, byte[], int, int, IWritableData) }
 * method in order to retrieve the data.
 */
public class StaticDecoder implements IDecoder {

    /**
     * The map holding the values that are filled into the decoded data.
     */
    private final Map<InternalValue, Object> MAP;

    /**
     * Init a new static decoder.
     *
     * @param mapping The value map. On external changes, this has to be
     * synchronized externally.
     */
    public StaticDecoder(final Map<InternalValue, Object> mapping) {
        // The map is held by reference, so later changes to it show up in later decodes.
        MAP = mapping;
    }

    @Override
    public IDecoder.IDecoderContext decode(IDecoder.IDecoderContext ctx,
            final byte[] in,
            final int offset,
            final int length,
            final IWritableData reuse) {

        // The input bytes, offset and length are ignored. The reuse object is filled from the map
        // on every call.
        DataFactory.fill(reuse, MAP);
        // Without a context, a fresh one is created that always reports valid data, so callers
        // that test isDataValid accept the result.
        if (ctx == null) {
            ctx = new DecoderContext(Object.class, 0, 0) {
                @Override
                public boolean isDataValid() {
                    return true;
                }
            };
        }
        return ctx.setResult(1, 0);
    }
}
