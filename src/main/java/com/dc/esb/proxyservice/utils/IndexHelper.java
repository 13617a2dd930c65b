/*
 * Packs a start index into the high 32 bits and a length into the low 32 bits of one long, and
 * unpacks them again.
 */
package com.dc.esb.proxyservice.utils;

/**
 * 负责index的创建及剖析
 */
public class IndexHelper {

	public static long CreateIndex(int startIndex, int length) {
		// length is sign-extended before the OR, so it must be non-negative; CreateIndex(1, 55)
		// gives 4294967351.
		return (((long) startIndex) << 32) | (length);
	}

	public static int getStartIndex(long index) {
		return (int) (index >> 32);
	}

	public static int getLength(long index) {
		return (int) index;
	}

	public static void main(String... strings) {

		long a = CreateIndex(1, 55);

		System.out.println(Long.toBinaryString(a));
		System.out.println(Integer.toBinaryString(getStartIndex(a)));
		System.out.println(Integer.toBinaryString(getLength(a)));

	}

}
