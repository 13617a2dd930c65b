package com.dc.esb.proxyservice.utils;

import java.nio.ByteBuffer;

/**
 * 整数与字节数组之间的转换（网络字节序）
 */
public class ByteUtils {

	/**
	 * Big-endian, ByteBuffer's default: 1 becomes {0,0,0,1}.
	 */
	public static byte[] writeInt(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * Fewer than 4 bytes throws IndexOutOfBoundsException. Bytes past the fourth are ignored.
	 */
	public static int readInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, 4).getInt();
	}

	public static byte[] writeLong(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static long readLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, 8).getLong();
	}
}
