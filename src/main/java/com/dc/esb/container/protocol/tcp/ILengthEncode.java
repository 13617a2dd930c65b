/*
 * Contract for building a length prefix from the message and header lengths.
 */
package com.dc.esb.container.protocol.tcp;

public interface ILengthEncode {
	public byte[] encode(int messageLength,int headerLength);
}
