/*
 * A component that can be shut down; stop may throw.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

public interface Stopped {
	
	public void stop() throws Exception;

}
