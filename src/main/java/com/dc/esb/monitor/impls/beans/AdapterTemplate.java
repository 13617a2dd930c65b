/*
 * Carries the settings of an adapter template: name, adapter list text, type, remark, parameters,
 * identify rule, journal classify, node and project ids, and links to base-service parameters.
 * toAdapterTemplateBean converts it to the view-layer AdapterTemplateBean. Fields are only read
 * and written through plain accessors, so the conversion sees whatever was set before it.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.util.List;

public class AdapterTemplate {
	private String name;
	private String adapters;
	private String remark;
	private String type;
	private List<Param> adapterParam;
	private String identifyRuleid;
	/**
	 * Passed on as the bean's protocol-adapter flag during conversion.
	 */
	private boolean proAdpter;
	private String jorunalClassifyid;
	private String nodeid;
	private String projectid;
	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getJorunalClassifyid() {
		return jorunalClassifyid;
	}

	public void setJorunalClassifyid(String jorunalClassifyid) {
		this.jorunalClassifyid = jorunalClassifyid;
	}

	public String getIdentifyRuleid() {
		return identifyRuleid;
	}

	public void setIdentifyRuleid(String identifyRuleid) {
		this.identifyRuleid = identifyRuleid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAdapters() {
		return adapters;
	}

	public void setAdapters(String adapters) {
		this.adapters = adapters;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public List<Param> getAdapterParam() {
		return adapterParam;
	}

	public void setAdapterParam(List<Param> adapterParam) {
		this.adapterParam = adapterParam;
	}

	public boolean isProAdpter() {
		return proAdpter;
	}

	public void setProAdpter(boolean proAdpter) {
		this.proAdpter = proAdpter;
	}

	/**
	 * The template name is used for both the bean's name and its ID, so two templates with the
	 * same name map to the same ID.
	 */
	public AdapterTemplateBean toAdapterTemplateBean() {
		AdapterTemplateBean bean = new AdapterTemplateBean();
		bean.setProjectid(this.projectid);
		bean.setAdapters(this.adapters);
		bean.setName(this.name);
		bean.setID(this.name);
		bean.setType(this.type);
		bean.setRemark(this.remark);
		bean.setAdapterParam(this.adapterParam);
		bean.setIdentifyRuleid(this.identifyRuleid);
		bean.setProtocolAdapter(this.proAdpter);
		bean.setJorunalClassifyid(this.jorunalClassifyid);
		bean.setNodeid(this.nodeid);
		return bean;
	}
	/**
	 * Kept on this object only; toAdapterTemplateBean does not pass these links on to the bean.
	 */
	private List<BaseSvcParamBean> basvcParam;

	public void setBasvcParam(List<BaseSvcParamBean> basvcParam) {
		this.basvcParam = basvcParam;
	}

	public List<BaseSvcParamBean> getBasvcParam() {
		return basvcParam;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
	
};
