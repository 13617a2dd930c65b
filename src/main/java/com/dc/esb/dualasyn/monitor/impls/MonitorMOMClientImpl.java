package com.dc.esb.dualasyn.monitor.impls;

import com.dc.esb.dualasyn.impls.momclient.SynchroClientImpl;

import java.util.Map;

/**
 * Sends the monitor's detect message through the node's message loop and gives back its answer,
 * so that a probe sees whether the loop to the other side works.
 */
public class MonitorMOMClientImpl {

	/**
	 * One shared instance; it has no fields of its own, so every probe can use it.
	 */
	private static final MonitorMOMClientImpl instance = new MonitorMOMClientImpl();

	public static MonitorMOMClientImpl getInstance() {
		return instance;
	}

	/**
	 * Hands the call to the SynchroClientImpl singleton; its exceptions reach the caller
	 * unchanged.
	 */
	public byte[] send(byte[] body, Map header) throws Exception {
		return SynchroClientImpl.getInstance().send(body, header);
	}
}
