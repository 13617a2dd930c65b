/*
 * Processes byte payloads with Properties, returning a reply from process and none from
 * processNoneResponse; invokers are registered by string key and readiness is set through
 * setReady.
 */
package com.renribex.interfaces.esb.admin;

import java.util.Properties;

public abstract interface IManageComponent {

	public abstract byte[] process(byte[] paramArrayOfByte,
			Properties paramProperties);

	public abstract void processNoneResponse(byte[] paramArrayOfByte,
			Properties paramProperties);

	public abstract void addInvoker(String paramString, ICompInvoker invoker);

	public abstract void setReady(boolean ready);
}
