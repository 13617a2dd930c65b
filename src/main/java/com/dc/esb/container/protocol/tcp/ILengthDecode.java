package com.dc.esb.container.protocol.tcp;

/**
 * Turns a length prefix into the number of bytes still to read for head and body, excluding any
 * tail.
 */
public interface ILengthDecode {
	/**
	 * 对长度前缀进行解析
	 * 返回的长度是消息主体部分的实际长度，不包括前缀和尾部
	 * The parsed length should contain:
	 * <ul>
	 * <li>length of head( includes extern headers )
	 * <li>length of message body
	 * </ul>
	 * it should not include the length of tail
	 * 
	 * @param bytes
	 * @return length
	 */
	public int decode(byte[] bytes);
}
