package com.dc.esb.monitor.view.monitor.beans.flowserver.impl;

import com.dc.esb.flowcontrol.impl.DimensionBean;

/**
 * Holds, for this container, the dimension priority order of the flow-control server and the
 * local order used when the server cannot be reached. Null until loaded.
 */
public class FlowControlServerManager {

	private static final FlowControlServerManager instance = new FlowControlServerManager();

	private volatile DimensionBean[] priority;

	private volatile DimensionBean[] localPriority;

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

	public DimensionBean[] getLocalPriority() {
		return localPriority;
	}

	public void setLocalPriority(DimensionBean[] localPriority) {
		this.localPriority = localPriority;
	}
}
