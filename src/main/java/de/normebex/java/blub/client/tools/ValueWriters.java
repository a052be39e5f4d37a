package de.normebex.java.blub.client.tools;

/**
 * The writing twin of ValueParsers: ASCII decimal digits, with a leading '-' when negative.
 */
public final class ValueWriters {

    /**
     * Writes value at out[offset]. Returns the number of bytes written, or -1 when they do not fit
     * in length.
     */
    public static final int writeInt(final int value, final byte[] out, final int offset, final int length) {
        return writeLong(value, out, offset, length);
    }

    public static final int writeLong(final long value, final byte[] out, final int offset, final int length) {
        // Digits are taken from the negative value, so Long.MIN_VALUE needs no special case.
        long rest = value < 0 ? value : -value;
        int size = value < 0 ? 2 : 1;
        for (long n = rest / 10; n != 0; n /= 10) {
            size++;
        }
        if (size > length) {
            return -1;
        }
        int i = offset + size;
        do {
            out[--i] = (byte) ('0' - rest % 10);
            rest /= 10;
        } while (rest != 0);
        if (value < 0) {
            out[offset] = '-';
        }
        return size;
    }
}
