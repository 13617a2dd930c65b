/*
 * Handles a server-close command by stopping the connection it arrived on: the SendService is cast
 * to Server and stopped with true. params and callback are ignored, and any exception, including a
 * failed cast, is only printed. The synchronous call returns null.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Server;

import java.util.List;

public class ServerCloseService implements CommandProcessor
{
	boolean test = false;

	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {
		try {
			((Server) sendservice).stop(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Object executeService(SendService sendservice, String command, List params) {
		return null;
	}
}
