/*
 * Turns a collected value into the byte body sent to the invoker.
 */
package com.dc.esb.container.parametermonitor.client;

public interface IParamFormat {

	byte[] format(Object t);
}
