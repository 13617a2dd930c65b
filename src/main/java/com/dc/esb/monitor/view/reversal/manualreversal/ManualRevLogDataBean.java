/*
 * Holds one log entry of a manual reversal, the child record kept in a ManualRevDataBean's
 * subBeans. Some string setters map null to empty and trim, while others store the value as given.
 * valueCopy copies most fields into another bean of this type.
 */
package com.dc.esb.monitor.view.reversal.manualreversal;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class ManualRevLogDataBean extends DataBean {

	@Expose
	private String esbFlowNo = "";
	
	@Expose
	private String esbServiceFlowNo = "";
	
	@Expose
	private String revType = "";

	@Expose
	private String revBinDate = "";

	@Expose
	private String revEndDate = "";

	@Expose
	private String status = "";

	@Expose
	private String respCode = "";

	@Expose
	private String respMsg = "";
	
	@Expose
	private String locationid = "";
	
	@Expose
	private String serviceid = "";
	
	@Expose
	private String revServiceid = "";
	
	@Expose
	private String revChannelid = "";
	
	@Expose
	private String postFlowNo = "";
	
	@Expose
	private Date startDate;

	@Expose
	private Date endDate;

	public String getEsbServiceFlowNo() {
		return esbServiceFlowNo;
	}

	/**
	 * No null guard: trim throws NullPointerException on a null value, and setRevType does the
	 * same.
	 */
	public void setEsbServiceFlowNo(String value) {
		this.esbServiceFlowNo = value.trim();
	}
	
	public String getRevType() {
		return revType;
	}

	public void setRevType(String value) {
		this.revType = value.trim();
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
	 * An empty or null status defaults to "SUCCESSED", not "FAILED" as in ManualRevDataBean, and
	 * the default is stored.
	 */
	public String getStatus() {
		if (this.status == null || "".equals(this.status)) {
			this.status = "SUCCESSED";
		}
		return this.status;
	}

	/**
	 * setStatus(null) stores an empty string, which getStatus then reports as "SUCCESSED".
	 */
	public void setStatus(String value) {
		if (value == null) {
			value = "";
		}
		this.status = value.trim();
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

	public String getRespMsg() {
		return respMsg;
	}

	public void setRespMsg(String value) {
		if (value == null) {
			value = "";
		}
		this.respMsg = value.trim();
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
	 * Copies from this bean into the argument, which must be a ManualRevLogDataBean. The location
	 * ID, post flow number and both dates are not copied, so the target keeps its own values for
	 * them.
	 */
	public void valueCopy(DataBean dataBean) {
		ManualRevLogDataBean bean = (ManualRevLogDataBean) dataBean;
		super.valueCopy(dataBean);

		bean.esbFlowNo = this.esbFlowNo;
		bean.esbServiceFlowNo = this.esbServiceFlowNo;
		bean.revType = this.revType;
		bean.revBinDate = this.revBinDate;
		bean.revEndDate = this.revEndDate;
		bean.status = this.status;
		bean.respCode = this.respCode;
		bean.respMsg = this.respMsg;
		bean.serviceid = this.serviceid;
		bean.revServiceid = this.revServiceid;
		bean.revChannelid = this.revChannelid;
	}

	public String getEsbFlowNo() {
		return esbFlowNo;
	}

	/**
	 * Stores the value untrimmed and without a null guard, as do the plain setters below.
	 */
	public void setEsbFlowNo(String esbFlowNo) {
		this.esbFlowNo = esbFlowNo;
	}

	public String getLocationid() {
		return locationid;
	}

	public void setLocationid(String locationid) {
		this.locationid = locationid;
	}

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getRevServiceid() {
		return revServiceid;
	}

	public void setRevServiceid(String revServiceid) {
		this.revServiceid = revServiceid;
	}

	public String getRevChannelid() {
		return revChannelid;
	}

	public void setRevChannelid(String revChannelid) {
		this.revChannelid = revChannelid;
	}

	public String getPostFlowNo() {
		return postFlowNo;
	}

	public void setPostFlowNo(String postFlowNo) {
		this.postFlowNo = postFlowNo;
	}
}
