/*
 * Holds a reversal configuration in lowercase-named fields, including a reversal channel instead
 * of a flow name, plus a list of ReversalCodes. Every string field starts as "", and every setter
 * stores its value as given, without trimming or null checks, unlike RevConfigDataBean.
 */
package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 数据模型类
 * 
 */
public class RevConfigDetailDataBean extends DataBean {

	/**
	 * 机构代码
	 */
	@Expose
	private String locationid="";

	/**
	 * 服务代码
	 */
	@Expose
	private String serviceid="";

	/**
	 * 冲正次数
	 */
	@Expose
	private String times="";

	/**
	 * 时间间隔
	 */
	@Expose
	private String interval="";

	/**
	 * 自动冲正
	 */
	@Expose
	private String autoreversal="";

	/**
	 * 冲正服务
	 */
	@Expose
	private String reversalserviceid="";

	/**
	 * 冲正渠道
	 */
	@Expose
	private String reversalchannelid="";

	/**
	 * 交易超时
	 */
	@Expose
	private String timeout="";

	/**
	 * This list has no default and stays null until setReversalcode is called.
	 */
	@Expose
	private List<ReversalCodes> reversalcode;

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

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getAutoreversal() {
		return autoreversal;
	}

	public void setAutoreversal(String autoreversal) {
		this.autoreversal = autoreversal;
	}

	public String getReversalserviceid() {
		return reversalserviceid;
	}

	public void setReversalserviceid(String reversalserviceid) {
		this.reversalserviceid = reversalserviceid;
	}

	public String getReversalchannelid() {
		return reversalchannelid;
	}

	public void setReversalchannelid(String reversalchannelid) {
		this.reversalchannelid = reversalchannelid;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public List<ReversalCodes> getReversalcode() {
		return reversalcode;
	}

	public void setReversalcode(List<ReversalCodes> reversalcode) {
		this.reversalcode = reversalcode;
	}

}
