/*
 * Declares init, the setup step the executors shown call from their constructors.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

public interface Initializable {
	void init() throws Exception;
}
