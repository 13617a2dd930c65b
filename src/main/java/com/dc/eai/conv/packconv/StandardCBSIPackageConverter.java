package com.dc.eai.conv.packconv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Packs a CompositeData tree into bytes and back. A struct is 'S', its item count and each item
 * as its name and the item; an array is 'A', its count and the items; a field is 'F', its type
 * name, length, scale and value (length -1 for no value). Counts and lengths are 4-byte
 * big-endian, texts are their length and bytes in the IOConfig's encoding.
 */
public class StandardCBSIPackageConverter {

	public void pack(OutputPacket out, CompositeData data, IOConfig config) {
		try {
			write(out, data, config.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void unpack(InputPacket in, CompositeData data, IOConfig config) {
		try {
			// An empty packet is not an error; data is left as it was.
			if (!in.hasMore())
				return;
			if (in.read(1)[0] != 'S')
				throw new IllegalArgumentException("A package starts with a struct");
			// Fills the given data rather than a new one, so names it already has are replaced and
			// the others are kept.
			readStruct(in, data, config.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void write(OutputPacket out, AtomData data, String enc) throws UnsupportedEncodingException {
		if (data instanceof CompositeData) {
			CompositeData struct = (CompositeData) data;
			out.write(new byte[] { 'S' });
			writeInt(out, struct.size());
			for (Iterator<String> it = struct.iterator(); it.hasNext();) {
				String name = it.next();
				writeText(out, name, enc);
				write(out, struct.getObject(name), enc);
			}
		} else if (data instanceof Array) {
			Array array = (Array) data;
			out.write(new byte[] { 'A' });
			writeInt(out, array.size());
			for (int i = 0; i < array.size(); i++)
				write(out, array.getObject(i), enc);
		} else {
			Field field = (Field) data;
			out.write(new byte[] { 'F' });
			writeText(out, field.getFieldType().getName(), enc);
			writeInt(out, field.getAttr().getLength());
			writeInt(out, field.getAttr().getScale());
			// The value is sent as text and parsed back by setValue on read, so it returns as the
			// Java type of the field's type.
			writeText(out, field.getValue() == null ? null : String.valueOf(field.getValue()), enc);
		}
	}

	private AtomData read(InputPacket in, String enc) throws UnsupportedEncodingException {
		byte tag = in.read(1)[0];
		if (tag == 'S') {
			CompositeData struct = new CompositeData();
			readStruct(in, struct, enc);
			return struct;
		} else if (tag == 'A') {
			Array array = new Array();
			// A count of 0 or less reads no items.
			int count = readInt(in);
			for (int i = 0; i < count; i++) {
				AtomData item = read(in, enc);
				if (item instanceof Field)
					array.addField((Field) item);
				else if (item instanceof CompositeData)
					array.addStruct((CompositeData) item);
				else
					array.addArray((Array) item);
			}
			return array;
		} else if (tag == 'F') {
			FieldType type = FieldType.getEnum(readText(in, enc));
			int length = readInt(in);
			int scale = readInt(in);
			Field field = new Field(new FieldAttr(type, length, scale));
			field.setValue(readText(in, enc));
			return field;
		}
		throw new IllegalArgumentException("Unknown item " + (char) tag);
	}

	private void readStruct(InputPacket in, CompositeData struct, String enc) throws UnsupportedEncodingException {
		int count = readInt(in);
		for (int i = 0; i < count; i++) {
			String name = readText(in, enc);
			AtomData item = read(in, enc);
			if (item instanceof Field)
				struct.addField(name, (Field) item);
			else if (item instanceof CompositeData)
				struct.addStruct(name, (CompositeData) item);
			else
				struct.addArray(name, (Array) item);
		}
	}

	private void writeInt(OutputPacket out, int value) {
		// Big-endian: 258 is written as 00 00 01 02, and -1 as FF FF FF FF.
		out.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	private int readInt(InputPacket in) {
		byte[] b = in.read(4);
		// Masking with 0xff stops negative bytes from sign-extending, so FF FF FF FF reads back as
		// -1.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	private void writeText(OutputPacket out, String text, String enc) throws UnsupportedEncodingException {
		if (text == null) {
			// A length of -1 marks null, which keeps null distinct from the empty text (length 0).
			writeInt(out, -1);
			return;
		}
		byte[] bytes = text.getBytes(enc);
		writeInt(out, bytes.length);
		out.write(bytes);
	}

	private String readText(InputPacket in, String enc) throws UnsupportedEncodingException {
		int length = readInt(in);
		return length < 0 ? null : new String(in.read(length), enc);
	}
}
