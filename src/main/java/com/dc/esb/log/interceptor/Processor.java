/*
 * One step of the interceptor that reads from and writes to a shared context.
 */
package com.dc.esb.log.interceptor;

public interface Processor {
	public void process(InterceptorContext ctx);
}
