package com.dc.esb.monitor.view.monitor.beans.flowserver.impl;

import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;

/**
 * Holds, for this container, the dimension priority order of the flow-control server and the
 * local order used when the server cannot be reached: the token manager's local priority, which
 * the local tokens are taken by and saved with. Null until loaded.
 */
public class FlowControlServerManager {

	private static final FlowControlServerManager instance = new FlowControlServerManager();

	/**
	 * Volatile, so an array set by one thread is seen by the others. The array is held as given,
	 * so changes to its elements are not covered.
	 */
	private volatile DimensionBean[] priority;

	private FlowControlServerManager() {
	}

	public static FlowControlServerManager getInstance() {
		return instance;
	}

	public DimensionBean[] getPriority() {
		return priority;
	}

	public void setPriority(DimensionBean[] priority) {
		this.priority = priority;
	}

	/**
	 * Not held here: the value is read from and written to the token manager on each call.
	 */
	public DimensionBean[] getLocalPriority() {
		return TokenServerContainerFactory.getInstance().getTokenServerContainer().getTokenManager().getLocalTokenPriority();
	}

	public void setLocalPriority(DimensionBean[] localPriority) {
		TokenServerContainerFactory.getInstance().getTokenServerContainer().getTokenManager().setLocalTokenPriority(localPriority);
	}
}
