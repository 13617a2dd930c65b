package com.dc.esb.dualasyn.interfaces;

import com.dc.esb.dualasyn.interfaces.exception.ServerException;

/**
 * any protocol adpater must do
 * start / stop the dual asyn application.
 */
public interface ProtocolAdatperServer {

	/**
	 * start the server,then it will response invoke request.
	 * @throws ServerException
	 */
	public void start()throws ServerException;
	
	/**
	 * stop the server, then it will not response invoke request.
	 * @throws ServerException
	 */
	public void stop()throws ServerException;
}
