/*
 * Dispatches a byte payload with Properties under a string key and returns reply bytes.
 */
package com.renribex.interfaces.esb.client;

import java.util.Properties;

public abstract interface IServiceHandler {
	public abstract byte[] dispatch(String paramString, byte[] paramArrayOfByte,
			Properties paramProperties);
}
