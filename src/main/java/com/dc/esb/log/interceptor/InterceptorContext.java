/*
 * Holds the data that processors share: the incoming transferable context, and an output map they
 * fill in.
 */
package com.dc.esb.log.interceptor;

import com.dc.esb.container.core.sclite.ITransferableContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class InterceptorContext {
	private ITransferableContext in;
	/**
	 * LinkedHashMap keeps entries in the order processors added them.
	 */
	private Map<String, Object> out = new LinkedHashMap<String, Object>();

	public ITransferableContext getIn() {
		return in;
	}

	public void setIn(ITransferableContext in) {
		this.in = in;
	}

	public Map<String, Object> getOut() {
		return out;
	}
}
