/*
 * Collector whose sample is the list of ThreadBean records from a JVMThreadScan, which is the
 * input ThreadInfoFormat expects.
 */
package com.dc.esb.container.parametermonitor.client;

import com.dc.esb.container.parametermonitor.JVMThreadScan;
import com.dc.esb.container.parametermonitor.ThreadBean;

import java.util.List;

public class ThreadParaGather extends AbstractParamTimingGather {
	
	private JVMThreadScan scan = new JVMThreadScan();
	
	public ThreadParaGather() {
		super();
	}

	@Override
	public Object gatherParam() {
		List<ThreadBean> info = scan.scanAllThreads();
		return info;
	}

}
