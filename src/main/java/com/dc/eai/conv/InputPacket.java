package com.dc.eai.conv;

/**
 * The bytes a package converter reads from, with the position of the next byte.
 */
public class InputPacket {

	private final byte[] buff;

	/**
	 * Starts at 0 and only moves forward, by each successful read.
	 */
	private int offset;

	public InputPacket(byte[] buff) {
		this.buff = buff;
	}

	public byte[] getBuff() {
		return buff;
	}

	public int getOffset() {
		return offset;
	}

	public boolean hasMore() {
		return offset < buff.length;
	}

	public byte[] read(int length) {
		// A short packet throws and leaves the offset unchanged. With 10 bytes at offset 8,
		// read(4) fails at 12.
		if (length < 0 || offset + length > buff.length)
			throw new IllegalArgumentException("Packet ends before " + (offset + length) + " bytes");
		byte[] bytes = new byte[length];
		System.arraycopy(buff, offset, bytes, 0, length);
		offset += length;
		return bytes;
	}
}
