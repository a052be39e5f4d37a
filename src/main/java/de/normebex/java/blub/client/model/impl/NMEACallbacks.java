package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.tools.Objects;
import de.normebex.java.blub.client.tools.ValueParsers;

import java.util.GregorianCalendar;

public class NMEACallbacks {

    // <editor-fold defaultstate="collapsed" desc="Parsers">
    /**
     * Callback to handle the child parsers of entire sentences or groups.
     * The unchanged data is passed to a sub-parser, which is associated with
     * the sentence. If the sub-parser produced valid data, the XOR checksum
     * of the sentence (without its leading start delimiter) is pushed onto
     * the stack cache, so that it can be verified against the transmitted
     * checksum afterwards.
     */
    public static final class ENTITY_SUBPARSER extends DefaultConverterCallback {

        public final IDecoder PARSER;

        /**
         * @param parser The sub-parser for the sentence.
         */
        public ENTITY_SUBPARSER(final IDecoder parser) {
            super();
            PARSER = parser;
        }

        @Override
        public boolean readEntity(IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            // Validity is read from the context that decode returns, not from the one passed in.
            ctx = PARSER.decode(Objects.notNull(ctx), sentence, offset, length, Objects.notNull(data));

            // The checksum is pushed only after the sub-parser has finished. Any value pushed by
            // ENTITY_GEOFIX is popped by ENTITY_GEOFIX_HEMISPHERE during decode, so this push sits
            // on top when the next field is read. Because of that, the checksum field must
            // directly follow this field in the enclosing format.
            if (ctx.isDataValid()) {
                /*
                 * Checksum
                 */
                final int end = offset + length;
                int checksum = 0;
                // Skip the first byte, the start delimiter, and XOR every byte after it. The
                // enclosing format splits on '*', so the range ends just before the transmitted
                // checksum. Example: 'A' (0x41) ^ 'B' (0x42) = 0x03.
                for (int i = offset + 1; i < end; ++i) {
                    checksum ^= sentence[i];
                }

                //Value must not be immediately saved, since NMEA_CHECKSUM
                //shall be DCTY_HEX, the value must be interpreted as a HEX str
                ctx.getStackCache().push(checksum);

                return true;
            }
            return false;
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="NMEA">

    /**
     * Callback for parsing the hexadecimal checksum of an NMEA sentence and
     * comparing it with the checksum computed while reading the sentence.
     */
    public static final class ENTITY_NMEA_CHECKSUM extends DefaultConverterCallback {

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            final int check = ValueParsers.parseUIntHEX(sentence, offset, length);
            // Pops the value pushed by ENTITY_SUBPARSER. Example: the text "6A" parses to 106 and
            // must equal the computed XOR.
            final int checksum = ctx.getStackCache().pop();

            if (check == checksum) {
                return true;
            }
            return false;
        }
    }

    /**
     * Callback for parsing and verifying the header (TAG and TALKER ID) of
     * an NMEA entity (usually processed with a child-parser).
     */
    public static final class ENTITY_NMEA_HEADER extends DefaultConverterCallback {

        private final int TAG;
        private final int TALKER;

        /**
         * Constructor taking an expected 6-length string token consisting of
         * a 3-length tag and a 3-length talker ID.
         *
         * @param header The expected header token.
         */
        public ENTITY_NMEA_HEADER(final String header) {
            int i = 0;
            // Packs three chars into 24 bits, e.g. "$GP" gives 0x244750. The header must have at
            // least six chars, otherwise charAt throws. Only the first six are used.
            TAG = header.charAt(i++) << 16 | header.charAt(i++) << 8 | header.charAt(i++);
            TALKER = header.charAt(i++) << 16 | header.charAt(i++) << 8 | header.charAt(i++);
        }

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            int tag = 0;
            int talker = 0;

            // Only a field of exactly six bytes can match. The talker ID is read only after the
            // tag has matched.
            if (length == 6) {
                int i = offset;
                tag = sentence[i++] << 16 | sentence[i++] << 8 | sentence[i++];

                if (TAG == tag) {
                    talker = sentence[i++] << 16 | sentence[i++] << 8 | sentence[i++];

                    if (TALKER == talker) {
                        //Initialize the Calendar in case
                        if (ctx.getObjectCache()[0] == null) {
                            final GregorianCalendar cal = new GregorianCalendar();
                            cal.clear();
                            ctx.getObjectCache()[0] = cal;

                        }
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Parses "[d]ddmm.mmmm" into degrees times 10^6 and pushes the unsigned result for
     * ENTITY_GEOFIX_HEMISPHERE. Example: "4807.038" gives 48 deg, 7,038,000 millionth minutes, and
     * 48,000,000 + 7,038,000 / 60 = 48,117,300.
     */
    public static final class ENTITY_GEOFIX extends DefaultConverterCallback {

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            final int end = length + offset;
            final int point = '.';
            int pointAt;
            int mult;
            // The two digits before the '.' are minutes. Everything before them is degrees.
            for (pointAt = offset; pointAt < end; ++pointAt) {
                if (sentence[pointAt] == point) {
                    break;
                }
            }

            //Degree
            int deg = ValueParsers.parseInteger(sentence, offset, pointAt - 2 - offset);
            final int subMinLog10 = end - pointAt - 1;
            //Minutes
            int min = ValueParsers.parseInteger(sentence, pointAt - 2, 2);
            min *= 1000000;
            //SubMinutes
            int subMin = ValueParsers.parseInteger(sentence, pointAt + 1, subMinLog10);
            // Scales the fractional digits to millionths of a minute: n digits multiply by 10^(6 -
            // n), so "038" gives 38 * 1000. With no digits the multiplier is 0.
            switch (subMinLog10) {
                case 0:
                    mult = 0;
                    break;
                case 1:
                    mult = 100000;
                    break;
                case 2:
                    mult = 10000;
                    break;
                case 3:
                    mult = 1000;
                    break;
                case 4:
                    mult = 100;
                    break;
                default:
                    mult = (int) Math.pow(10, 6 - subMinLog10);
                    break;
            }
            subMin *= mult;
            min += subMin;
            //Locate in deg
            deg *= 1000000;
            // Integer division by 60 turns millionths of a minute into millionths of a degree and
            // truncates the remainder.
            deg += min / 60;

            // The matching pop happens in ENTITY_GEOFIX_HEMISPHERE, so the hemisphere field must
            // come directly after this one.
            ctx.getStackCache().push(deg);

            return true;
        }

    }

    public static final class ENTITY_DATE extends DefaultConverterCallback {

        final InternalValue AS_VALUE;

        public ENTITY_DATE(final InternalValue asValue) {
            AS_VALUE = asValue;
        }

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            // Expects "ddmmyy" in the first six bytes.
            if (length < 6) {
                return false;
            }

            final GregorianCalendar cal = (GregorianCalendar) ctx.getObjectCache()[0];
            final int d = ValueParsers.parseInteger(sentence, offset, 2);
            final int m = ValueParsers.parseInteger(sentence, offset + 2, 2);
            final int y = ValueParsers.parseInteger(sentence, offset + 4, 2);

            //Construct a well formatted milis date (fixing the year from 00 to 2000)
            cal.set(GregorianCalendar.YEAR, 2000 + y);
            cal.set(GregorianCalendar.MONTH, m - 1); //month is from 0 to 11
            cal.set(GregorianCalendar.DATE, d);

            // The calendar still holds the time fields set by ENTITY_TIME, so this value combines
            // date and time. Both are written under the same key. The fields are read in the
            // calendar's time zone, which is the JVM default.
            data.put(AS_VALUE, cal.getTimeInMillis());

            return true;
        }
    }

    public static final class ENTITY_TIME extends DefaultConverterCallback {

        final InternalValue AS_VALUE;

        public ENTITY_TIME(final InternalValue asValue) {
            AS_VALUE = asValue;
        }

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {
            // Expects "hhmmss", optionally followed by ".sss".
            if (length < 6) {
                return false;
            }

            final GregorianCalendar cal = (GregorianCalendar) ctx.getObjectCache()[0];
            final int h = ValueParsers.parseInteger(sentence, offset, 2);
            final int m = ValueParsers.parseInteger(sentence, offset + 2, 2);
            final int s = ValueParsers.parseInteger(sentence, offset + 4, 2);

            //Set the time of day on the shared calendar
            cal.set(GregorianCalendar.HOUR_OF_DAY, h);
            cal.set(GregorianCalendar.MINUTE, m);
            cal.set(GregorianCalendar.SECOND, s);

            // offset + 7 skips the '.' at offset + 6, and up to three digits are read and scaled to
            // milliseconds. Example: "123519.250" gives 250 ms, "123519.5" gives 500 ms.
            if (length > 7) {
                final int digits = Math.min(length - 7, 3);
                final int subSec = ValueParsers.parseInteger(sentence, offset + 7, digits);
                cal.set(GregorianCalendar.MILLISECOND, subSec * (digits == 1 ? 100 : digits == 2 ? 10 : 1));
            }
            else {
                cal.set(GregorianCalendar.MILLISECOND, 0);
            }

            // The date fields are those still held by the calendar, the epoch date after clear().
            // ENTITY_DATE later writes the combined value.
            data.put(AS_VALUE, cal.getTimeInMillis());

            return true;
        }
    }

    public static final class ENTITY_GEOFIX_HEMISPHERE extends DefaultConverterCallback {

        final InternalValue AS_VALUE;

        public ENTITY_GEOFIX_HEMISPHERE(final InternalValue asValue) {
            AS_VALUE = asValue;
        }

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            if (length == 1) {
                // The pop happens before the letter is checked, so the stack stays balanced even
                // when the letter is rejected.
                final int interim = ctx.getStackCache().pop();

                switch (sentence[offset]) {
                    case 'E':
                    case 'N':
                        data.put(AS_VALUE, interim);
                        return true;
                    case 'S':
                    case 'W':
                        data.put(AS_VALUE, -interim);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    }

    public static final class ENTITY_DECIMAL_VALUE extends DefaultConverterCallback {

        final float CONVERSION;
        final InternalValue AS_VALUE;
        /**
         * Indexed by the number of fractional digits, so at most nine are supported.
         */
        final int[] POW_B10 = new int[]{
            1,
            10,
            100,
            1000,
            10000,
            100000,
            1000000,
            10000000,
            100000000,
            1000000000};

        public ENTITY_DECIMAL_VALUE(final InternalValue asValue, final float conversion) {
            AS_VALUE = asValue;
            CONVERSION = conversion;
        }

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            // Empty fields are rejected.
            if (length < 1) {
                return false;
            }
            int i;
            int pow;
            final float num;

            for (i = offset; i < (offset + length); ++i) {
                if (sentence[i] == '.') {
                    break;
                }
            }

            int integral = ValueParsers.parseInteger(sentence, offset, i - offset);

            //Only read a fractional part if a decimal point was found
            if (i < offset + length) {
                final int fract_length = offset + length - i - 1;
                final int fractional = ValueParsers.parseInteger(sentence, i + 1, fract_length);
                pow = POW_B10[fract_length];
                integral *= pow;
                // Example: "12.5" gives (12 * 10 + 5) / 10 = 12.5, and 12.5 * 1.852 = 23.15 for
                // velocity. The fraction takes the sign of the text: "-12.5" gives -12.5.
                num = (float) (integral + (sentence[offset] == '-' ? -fractional : fractional)) / pow;
            }
            else {
                num = integral;
            }

            data.put(AS_VALUE, num * CONVERSION);
            return true;
        }
    }

    public static final class ENTITY_VALIDTY_CHECK extends DefaultConverterCallback {

        @Override
        public boolean readEntity(final IDecoder.IDecoderContext ctx,
                final IWritableData data,
                final byte[] sentence,
                final int offset,
                final int length) {

            // Accepts only the mode letters A, D, E, M and S in the first byte.
            switch (sentence[offset]) {
                case 'A':
                case 'D':
                case 'E':
                case 'M':
                case 'S':
                    return true;
            }

            return false;
        }
    }

    //</editor-fold>
}
