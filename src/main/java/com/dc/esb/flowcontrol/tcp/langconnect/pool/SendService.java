/*
 * The contract for sending a message either synchronously with a result or asynchronously.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool;

import java.io.IOException;

public interface SendService {
	
	public Object sendMessage(Object ... values) throws Exception;
	
	public  void asynSendMessage(Object... values) throws IOException ;

}
