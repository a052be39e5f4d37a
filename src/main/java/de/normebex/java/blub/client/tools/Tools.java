/*
 * Static helpers for streams, text and bytes: copying a stream as-is or recoded between charsets,
 * joining iterables, hex and Base64 encoding into byte arrays, message digests over arrays or
 * streams, and Java serialization of an object into bytes. The stream helpers read in buffers of
 * IO_BUFSIZE bytes until read returns -1, and only checkIntegrity closes a stream. An unknown
 * digest algorithm or a failed serialization is passed to DebugLog.printError and turned into
 * null, false or an empty array instead of an exception.
 */
package de.normebex.java.blub.client.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;

public final class Tools {

    /**
     * Chunk size for both echo variants and the stream hash; the charset echo also uses it for its
     * char buffer.
     */
    final static int IO_BUFSIZE = 8192;

    /**
     * Copies every byte of stream to out until end of input, in chunks of at most IO_BUFSIZE
     * bytes, and neither flushes nor closes either stream.
     */
    public static void echo(final InputStream stream, final OutputStream out) throws IOException {
        byte[] tmp = new byte[IO_BUFSIZE];
        int    read = 0;

        while ((read = stream.read(tmp)) != -1) {
            out.write(tmp, 0, read);
        }
    }

    /**
     * Copies in to out while recoding text from charset_in to charset_out, one read chunk at a
     * time. Each chunk is decoded into cbuf and then encoded back into the array it was read into.
     * It flushes out at the end but closes neither stream.
     */
    public static void echo(final InputStream in, final OutputStream out, final Charset charset_in, final Charset charset_out) throws IOException {

        CharsetDecoder decoder = charset_in.newDecoder();
        CharsetEncoder encoder = charset_out.newEncoder();

        ByteBuffer buf  = ByteBuffer.allocate(IO_BUFSIZE);
        CharBuffer cbuf = CharBuffer.allocate(IO_BUFSIZE);
        // tmp is buf's backing array, so in.read fills buf directly and the encoder's output lands
        // where out.write reads it.
        byte[]     tmp  = buf.array();
        int        read = 0;

        while ((read = in.read(tmp)) != -1) {
            // Position and limit must frame exactly the bytes just read, because reading into the
            // array does not move the buffer's position.
            buf.position(0);
            buf.limit(read);
            cbuf.clear();
            decoder.decode(buf, cbuf, false);
            // flip makes the decoded chars, from 0 up to the count written, the encoder's input.
            cbuf.flip();
            // The encoded bytes replace the read ones from the start of tmp.
            buf.clear();
            encoder.encode(cbuf, buf, false);

            // After encoding, buf.position() is the number of encoded bytes to write.
            out.write(tmp, 0, buf.position());
        }

        out.flush();
    }

    /**
     * usage: String listAsString = implode(list, ", ");
     */
    public static String implode(final Iterable<?> elements, final String glue) {
        final StringBuilder sb = new StringBuilder();

        final Iterator<?> iterator = elements.iterator();
        // The loop below skips leading nulls and leaves element at the first non-null value, or at
        // null if there is none; an empty or all-null input therefore gives "".
        Object            element  = null;

        while (iterator.hasNext() && (element = iterator.next()) == null);

        // Only the first non-null element is appended without glue, and each later non-null one
        // gets glue in front. Nested Iterables are imploded recursively with the same glue, so
        // [null, "a", [1, 2], null, "b"] with ", " gives "a, 1, 2, b".
        if (element != null) {
            if (element instanceof Iterable)
                sb.append(implode((Iterable<?>) element, glue));
            else
                sb.append(element);

            while (iterator.hasNext()) {
                // A null is skipped without adding glue, but an empty nested Iterable still adds
                // glue before its empty text, so [a, [], b] gives "a, , b".
                if ((element = iterator.next()) == null)
                    continue;

                sb.append(glue);
                if (element instanceof Iterable)
                    sb.append(implode((Iterable<?>) element, glue));
                else
                    sb.append(element);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the 32 bits of num represented as a byte array of size 8 containing its hex representation
     *
     * @param num int
     * @return byte[] Byte array of hex digits
     */
    public static byte[] toHex(int num) {
        // Digits are filled from index 7 backwards, lowest nibble first. The unsigned shift pulls
        // in zeros, and the 8 positions cover all 32 bits, so 0x1A2B gives "00001A2B" and -1 gives
        // "FFFFFFFF", with letters in upper case.
        byte[] result = new byte[8];

        for (int i = 7; i >= 0; i--, num >>>= 4) {
            byte Hex = 0;
            // The mask yields 0..15, so every value hits one of the 16 cases and the initial 0 is
            // never stored.
            switch (num & 0xf) {
                case 0x0:
                    Hex = '0';
                    break;
                case 0x1:
                    Hex = '1';
                    break;
                case 0x2:
                    Hex = '2';
                    break;
                case 0x3:
                    Hex = '3';
                    break;
                case 0x4:
                    Hex = '4';
                    break;
                case 0x5:
                    Hex = '5';
                    break;
                case 0x6:
                    Hex = '6';
                    break;
                case 0x7:
                    Hex = '7';
                    break;
                case 0x8:
                    Hex = '8';
                    break;
                case 0x9:
                    Hex = '9';
                    break;
                case 0xa:
                    Hex = 'A';
                    break;
                case 0xb:
                    Hex = 'B';
                    break;
                case 0xc:
                    Hex = 'C';
                    break;
                case 0xd:
                    Hex = 'D';
                    break;
                case 0xe:
                    Hex = 'E';
                    break;
                case 0xf:
                    Hex = 'F';
                    break;
            }
            result[i] = Hex;
        }

        return result;
    }

    /**
     * Returns the hex representation of all bytes in inbuf, two digits per byte
     *
     * @param inbuf byte[]
     * @return byte[] Ascii hex representation of all bytes in inbuf
     */
    public static byte[] toHexSequence(final byte[] inbuf) {
        // Two ASCII digits per input byte, high nibble first; an empty input gives an empty array.
        byte[] result = new byte[inbuf.length * 2];
        int j = 0;
        for (byte inbyte : inbuf) {
            // first the high nibble, then the low nibble
            for (int i = inbyte >>> 4, level = 1; level >= 0; i = inbyte, level--) {
                byte Hex = 0;
                // Shifting the byte sign-extends it, but & 0xf keeps only the wanted nibble: 0xAB
                // (-85) gives 'A' and then 'B'.
                switch (i & 0xf) {
                    case 0x0:
                        Hex = '0';
                        break;
                    case 0x1:
                        Hex = '1';
                        break;
                    case 0x2:
                        Hex = '2';
                        break;
                    case 0x3:
                        Hex = '3';
                        break;
                    case 0x4:
                        Hex = '4';
                        break;
                    case 0x5:
                        Hex = '5';
                        break;
                    case 0x6:
                        Hex = '6';
                        break;
                    case 0x7:
                        Hex = '7';
                        break;
                    case 0x8:
                        Hex = '8';
                        break;
                    case 0x9:
                        Hex = '9';
                        break;
                    case 0xa:
                        Hex = 'A';
                        break;
                    case 0xb:
                        Hex = 'B';
                        break;
                    case 0xc:
                        Hex = 'C';
                        break;
                    case 0xd:
                        Hex = 'D';
                        break;
                    case 0xe:
                        Hex = 'E';
                        break;
                    case 0xf:
                        Hex = 'F';
                        break;
                }
                result[j++] = Hex;
            }
        }

        return result;
    }

    /**
     * Computes a hash over data using given method
     *
     * @param method String
     * @param data   byte[]
     * @return byte[] hash
     */
    public static byte[] hash(final String method, final byte[] data) {
        byte[]        digest = null;
        MessageDigest md     = null;

        try {
            // getInstance throws for an unknown method name; the error is logged and null is
            // returned, so a null result means no digest was made.
            md = MessageDigest.getInstance(method);
            digest = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            DebugLog.printError(e);
        }

        return digest;
    }

    /**
     * Digests everything left in in, read in IO_BUFSIZE chunks, without closing it. An unknown
     * method is logged and returns null before any byte is read, while read errors propagate as
     * IOException.
     */
    public static byte[] hash(final String method, final InputStream in) throws IOException {
        byte[] buffer = new byte[IO_BUFSIZE];
        byte[] digest = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(method);

            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }

            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            DebugLog.printError(e);
        }
        return digest;
    }

    /**
     * Reads in to its end through a DigestInputStream, then compares the digest with hash. It
     * closes the stream afterwards and ignores errors on close. It returns false for an unknown
     * method or for any mismatch, including a hash of different length or a null hash.
     */
    public static boolean checkIntegrity(final InputStream in, final String method, final byte[] hash) throws IOException {
        MessageDigest md = null;
        InputStream is = null;
        try {
            md = MessageDigest.getInstance(method);
            is = new DigestInputStream(in, md);

            // Each byte read through the wrapper is also fed into md, so the loop body can stay
            // empty.
            while (is.read() != -1) {
                ;
            }
        } catch (NoSuchAlgorithmException e) {
            DebugLog.printError(e);
            // An unknown algorithm checks nothing.
            return false;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        byte[] digest = md.digest();
        if (Arrays.equals(hash, digest)) {
            return true;
        }
        return false;
    }

    /**
     * One byte stream is shared by all calls. Each call writes through its own object stream, so
     * every result starts with the serialization header and refers to no earlier call.
     */
    private static ByteArrayOutputStream dumpStream = new ByteArrayOutputStream();

    /**
     * Serializes obj and returns a copy of the bytes. Any failure, such as a non-serializable
     * object, is logged and gives an empty array.
     */
    public static byte[] objectDump(final Object obj) {
        byte[] out;

        try {
            ObjectOutputStream oos = new ObjectOutputStream(dumpStream);
            oos.writeObject(obj);
            // flush moves the object stream's buffered block data into dumpStream before the bytes
            // are copied out.
            oos.flush();
            out = dumpStream.toByteArray();
        } catch (Exception e) {
            DebugLog.printError(e);
            out = new byte[0];
        } finally {
            // Emptying the shared buffer in every case keeps these bytes out of the next call's
            // result.
            dumpStream.reset();
        }

        return out;
    }

    /**
     * The standard Base64 alphabet, indexed by a 6-bit value from 0 to 63.
     */
    private static byte[] BASE64_ALPHABET = new byte[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '+', '/'
    };

    /**
     * Rounds in_bytes up to a multiple of 3 and takes 4 output bytes per 3 input bytes, padding
     * included: 0 gives 0, while 4, 5 and 6 each give 8.
     */
    public static int getBase64Length(final int in_bytes) {
        return (4 * (in_bytes + 2 - (in_bytes + 2) % 3) / 3);
    }

    // Doesn't check the bounds of bin
    public static byte[] encodeBase64(final byte[] bin, final int offset, final int length, final byte[] out) {
        // Same formula as getBase64Length. out may be longer, and its bytes past outLength are
        // left unchanged. The same array is returned.
        int outLength = (4 * (length + 2 - (length + 2) % 3) / 3);

        if (out.length < outLength) {
            throw new IllegalArgumentException("Output array must hold at least " + outLength + " Bytes");
        }

        int outIdx   = 0;
        // Whole 3-byte groups run up to limit. The 1 or 2 trailing bytes, if any, are encoded with
        // padding afterwards.
        int rest     = length % 3;
        int limit    = offset + length - rest;
        int nextBase = 0, tmp = 0;

        for (int i = offset; i < limit; i += 3) {
            // Each byte is masked after shifting, so the sign extension of a negative byte does
            // not spill into the other bits of the 24-bit group.
            tmp = (bin[i] << 16) & 0xFF0000 | (bin[i + 1] << 8) & 0xFF00 | bin[i + 2] & 0xFF;

            // Four 6-bit indices are taken at shifts 18, 12, 6 and 0, most significant first.
            for (nextBase = 18; nextBase >= 0; nextBase -= 6) {
                out[outIdx++] = BASE64_ALPHABET[(tmp >>> nextBase) & 0x3F];
            }
        }

        if (rest != 0) {
            limit += rest;
            tmp = 0;

            for (int i = limit - rest; i < limit; i++) {
                tmp = (tmp << 8) | (bin[i] & 0xFF);
            }

            // align the remaining bytes to the top of the 24 bit group
            tmp <<= 8 * (2 - rest) + 8;

            // Writes rest + 1 characters, 2 for one leftover byte and 3 for two, reusing limit as
            // the counter.
            for (nextBase = 18, limit = rest; limit >= 0; limit--, nextBase -= 6) {
                out[outIdx++] = BASE64_ALPHABET[(tmp >>> nextBase) & 0x3F];
            }

            // 3 - rest '=' signs complete the group to 4 characters. The single byte 'M' (0x4D) is
            // shifted to 0x4D0000 and gives 'T', 'Q', '=', '='.
            for (limit = 3 - rest; limit > 0; limit--) {
                out[outIdx++] = '=';
            }
        }

        return out;

    }
}
