package com.dc.esb.container.databinding.iso8583.util;

import com.dc.esb.container.databinding.iso8583.parse.FieldParseInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates new messages (with a trace number in field 11 and the transmission date in field 7 when
 * asked to) and parses received ones with the field rules that ConfigParser reads.
 */
public class MessageFactory {

	private final Map<Integer, FieldParseInfo> parseMap = new HashMap<Integer, FieldParseInfo>();

	private TraceNumberGenerator traceGenerator;

	private boolean assignDate;

	private boolean useBinary;

	public void setAssignDate(boolean assignDate) {
		this.assignDate = assignDate;
	}

	public void setTraceNumberGenerator(TraceNumberGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
	}

	/** Whether received messages have a BCD type and BCD numeric fields. */
	public void setUseBinary(boolean useBinary) {
		this.useBinary = useBinary;
	}

	public void setParseInfo(int index, FieldParseInfo info) {
		parseMap.put(index, info);
	}

	public FieldParseInfo getParseInfo(int index) {
		return parseMap.get(index);
	}

	public ISO8583Message newMessage(String header, int type) {
		ISO8583Message message = new ISO8583Message(header, type);
		message.setBinary(useBinary);
		if (traceGenerator != null)
			message.setValue(11, traceGenerator.nextTrace(), ISO8583Type.NUMERIC, 6);
		if (assignDate)
			message.setValue(7, new Date(), ISO8583Type.DATE10, 10);
		return message;
	}

	/**
	 * A message whose first byte is 46 opens with the version 2.0 header; then come the type,
	 * the bitmap and the fields that it marks, each read by its rule.
	 */
	public ISO8583Message parseMessage(byte[] buf) throws ParseException {
		int pos = 0;
		String header = null;
		if (buf.length > ISO8583Message.HEADER_LENGTH && (buf[0] & 0xff) == ISO8583Message.HEADER_LENGTH) {
			header = new String(buf, 0, ISO8583Message.HEADER_LENGTH);
			pos = ISO8583Message.HEADER_LENGTH;
		}
		int type;
		if (useBinary) {
			check(buf, pos, 2);
			type = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
			pos += 2;
		} else {
			check(buf, pos, 4);
			try {
				type = Integer.parseInt(new String(buf, pos, 4), 16);
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid message type " + new String(buf, pos, 4), pos);
			}
			pos += 4;
		}
		ISO8583Message message = new ISO8583Message(header, type);
		message.setBinary(useBinary);
		check(buf, pos, 8);
		int bitmapLength = (buf[pos] & 0x80) != 0 ? 16 : 8;
		check(buf, pos, bitmapLength);
		int bitmapPos = pos;
		pos += bitmapLength;
		for (int i = 2; i <= bitmapLength * 8; i++) {
			if ((buf[bitmapPos + (i - 1) / 8] & (0x80 >> ((i - 1) % 8))) == 0)
				continue;
			FieldParseInfo info = parseMap.get(i);
			if (info == null)
				throw new ParseException("No rule for field " + i, pos);
			ISO8583Value<?> value = useBinary ? info.parseBinary(buf, pos) : info.parse(buf, pos);
			message.setField(i, value);
			pos += size(info, value);
		}
		return message;
	}

	/** How many bytes the field took in the message. */
	private int size(FieldParseInfo info, ISO8583Value<?> value) {
		ISO8583Type type = info.getType();
		if (type == ISO8583Type.LLVAR)
			return (useBinary ? 1 : 2) + value.getLength();
		if (type == ISO8583Type.LLLVAR)
			return (useBinary ? 2 : 3) + value.getLength();
		int length = type.needsLength() ? info.getLength() : type.getLength();
		if (useBinary && type != ISO8583Type.ALPHA)
			return type == ISO8583Type.AMOUNT ? 6 : length / 2 + length % 2;
		return length;
	}

	private static void check(byte[] buf, int pos, int len) throws ParseException {
		if (pos + len > buf.length)
			throw new ParseException("Message ends before " + (pos + len) + " bytes", pos);
	}
}
