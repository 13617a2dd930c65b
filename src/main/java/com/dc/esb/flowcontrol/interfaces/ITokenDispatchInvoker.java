/*
 * Single-call handler that maps a Properties request to a Properties reply.
 */
package com.dc.esb.flowcontrol.interfaces;

import java.util.Properties;

public abstract interface ITokenDispatchInvoker {
	public abstract Properties invoke(Properties paramProperties);
}
