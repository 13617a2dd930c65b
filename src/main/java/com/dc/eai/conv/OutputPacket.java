package com.dc.eai.conv;

/**
 * A byte buffer that a package converter writes into: buff holds the bytes, offset is where the
 * next byte goes. ensure makes room for more bytes before a write.
 */
public class OutputPacket {

	protected byte[] buff = new byte[0];

	protected int offset;

	public byte[] getBuff() {
		return buff;
	}

	public int getOffset() {
		return offset;
	}

	public void ensure(int size) {
		if (offset + size > buff.length) {
			byte[] newbuff = new byte[offset + size];
			System.arraycopy(buff, 0, newbuff, 0, offset);
			buff = newbuff;
		}
	}

	public void write(byte[] bytes) {
		ensure(bytes.length);
		System.arraycopy(bytes, 0, buff, offset, bytes.length);
		offset += bytes.length;
	}
}
