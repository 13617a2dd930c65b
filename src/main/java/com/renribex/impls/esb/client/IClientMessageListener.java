/*
 * IClientMessageListener is a callback that receives a raw message body, optionally with separate
 * raw headers.
 */
package com.renribex.impls.esb.client;

public interface IClientMessageListener {
	
	public void notify(byte[] msg);
	public void notify(byte[] msg,byte[] headers);
}
