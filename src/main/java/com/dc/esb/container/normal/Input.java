/*
 * Exposes the complete bytes of a message or of one part of a message.
 */
package com.dc.esb.container.normal;

public interface Input {
	// 获取报文正文
	byte[] getWholeContent();
}
