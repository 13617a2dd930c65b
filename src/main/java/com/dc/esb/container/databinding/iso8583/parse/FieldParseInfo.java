/*
 * Decodes one ISO 8583 field from a received byte array, given the field's type and, for fixed
 * types, its length. parse handles ASCII encodings, where numbers and length prefixes are digit
 * characters. parseBinary handles packed BCD, where each byte carries two decimal digits in its
 * high and low nibbles. Variable-length types read a two- or three-digit length prefix and check
 * it with checkBounds before taking the data; the other branches read at fixed offsets without
 * that check. Both methods return null for a type they do not handle.
 */
package com.dc.esb.container.databinding.iso8583.parse;

import com.dc.esb.container.databinding.iso8583.util.ISO8583Type;
import com.dc.esb.container.databinding.iso8583.util.ISO8583Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * ISO8583报文域格式化
 *
 */
public class FieldParseInfo {

    private ISO8583Type type;

    /**
     * Number of characters or digits for fixed-length types; variable-length types read their
     * length from the data instead.
     */
    private int length;

    public FieldParseInfo(ISO8583Type t, int len) {
        if (t == null)
            throw new IllegalArgumentException("IsoType cannot be null");

        type = t;
        length = len;
    }

    /** Accessor for the length of this value */
    public int getLength() {
        return length;
    }

    /** Accessor for the type for this value */
    public ISO8583Type getType() {
        return type;
    }

    private static void checkBounds(byte[] buf, int pos, int len)
            throws ParseException {
        // Written as pos > buf.length - len rather than pos + len > buf.length so a large len
        // cannot overflow int. Example: a 10-byte buf with pos 8 and len 3 gives 8 > 7, so it
        // throws.
        if (pos < 0 || len < 0 || pos > buf.length - len) {
            throw new ParseException("Insufficient data for field of length "
                    + len, pos);
        }
    }

    public ISO8583Value<?> parse(byte buf[], int pos) throws ParseException {
        // NUMERIC and ALPHA take exactly length characters with no bounds check, so a short buffer
        // makes the String constructor throw IndexOutOfBoundsException.
        if (type == ISO8583Type.NUMERIC || type == ISO8583Type.ALPHA) {
            return new ISO8583Value<String>(type, new String(buf, pos, length),
                    length);
        } else if (type == ISO8583Type.LLVAR) {
            checkBounds(buf, pos, 2);
            // Two ASCII digits form the length: bytes '1','5' are 0x31 and 0x35, giving 1*10 + 5 =
            // 15 data bytes after the prefix.
            int len = (buf[pos] - 0x30) * 10 + buf[pos + 1] - 0x30;
            checkBounds(buf, pos + 2, len);
            return new ISO8583Value<String>(type, new String(buf, pos + 2,
                    len));
        } else if (type == ISO8583Type.LLLVAR) {
            checkBounds(buf, pos, 3);
            // Three ASCII digits form the length, e.g. '1','2','0' gives 120 data bytes after the
            // prefix.
            int len = (buf[pos] - 0x30) * 100 + (buf[pos + 1] - 0x30) * 10
                    + buf[pos + 2] - 0x30;
            checkBounds(buf, pos + 3, len);
            return new ISO8583Value<String>(type, new String(buf, pos + 3,
                    len));
        } else if (type == ISO8583Type.AMOUNT) {
            // AMOUNT is 12 digits with two implied decimals: the first ten become the integer
            // part, a dot goes at index 10 and the last two follow, so 000000012345 becomes
            // 0000000123.45.
            byte[] c = new byte[13];
            System.arraycopy(buf, pos, c, 0, 10);
            System.arraycopy(buf, pos + 10, c, 11, 2);
            c[10] = '.';
            return new ISO8583Value<BigDecimal>(type, new BigDecimal(new String(
                    c)));
        } else if (type == ISO8583Type.DATE10) {
            Calendar dt = Calendar.getInstance();
            // Date and time types are returned as their raw digit text, not as Date objects:
            // DATE10 takes 10 characters, DATE4 and DATE_EXP take 4, and TIME takes 6.
            byte[] c = new byte[10];
            System.arraycopy(buf, pos, c, 0, 10);
            return new ISO8583Value<String>(type, new String(c));
        } else if (type == ISO8583Type.DATE4) {
            byte[] c = new byte[4];
            System.arraycopy(buf, pos, c, 0, 4);
            return new ISO8583Value<String>(type, new String(c));
        } else if (type == ISO8583Type.DATE_EXP) {
            byte[] c = new byte[4];
            System.arraycopy(buf, pos, c, 0, 4);
            return new ISO8583Value<String>(type, new String(c));
        } else if (type == ISO8583Type.TIME) {
            byte[] c = new byte[6];
            System.arraycopy(buf, pos, c, 0, 6);
            return new ISO8583Value<String>(type, new String(c));
        } else
            return null;
    }

    public ISO8583Value<?> parseBinary(byte buf[], int pos)
            throws ParseException {
        if (type == ISO8583Type.ALPHA) {
            return new ISO8583Value<String>(type, new String(buf, pos, length),
                    length);

        } else if (type == ISO8583Type.NUMERIC) {
            // Up to 18 digits always fit in a long; longer values are decoded through BigInteger.
            if (length < 19) {
                long l = 0;
                long power = 1;
                // Walks the packed bytes from last to first, adding the low then the high nibble
                // with growing powers of ten. For length 5 it reads 3 bytes, and 0x01 0x23 0x45
                // gives 12345, with the padding nibble adding 0.
                for (int i = pos + length / 2 + length % 2 - 1; i >= pos; i--) {
                    l += (long) (buf[i] & 0x0f) * power;
                    power *= 10;
                    l += (long) ((buf[i] & 0xf0) >> 4) * power;
                    power *= 10;
                }
                return new ISO8583Value<Long>(ISO8583Type.NUMERIC, l, length);
            } else {
                // An odd length decodes one extra nibble as a digit, so the array is rounded up to
                // an even size.
                char[] digits = new char[length + length % 2];
                int start = 0;
                for (int i = pos; i < pos + length / 2 + length % 2; i++) {
                    digits[start++] = (char) (((buf[i] & 0xf0) >> 4) + '0');
                    digits[start++] = (char) ((buf[i] & 0x0f) + '0');
                }
                return new ISO8583Value<BigInteger>(ISO8583Type.NUMERIC,
                        new BigInteger(new String(digits)), length);
            }
        } else if (type == ISO8583Type.LLVAR) {
            checkBounds(buf, pos, 1);
            // One BCD byte holds the length: 0x37 gives 3*10 + 7 = 37 data bytes.
            int len = ((buf[pos] & 0xf0) >> 4) * 10 + (buf[pos] & 0x0f);
            checkBounds(buf, pos + 1, len);
            return new ISO8583Value<String>(type, new String(buf, pos + 1,
                    len));
        } else if (type == ISO8583Type.LLLVAR) {
            checkBounds(buf, pos, 2);
            // Two bytes hold three digits, using only the low nibble of the first, so 0x01 0x25
            // gives 125.
            int len = (buf[pos] & 0x0f) * 100 + ((buf[pos + 1] & 0xf0) >> 4)
                    * 10 + (buf[pos + 1] & 0x0f);
            checkBounds(buf, pos + 2, len);
            return new ISO8583Value<String>(type, new String(buf, pos + 2,
                    len));
        } else if (type == ISO8583Type.AMOUNT) {
            // Six BCD bytes give 12 digits, and start skips index 10 once it reaches it so the
            // last two digits land after the dot; 00 00 00 01 23 45 becomes 0000000123.45.
            char[] digits = new char[13];
            digits[10] = '.';
            int start = 0;
            for (int i = pos; i < pos + 6; i++) {
                digits[start++] = (char) (((buf[i] & 0xf0) >> 4) + '0');
                digits[start++] = (char) ((buf[i] & 0x0f) + '0');
                if (start == 10)
                    start++;
            }
            return new ISO8583Value<BigDecimal>(ISO8583Type.AMOUNT,
                    new BigDecimal(new String(digits)));
        } else if (type == ISO8583Type.DATE10 || type == ISO8583Type.DATE4
                || type == ISO8583Type.DATE_EXP || type == ISO8583Type.TIME) {
            // One int per BCD byte, each holding a two-digit value; for DATE10 the pairs are
            // month, day, hour, minute and second.
            int[] tens = new int[type.getLength() / 2 + type.getLength() % 2];
            int start = 0;
            for (int i = pos; i < pos + tens.length; i++) {
                tens[start++] = ((buf[i] & 0xf0) >> 4) * 10 + (buf[i] & 0x0f);
            }
            Calendar cal = Calendar.getInstance();
            if (type == ISO8583Type.DATE10) {
                cal.set(Calendar.MONTH, tens[0] - 1);
                cal.set(Calendar.DAY_OF_MONTH, tens[1]);
                cal.set(Calendar.HOUR_OF_DAY, tens[2]);
                cal.set(Calendar.MINUTE, tens[3]);
                cal.set(Calendar.SECOND, tens[4]);
                // The message carries no year, so the current year is assumed and moved back one
                // when that would put the date in the future; a December date read in January
                // lands in the previous year.
                if (cal.getTime().after(new Date())) {
                    cal.add(Calendar.YEAR, -1);
                }
                return new ISO8583Value<Date>(type, cal.getTime());
            } else if (type == ISO8583Type.DATE4) {
                // Starts from now with the time fields reset, then sets month and day, with the
                // same previous-year rule as DATE10.
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MONTH, tens[0] - 1);
                cal.set(Calendar.DAY_OF_MONTH, tens[1]);
                if (cal.getTime().after(new Date())) {
                    cal.add(Calendar.YEAR, -1);
                }
                return new ISO8583Value<Date>(type, cal.getTime());
            } else if (type == ISO8583Type.DATE_EXP) {
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                // Day 1 keeps a current day of 31 from rolling a shorter expiry month into the
                // next one.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // Expiry is year then month: the century of the current year is kept and tens[0]
                // replaces its last two digits.
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)
                        - (cal.get(Calendar.YEAR) % 100) + tens[0]);
                cal.set(Calendar.MONTH, tens[1] - 1);
                return new ISO8583Value<Date>(type, cal.getTime());
            } else if (type == ISO8583Type.TIME) {
                // Only the time of day is set; the date part stays today's.
                cal.set(Calendar.HOUR_OF_DAY, tens[0]);
                cal.set(Calendar.MINUTE, tens[1]);
                cal.set(Calendar.SECOND, tens[2]);
                return new ISO8583Value<Date>(type, cal.getTime());
            } else
                return new ISO8583Value<Date>(type, cal.getTime());
        } else
            return null;

    }

}
