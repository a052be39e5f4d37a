/*
 * Parses numbers straight from ASCII bytes in sentence[offset, offset+length); the float and
 * double parsers are the exception and delegate to the JDK. The decimal integer parsers accept an
 * optional leading '-' followed only by digits, with no '+', spaces or separators. They build the
 * value as a negative number so that the most negative value of each type fits, and flip the sign
 * at the end. parseMAC and parseUIntHEX read hex digits of either case. Bad input, including an
 * empty range, is reported with NumberFormatException.
 */
package de.normebex.java.blub.client.tools;

public final class ValueParsers {

    /**
     * Returns a byte-range value as an int. Length is checked before any digit: at most 3 digits,
     * one more with a leading '-', and a lone '-' is rejected.
     */
    public static final int parseByte(final byte[] sentence, final int offset, final int length) {
        final int limit;
        int       result = 0;
        boolean   negative = false;
        int       i      = offset;

        if (length > 0) {
            if ('-' == (sentence[i])) {
                if (length == 1 || length > 4)
                    throw new NumberFormatException();

                negative = true;
                // limit is the most negative accumulator allowed: -128 for negative input and -127
                // (-Byte.MAX_VALUE) otherwise.
                limit = Byte.MIN_VALUE;
                i++;
            } else {
                if (length > 3)
                    throw new NumberFormatException();

                limit = -Byte.MAX_VALUE;
            }

            do {
                // Any byte outside '0'..'9' gives a digit below 0 or above 9 and is rejected, so
                // '+' and spaces fail here.
                final int digit = sentence[i] - '0';
                if (digit < 0 || digit >= 10)
                    throw new NumberFormatException();
                result *= 10;
                result -= digit;
            } while ((++i) < offset + length);

            // Three digits cannot overflow an int, so only the range matters: "-128" ends at -128
            // and passes, while "128" ends at -128, is below -127 and is rejected.
            if (result != 0 && (result < limit || (result >>> 7) == 0))
                throw new NumberFormatException("Overflow");

            // Flips the negative accumulator for positive input; "0" and "-0" both give 0.
            return negative ? result : -result;
        }
        throw new NumberFormatException();
    }

    /**
     * Same scheme as parseByte for int: up to 10 digits, or 11 characters with '-'.
     */
    public static final int parseInteger(final byte[] sentence, final int offset, final int length) {
        final int limit;
        int       result = 0;
        boolean   negative = false;
        int       i      = offset;

        if (length > 0) {
            if (('-' == (sentence[i]))) {
                if (length == 1 || length > 11)
                    throw new NumberFormatException();

                negative = true;
                limit = Integer.MIN_VALUE;
                i++;
            } else {
                if (length > 10)
                    throw new NumberFormatException();

                limit = -Integer.MAX_VALUE;
            }
            // Up to 8 digits stay within -99,999,999, far inside int range, so this loop needs no
            // overflow checks; 9 or 10 digits take the checked path.
            if (offset + length - i < 9) {
                final int end  = offset + length;

                do {
                    final int digit = sentence[i];
                    switch (digit) {
                        case '0':
                            result *= 10;
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            result *= 10;
                            result -= digit - '0';
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                } while ((++i) < end);
            } else {
                // All but the last digit are accumulated first. With at most 9 of them, the
                // accumulator stays above -1,000,000,000 and cannot overflow.
                final int end  = offset + length - 1;

                do {
                    final int digit = sentence[i];
                    switch (digit) {
                        case '0':
                            result *= 10;
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            result *= 10;
                            result -= digit - '0';
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                } while ((++i) < end);

                final int digit = sentence[i] - '0';
                if (digit < 0 || digit >= 10)
                    throw new NumberFormatException();

                result *= 10;

                // Multiplying by 10 can wrap past int range. For the magnitudes possible here, a
                // wrapped product is never a multiple of 10, so a nonzero remainder marks
                // overflow: "9999999999" becomes -1410065398 at this step and is rejected.
                if (result % 10 != 0)
                    throw new NumberFormatException("Overflow");

                result -= digit;
            }

            // The last subtraction can still wrap to a positive value, which the sign-bit test
            // catches, so "-2147483649" is rejected. "2147483648" reaches -2147483648 and fails
            // against limit -2147483647, while "-2147483648" passes.
            if (result != 0 && (result < limit || (result >>> 31) == 0))
                throw new NumberFormatException("Overflow");

            return negative ? result : -result;
        }
        throw new NumberFormatException();
    }

    /**
     * Same scheme as parseInteger for long: up to 19 digits, or 20 characters with '-'.
     */
    public static final long parseLong(final byte[] sentence, final int offset, final int length) {
        final long limit;
        long       result = 0;
        boolean    negative = false;
        int        i      = offset;

        if (length > 0) {
            if (('-' == (sentence[i]))) {
                if (length == 1 || length > 20)
                    throw new NumberFormatException();

                negative = true;
                limit = Long.MIN_VALUE;
                i++;
            } else {
                if (length > 19)
                    throw new NumberFormatException();

                limit = -Long.MAX_VALUE;
            }
            // Up to 18 digits fit a long without checks. 19 digits take the checked path, where
            // the final multiplication is tested by its remainder and the final subtraction by the
            // sign bit.
            if (offset + length - i < 19) {
                final int end  = offset + length;

                do {
                    switch (sentence[i]) {
                        case '0':
                            result *= 10;
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            result *= 10;
                            result -= sentence[i] - '0';
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                } while ((++i) < end);
            } else {
                final int end  = offset + length - 1;

                do {
                    switch (sentence[i]) {
                        case '0':
                            result *= 10;
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            result *= 10;
                            result -= sentence[i] - '0';
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                } while ((++i) < end);

                final int digit = sentence[i] - '0';
                if (digit < 0 || digit >= 10)
                    throw new NumberFormatException();

                result *= 10;

                if (result % 10 != 0)
                    throw new NumberFormatException("Overflow");

                result -= digit;
            }

            // "9223372036854775808" reaches Long.MIN_VALUE and fails against -Long.MAX_VALUE,
            // while "-9223372036854775808" is accepted.
            if (result != 0 && (result < limit || (result >>> 63) == 0))
                throw new NumberFormatException("Overflow");

            return negative ? result : -result;
        }
        throw new NumberFormatException();
    }

    /**
     * Decodes the bytes with the platform default charset and hands the text to Float.parseFloat,
     * so that method's syntax and errors apply, including its ignoring of surrounding whitespace.
     */
    public static final float parseFloat(final byte[] sentence, final int offset, final int length) {
        return Float.parseFloat(new String(sentence, offset, length));
    }

    /**
     * Same as parseFloat, but through Double.parseDouble.
     */
    public static final double parseDouble(final byte[] sentence, final int offset, final int length) {
        return Double.parseDouble(new String(sentence, offset, length));
    }

    /**
     * Reads a 48-bit address from exactly 12 hex digits into the low bits of a long. ':', '-' and
     * '.' may appear anywhere and in any number, as long as the total length is 12 to 17;
     * "00:1A:2B:3C:4D:5E" gives 0x001A2B3C4D5E.
     */
    public static final long parseMAC(final byte[] sentence, final int offset, final int length) {
        long       result = 0;
        int        i = offset;
        int        hexdigits = 0;

        // This length test is only a quick bound; the exact digit count is checked after the loop.
        if (length < 12 || length > 17) {
            throw new NumberFormatException("'"+(new String(sentence, offset, length))+"'");
        }
        do {
            final byte c = sentence[i];
            // separators are skipped
            if (c == ':' || c == '-' || c == '.') {
                // continue in a do-while jumps to the condition, so i still moves past the
                // separator.
                continue;
            }

            // Each new digit shifts the earlier ones up one nibble and is or-ed into the low four
            // bits.
            result <<= 4;

            switch(c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    result |= c - '0';
                    break;

                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    result |= 10 + c - 'a';
                    break;

                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    result |= 10 + c  - 'A';
                    break;

                default:
                    throw new NumberFormatException();
            }
            hexdigits++;
        } while (++i < offset + length);

        // Rejects input of valid length with too few or too many digits, such as 12 separators and
        // 5 digits.
        if (hexdigits != 12) {
            throw new NumberFormatException();
        }

        return result;
    }

    /**
     * Reads 1 to 8 hex digits of either case, with no prefix or sign, and returns their 32-bit
     * pattern as an int. Eight digits with a high first digit therefore come out negative:
     * "FFFFFFFF" gives -1, and "1a" gives 26.
     */
    public static final int parseUIntHEX(final byte[] sentence, final int offset, final int length) {
        final int end;
        int        result = 0;
        int        i      = offset;

        if (length <= 0 || length > 8) {
            throw new NumberFormatException();
        }

        end = offset + length;

        do {
            final byte c = sentence[i];

            // At most 8 digits fill exactly 32 bits, so no digit is shifted out.
            result <<= 4;

            switch(c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    result |= c - '0';
                    break;

                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    result |= 10 + c - 'a';
                    break;

                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    result |= 10 + c  - 'A';
                    break;

                default:
                    throw new NumberFormatException();
            }

        } while (++i < end);

        return result;
    }
}
