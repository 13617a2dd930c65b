/*
 * Carries one unit's result, its output SDO and context, set at construction. Its node,
 * delocalized property map and stack frame are attached later through setters. The multicast
 * aggregation reads the data and context of each branch from these objects.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;

import java.util.Map;

public class ServiceUnitData {

	private IServiceDataObject data;

	private IBaseContext context;
	
	private IProxyNode proxyNode;
	
	private Map<String, PropertyBean> delocalized;
	
    private StackFrame frame;

	/**
	 * The node, the delocalized map and the frame remain null until their setters are called.
	 */
	public ServiceUnitData(IServiceDataObject data, IBaseContext context) {
		this.data = data;
		this.context = context;
	}

	public IServiceDataObject getData() {
		return data;
	}

	public void setData(IServiceDataObject data) {
		this.data = data;

	}

	public IBaseContext getContext() {
		return context;
	}

	public void setContext(IBaseContext context) {
		this.context = context;

	}

	public IProxyNode getProxyNode() {
		return proxyNode;
	}

	public void setProxyNode(IProxyNode proxyNode) {
		this.proxyNode = proxyNode;
	}

	public Map<String, PropertyBean> getDelocalized() {
		return delocalized;
	}

	public void setDelocalized(Map<String, PropertyBean> delocalized) {
		this.delocalized = delocalized;
	}

	public void setFrame(StackFrame frame) {
		this.frame = frame;

	}

	public StackFrame getFrame() {
		return frame;
	}

}
