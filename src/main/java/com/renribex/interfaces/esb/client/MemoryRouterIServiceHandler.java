/*
 * Adds a dispatch overload that takes any Object payload instead of bytes.
 */
package com.renribex.interfaces.esb.client;

import java.util.Properties;

public abstract interface MemoryRouterIServiceHandler extends IServiceHandler {
	public abstract byte[] dispatch(String paramString, Object obj,
			Properties paramProperties);
}
