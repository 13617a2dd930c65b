/*
 * Holds one ISO 8583 field: its type, its value and the length used when formatting and writing
 * it. The constructors fix the length, either from the type, from the caller, or from the string
 * form of LLVAR/LLLVAR values. toString gives the formatted text for each type. write emits an
 * optional length prefix and then either packed BCD or that text.
 */
package com.dc.esb.container.databinding.iso8583.util;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;

public class ISO8583Value<T> implements Cloneable {
    private ISO8583Type type;
    private int length;
    private T value;

    /**
     * For types that do not need a length. LLVAR/LLLVAR take their length from value.toString(),
     * capped at 99 and 999 characters. Other types take their fixed length from the type. A null
     * value throws for variable types.
     */
    public ISO8583Value(ISO8583Type valueType, T value) {
        if (valueType.needsLength()) {
            throw new IllegalArgumentException(
                    "Fixed-value types must use constructor that specifies length");
        }
        this.type = valueType;
        this.value = value;
        if ((this.type == ISO8583Type.LLVAR) || (this.type == ISO8583Type.LLLVAR)) {
            this.length = value.toString().length();
            if ((valueType == ISO8583Type.LLVAR) && (this.length > 99)) {
                throw new IllegalArgumentException("LLVAR can only hold values up to 99 chars");
            }
            if ((valueType == ISO8583Type.LLLVAR) && (length > 999))
                throw new IllegalArgumentException("LLLVAR can only hold values up to 999 chars");
        } else {
            this.length = type.getLength();
        }
    }

    /**
     * The caller's length is kept except for LLVAR/LLLVAR, where it is replaced by the string
     * length of the value. A length of 0 is rejected only for types that need a length.
     */
    public ISO8583Value(ISO8583Type valueType, T initValue, int valueLength) {
        this.type = valueType;
        this.value = initValue;
        this.length = valueLength;
        if ((this.length == 0) && (valueType.needsLength()))
            throw new IllegalArgumentException("Length must be greater than zero");

        if ((valueType == ISO8583Type.LLVAR) || (valueType == ISO8583Type.LLLVAR)) {
            this.length = initValue.toString().length();
            if ((valueType == ISO8583Type.LLVAR) && (this.length > 99)) {
                throw new IllegalArgumentException("LLVAR can only hold values up to 99 chars");
            }
            if ((valueType == ISO8583Type.LLLVAR) && (length > 999))
                throw new IllegalArgumentException("LLLVAR can only hold values up to 999 chars");
        }
    }

    public ISO8583Type getType() {
        return this.type;
    }

    public int getLength() {
        return this.length;
    }

    public T getValue() {
        return this.value;
    }

    @Override
	public String toString() {
        if (this.value == null)
            return "ISOValue<null>";
        if ((this.type == ISO8583Type.NUMERIC) || (this.type == ISO8583Type.AMOUNT)) {
            if (this.type == ISO8583Type.AMOUNT) {
                // Amounts are always formatted to 12 characters, whatever the stored length. This
                // matches the 6-byte BCD buffer in write.
                return this.type.format((BigDecimal) value, 12);
            } else if (this.value instanceof Number) {
                return this.type.format(((Number) this.value).longValue(), this.length);
            } else {
                return this.type.format(((this.value.toString())), this.length);
            }
        } else if (this.type == ISO8583Type.ALPHA) {
            return this.type.format(this.value.toString(), this.length);
        } else if ((this.type == ISO8583Type.LLVAR) || (this.type == ISO8583Type.LLLVAR)) {
            return this.value.toString();
        } else if (value instanceof Date) {
        	System.out.println(" type.format((Date) value) = " + type.format((Date) value));
            return this.type.format((Date) value);
        } else {
            return this.value.toString();
        }
    }

    @Override
	@SuppressWarnings("unchecked")
    public ISO8583Value<T> clone() {
        try {
            return (ISO8583Value<T>) super.clone();
        } catch (CloneNotSupportedException ex) {
            // can't happen, because we know we are cloneable
            return null;
        }
    }

    @Override
	@SuppressWarnings("unchecked")
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof ISO8583Value<?>))
            return false;
        ISO8583Value<T> comp = (ISO8583Value<T>) other;

        // Equal only when type, value and length all match.
        return (comp.getType() == this.getType()) && (comp.getValue().equals(this.getValue()))
                && (comp.getLength() == this.getLength());
    }

    /**
     * <b>Note:</b> this may not be same as "write original message" - significance of padding in
     * numeric bcd and variable-length fields may be lost
     */
    public void write(OutputStream outs, boolean binary) throws IOException {
        // Binary prefix for length 123 in LLLVAR is byte 1, then (2<<4)|3 = 0x23. The ASCII prefix
        // is '1','2','3'. LLVAR length 7 in ASCII gives '0','7'. The data bytes then come from the
        // text write at the end.
        if ((this.type == ISO8583Type.LLLVAR) || (this.type == ISO8583Type.LLVAR)) {
            if (binary) {
                if (this.type == ISO8583Type.LLLVAR) {
                    outs.write(this.length / 100);
                }
                outs.write((this.length % 100 / 10) << 4 | this.length % 10);
            } else {
                if (this.type == ISO8583Type.LLLVAR) {
                    outs.write('0' + this.length / 100);
                }
                if (this.length >= 10) {
                    outs.write('0' + this.length % 100 / 10);
                } else {
                    outs.write('0');
                }
                outs.write('0' + this.length % 10);
            }
        } else if (binary) {
            // Numeric, amount and date types are written as bcd
            byte[] buf = null;
            if (type == ISO8583Type.NUMERIC) {
                // One byte per two digits, rounded up, so length 5 gives 3 bytes.
                buf = new byte[this.length / 2 + this.length % 2];
            } else if (type == ISO8583Type.AMOUNT) {
                buf = new byte[6];
            } else if ((type == ISO8583Type.DATE10) || (type == ISO8583Type.DATE4)
                    || (type == ISO8583Type.DATE_EXP) || (type == ISO8583Type.TIME)) {
                // Date and time lengths are taken as even, giving length/2 bytes with no rounding.
                buf = new byte[length / 2];
            }
            // Other types fall through to plain text
            if (buf != null) {
                toBcd(toString(), buf);
                outs.write(buf);
                return;
            }
        }

        // TODO: in ascii mode, make sure number doesn't have more digits than
        // it's supposed to hold

        outs.write(toString().getBytes());
    }

    /**
     * Expects digits only and a buffer sized for the string. An odd-length string puts its first
     * digit alone in the low nibble of buf[0], so "12345" becomes 0x01, 0x23, 0x45.
     */
    private void toBcd(String value, byte[] buf) {
        // copy nibbles of the string into buf
        int charpos = 0, bufpos = 0;
        if (value.length() % 2 == 1) {
            buf[0] = (byte) (value.charAt(0) - '0');
            charpos = 1;
            bufpos = 1;
        }
        while (charpos < value.length()) {
            buf[bufpos] = (byte) (((value.charAt(charpos) - '0') << 4) | (value
                    .charAt(charpos + 1) - '0'));
            charpos += 2;
            bufpos++;
        }
    }
}
