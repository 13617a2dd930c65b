/*
 * Form-backed holder for one logical address mapping (mapping id, cluster identifier, physical
 * URL, logical URL) that converts itself to the LogicAddressMapping service bean and checks its
 * own required fields.
 */
package com.dc.esb.monitor.view.logicAddressMapingMng;

import com.dc.esb.monitor.impls.beans.LogicAddressMapping;
import com.dc.esb.monitor.view.DataObject;

/**
 * 逻辑地址映射信息管理
 */
public class LogicAddressMappingBean extends DataObject {
	private String mappingId;
	private String clusterIdentify;
	private String phsicUrl;
	private String logicUrl;
	
	public String getMappingId() {
		return mappingId;
	}
	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}
	public String getClusterIdentify() {
		return clusterIdentify;
	}
	public void setClusterIdentify(String clusterIdentify) {
		this.clusterIdentify = clusterIdentify;
	}
	public String getPhsicUrl() {
		return phsicUrl;
	}
	public void setPhsicUrl(String phsicUrl) {
		this.phsicUrl = phsicUrl;
	}
	public String getLogicUrl() {
		return logicUrl;
	}
	public void setLogicUrl(String logicUrl) {
		this.logicUrl = logicUrl;
	}

	/**
	 * Copies all four fields into a new service bean; nothing from the DataObject parent is
	 * carried over.
	 */
	public LogicAddressMapping toLogicAddressMapping(){
		LogicAddressMapping c = new LogicAddressMapping();
		c.setClusterIdentify(clusterIdentify);
		c.setMappingId(mappingId);
		c.setLogicUrl(logicUrl);
		c.setPhsicUrl(phsicUrl);
		return c;
	}
	/**
	 * Checks in a fixed order and returns only the first failure's message: cluster identifier,
	 * then physical URL, then logical URL; null means all three are non-empty. The mapping id is
	 * not checked because save assigns it for new entries.
	 */
	public String validate() {
		if(clusterIdentify==null||clusterIdentify.equals("")){
			return "多路标示不能为空";
		}
		if(phsicUrl==null||phsicUrl.equals("")){
			return "目标地址不能为空";
		}
		if(logicUrl==null||logicUrl.equals("")){
			return "源地址不能为空";
		}
		return null;
	}

}
