/*
 * Callback that ignores the object it receives and does nothing.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;

public class ServicesCallBackService implements CallBackService
{
	@Override
	public void doCallBack(Object obj) {
		//do nothing
	}
}
