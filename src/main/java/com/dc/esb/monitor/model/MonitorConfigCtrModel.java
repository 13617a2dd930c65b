/*
 * Holds two MonitorConfigModel values, one for additions and one for deletions, as plain bean
 * fields; both stay null until set.
 */
package com.dc.esb.monitor.model;

public class MonitorConfigCtrModel {
	
	private MonitorConfigModel modelAdd;
	private MonitorConfigModel modelDel;
	
	public MonitorConfigCtrModel() {
	}
	
	public void setModelAdd(MonitorConfigModel modelAdd) {
		this.modelAdd = modelAdd;
	}
	public void setModelDel(MonitorConfigModel modelDel) {
		this.modelDel = modelDel;
	}
	public MonitorConfigModel getModelAdd() {
		return modelAdd;
	}
	public MonitorConfigModel getModelDel() {
		return modelDel;
	}
	
	

}
