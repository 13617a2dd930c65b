/*
 * Extends NodeInfo with two separate string fields, toolTip and str_tip, each with a plain setter
 * and getter, and is marked Serializable.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;

import java.io.Serializable;

public class NodeExtendInfo extends NodeInfo implements Serializable {

	public NodeExtendInfo(long id) {
		super(id);
	}
	public NodeExtendInfo() {
		super();
	}

	private String toolTip;
	private String str_tip;
	
	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}
	public String getToolTip() {
		return this.toolTip;
	}
	public void setTip(String tip){
		str_tip = tip;
	}
	public String getTip(){
		return str_tip;
	}
}
