package com.dc.esb.container.databinding.iso8583.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * One ISO 8583 message: the optional version 2.0 header (46 bytes), the message type, and the
 * fields 2 to 128 with their values. It is written as header, type, bitmap (binary, 8 or 16
 * bytes) and the fields in order; in binary form the type and the numeric fields are BCD.
 */
public class ISO8583Message {

	/** Length of the version 2.0 header, which its own first byte holds. */
	public static final int HEADER_LENGTH = 46;

	private final Map<Integer, ISO8583Value<?>> fields = new TreeMap<Integer, ISO8583Value<?>>();

	private String isoHeader;

	private int type;

	private boolean binary;

	public ISO8583Message(String isoHeader, int type) {
		this.isoHeader = isoHeader;
		this.type = type;
	}

	/** "2.0" when the message has the version 2.0 header, otherwise null. */
	public String getVersion() {
		return isoHeader == null ? null : "2.0";
	}

	public String getIsoHeader() {
		return isoHeader;
	}

	public int getType() {
		return type;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public boolean isBinary() {
		return binary;
	}

	public boolean hasField(int index) {
		return fields.containsKey(index);
	}

	public ISO8583Value<?> getField(int index) {
		return fields.get(index);
	}

	public void setField(int index, ISO8583Value<?> value) {
		if (index < 2 || index > 128)
			throw new IndexOutOfBoundsException("Field index must be between 2 and 128");
		if (value == null)
			fields.remove(index);
		else
			fields.put(index, value);
	}

	/** Sets a field from its text; an AMOUNT is taken as a decimal number. */
	public void setValue(int index, Object value, ISO8583Type type, int length) {
		Object v = value;
		if (type == ISO8583Type.AMOUNT && !(value instanceof BigDecimal))
			v = new BigDecimal(String.valueOf(value).trim());
		if (type.needsLength())
			setField(index, new ISO8583Value<Object>(type, v, length));
		else
			setField(index, new ISO8583Value<Object>(type, v));
	}

	/**
	 * The message bytes, after a big-endian length prefix of lengthBytes bytes (0 for none).
	 */
	public ByteBuffer writeToBuffer(int lengthBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (isoHeader != null)
				out.write(isoHeader.getBytes());
			if (binary) {
				out.write((type & 0xff00) >> 8);
				out.write(type & 0xff);
			} else {
				out.write(String.format("%04x", type).getBytes());
			}
			boolean secondary = false;
			for (Integer i : fields.keySet())
				if (i > 64)
					secondary = true;
			byte[] bitmap = new byte[secondary ? 16 : 8];
			if (secondary)
				bitmap[0] |= 0x80;
			for (Integer i : fields.keySet())
				bitmap[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
			out.write(bitmap);
			for (ISO8583Value<?> value : fields.values())
				value.write(out, binary);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] body = out.toByteArray();
		ByteBuffer buffer = ByteBuffer.allocate(lengthBytes + body.length);
		for (int i = lengthBytes - 1; i >= 0; i--)
			buffer.put((byte) (body.length >> (8 * i)));
		buffer.put(body);
		buffer.flip();
		return buffer;
	}
}
