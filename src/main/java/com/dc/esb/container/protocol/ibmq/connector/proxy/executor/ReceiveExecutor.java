/*
 * Contract for receivers: set up, stop, and return a received message.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

public interface ReceiveExecutor extends Initializable,Stopped{
	<R>R receive(byte[]... byteArray)throws Exception;
	
}
