/*
 * Contract for a runnable collector that is configured through init, then started and stopped
 * through its running flag.
 */
package com.dc.esb.container.parametermonitor.client;

import com.renribex.interfaces.esb.admin.ICompInvoker;

public interface IParamTimingGather extends Runnable {

	void setRuning(boolean b);
	boolean isRuning();
	void init(ICompInvoker invoker, long period, IParamFormat form ,String type);
	
}
