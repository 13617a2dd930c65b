/*
 * Handles a client-close command by doing nothing: the asynchronous call ignores all its arguments
 * and sends no reply, and the synchronous call always returns null.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;

import java.util.List;

public class ClientCloseService implements CommandProcessor
{
	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {
		//do nothing
	}
	
	@Override
	public Object executeService(SendService sendservice, String command, List params) {
		return null;
	}
}
