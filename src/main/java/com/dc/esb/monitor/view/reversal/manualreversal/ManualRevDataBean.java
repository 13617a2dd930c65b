/*
 * Holds one manual reversal record and its query fields, with its log entries kept in subBeans.
 * Most string setters turn null into an empty string and trim, and some getters turn stored codes
 * into display labels. valueCopy copies some of the fields into another bean of the same type.
 */
package com.dc.esb.monitor.view.reversal.manualreversal;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManualRevDataBean extends DataBean {

	@Expose
	private String esbFlowNo = "";

	@Expose
	private String serviceType = "";
	
	@Expose
	private String channelId = "";

	@Expose
	private String serviceId = "";

	@Expose
	private String revBinDate = "";

	@Expose
	private String revEndDate = "";

	@Expose
	private String status = "UNDO";

	@Expose
	private String tranStamp = "";
	
	@Expose
	private String respStatus = "";
	
	@Expose
	private String respCode = "";

	@Expose
	private String respMsg = "";

	@Expose
	private String revType="";
	
	@Expose
	private String preFlowNo = "";
	
	@Expose
	private String flowStepId = "";
	
	@Expose
	private String pkgContent = "";
	
	public String getPkgContent() {
		return pkgContent;
	}

	public void setPkgContent(String pkgContent) {
		this.pkgContent = pkgContent;
	}

	@Expose
	private List<ManualRevLogDataBean> subBeans = new ArrayList<ManualRevLogDataBean>();

	@Expose
	private Date startDate;

	private Date endDate;

	public String getPreFlowNo() {
		return preFlowNo;
	}

	public void setPreFlowNo(String value) {
		if (value == null) {
			value = "";
		}
		this.preFlowNo = value.trim();
	}

	public String getEsbFlowNo() {
		return esbFlowNo;
	}

	/**
	 * No null guard: trim throws NullPointerException on a null value; setServiceId works the same
	 * way.
	 */
	public void setEsbFlowNo(String value) {
		this.esbFlowNo = value.trim();
	}
	
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * "1" is stored as "BUSINESS" and "2" as "PROXY". Any other value is stored as given and
	 * untrimmed, and null becomes empty.
	 */
	public void setServiceType(String value) {
		if (value == null) {
			value = "";
		}
		if ("1".equals(value)) {
			serviceType = "BUSINESS";
		} else if ("2".equals(value)) {
			serviceType = "PROXY";
		} else {
			serviceType = value;
		}
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String value) {
		this.serviceId = value.trim();
	}

	public String getRevBinDate() {
		return revBinDate;
	}

	public void setRevBinDate(String value) {
		if (value == null) {
			value = "";
		}
		this.revBinDate = value.trim();
	}

	public String getRevEndDate() {
		return revEndDate;
	}

	public void setRevEndDate(String value) {
		if (value == null) {
			value = "";
		}
		this.revEndDate = value.trim();
	}

	/**
	 * An empty or null status is replaced by "FAILED" and stored; for example, setStatus(null)
	 * followed by getStatus() gives "FAILED".
	 */
	public String getStatus() {
		if (this.status == null || "".equals(this.status)) {
			this.status = "FAILED";
		}
		return this.status;
	}

	public void setStatus(String value) {
		if (value == null) {
			value = "";
		}
		this.status = value.trim();
	}

	public String getTranStamp() {
		return tranStamp;
	}

	public void setTranStamp(String value) {
		if (value == null) {
			value = "";
		}
		this.tranStamp = value.trim();
	}
	
	
	
	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String value) {
		if (value == null) {
			value = "";
		}
		this.respCode = value.trim();
	}

	/**
	 * Returns the held list itself, so changes made by the caller show in this bean.
	 */
	public List<ManualRevLogDataBean> getRevLogDataBeans() {
		return subBeans;
	}

	public void setRevLogDataBeans(List<ManualRevLogDataBean> beans) {
		subBeans = beans;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date value) {
		this.endDate = value;
	}
	
	/**
	 * Any value other than the two type names, such as an empty type, gives an empty label.
	 */
	public String getServiceTypeLabel(){
		String result = "";
		if(serviceType.equals("BUSINESS")){
			result = "简单服务";
		}
		if(serviceType.equals("PROXY")){
			result = "组合服务";
		}
		return result;
	}
	
	/**
	 * Returns the raw field, without the FAILED default that getStatus applies.
	 */
	public String getStatusLabel(){
		return status;
	}

	public void setRespStatus(String respStatus) {
		this.respStatus = respStatus;
	}

	/**
	 * Code "0" gives the failure label, "1" the success label, and anything else an empty string;
	 * equals is called on respStatus, so it must not be null.
	 */
	public String getRespStatus() {
		String result = "";
		if(respStatus.equals("0"))
		{
			result = "失败";
		}
		if(respStatus.equals("1"))
		{
			result = "成功";
		}
		return result;
	}

	/**
	 * Copies from this bean into the argument, which must be a ManualRevDataBean; the cast fails
	 * before the superclass copy runs. Only the flow number, service type and ID, reversal dates,
	 * status and package content are copied; the other fields, sub-beans and dates are not.
	 */
	public void valueCopy(DataBean dataBean) {
		ManualRevDataBean bean = (ManualRevDataBean) dataBean;
		super.valueCopy(dataBean);

		bean.esbFlowNo = this.esbFlowNo;
		bean.serviceType = this.serviceType;
		bean.serviceId = this.serviceId;
		bean.revBinDate = this.revBinDate;
		bean.revEndDate = this.revEndDate;
		bean.status = this.status;
		bean.pkgContent = this.pkgContent;
	}

	public String getFlowStepId() {
		return flowStepId;
	}

	public void setFlowStepId(String flowStepId) {
		this.flowStepId = flowStepId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}

	public String getRevType() {
		return revType;
	}

	public void setRevType(String revType) {
		this.revType = revType;
	}
}
