/*
 * Holds one reversal configuration row: location and service, reversal count, interval,
 * auto-reversal flag, reversal service and flow, timeout, and a list of response-code beans. The
 * trimming setters require non-null input. valueCopy writes this bean's values into another bean,
 * giving the target its own copies of the code beans, and getAutoReversalLabel turns the flag into
 * a display label.
 */
package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据模型类
 * 
 */
public class RevConfigDataBean extends DataBean {

	/**
	 * 机构代码
	 */
	@Expose
	private String locationId;

	/**
	 * 服务代码
	 */
	@Expose
	private String serviceId;

	/**
	 * 冲正次数
	 */
	@Expose
	private String times;

	/**
	 * 时间间隔
	 */
	@Expose
	private String interval;

	/**
	 * 自动冲正
	 */
	@Expose
	private String autoReversal;

	/**
	 * 冲正服务
	 */
	@Expose
	private String reversalServiceId;

	/**
	 * 冲正流程名
	 */
	@Expose
	private String reversalFlowName;

	/**
	 * 交易超时
	 */
	@Expose
	private String timeOut;

	/**
	 * 应答码列表
	 */
	@Expose
	private List<RevConfigCodeDataBean> reversalCodes;

	/**
	 * Every string starts as "". reversalCodes stays null until it is set, and valueCopy allows
	 * for that.
	 */
	public RevConfigDataBean() {
		super();
		this.locationId = "";
		this.serviceId = "";
		this.times = "";
		this.interval = "";
		this.autoReversal = "";
		this.reversalServiceId = "";
		this.reversalFlowName = "";
		this.timeOut = "";
		
	}

	/**
	 * @return the locationId
	 */
	public String getLocationId() {
		return locationId;
	}

	/**
	 * @param value
	 *            the locationId to set
	 */
	public void setLocationId(String value) {
		// The value is stored trimmed, for example " 001 " becomes "001". A null argument throws
		// NullPointerException.
		this.locationId = value.trim();
	}

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @param value
	 *            the serviceId to set
	 */
	public void setServiceId(String value) {
		this.serviceId = value.trim();
	}

	/**
	 * @return the times
	 */
	public String getTimes() {
		return times;
	}

	/**
	 * @param value
	 *            the times to set
	 */
	public void setTimes(String value) {
		// Count and interval are kept as given, as strings with no numeric check.
		this.times = value;
	}

	/**
	 * @return the interval
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * @param value
	 *            the interval to set
	 */
	public void setInterval(String value) {
		this.interval = value;
	}

	/**
	 * @return the autoReversal
	 */
	public String getAutoReversal() {
		return autoReversal;
	}

	/**
	 * @param value
	 *            the autoReversal to set
	 */
	public void setAutoReversal(String value) {
		this.autoReversal = value;
	}
	

	public void setReversalServiceId(String reversalServiceId) {
		this.reversalServiceId = reversalServiceId.trim();
	}

	public String getReversalServiceId() {
		return reversalServiceId;
	}

	public void setReversalFlowName(String reversalFlowName) {
		this.reversalFlowName = reversalFlowName.trim();
	}

	public String getReversalFlowName() {
		return reversalFlowName;
	}

	/**
	 * @return the timeout
	 */
	public String getTimeOut() {
		return timeOut;
	}

	/**
	 * @param timeOut
	 *            the timeout to set
	 */
	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * @return the autoReversalLabel
	 */
	public String getAutoReversalLabel() {
		
		String result="";
		// "1" maps to 是 and "2" to 否. Anything else, including "", gives an empty label.
		// autoReversal must be non-null here.
		if(autoReversal.equals("1")){
			result="是";
		}
		if(autoReversal.equals("2")){
			result="否";
		}
		return result;
	}

	
	/**
	 * @return the reversalCodes
	 */
	public List<RevConfigCodeDataBean> getReversalCodes() {
		return reversalCodes;
	}

	/**
	 * @param value
	 *            the reversalCodes to set
	 */
	public void setReversalCodes(List<RevConfigCodeDataBean> value) {
		this.reversalCodes = value;
	}

	/**
	 * Copies from this bean into the argument, which must be a RevConfigDataBean.
	 */
	@Override
	public void valueCopy(DataBean dataBean) {
		RevConfigDataBean revConfigDataBean = (RevConfigDataBean) dataBean;
		super.valueCopy(dataBean);
		revConfigDataBean.locationId = locationId;
		revConfigDataBean.serviceId = serviceId;
		revConfigDataBean.times = times;
		revConfigDataBean.interval = interval;
		revConfigDataBean.autoReversal = autoReversal;
		revConfigDataBean.reversalServiceId = reversalServiceId;
		revConfigDataBean.reversalFlowName = reversalFlowName;
		revConfigDataBean.timeOut = timeOut;
		
		// The target always gets a new list, empty when this bean's list is null. Each code bean
		// is copied into a new instance, so later edits to the target's codes do not touch this
		// bean's.
		List<RevConfigCodeDataBean>list=new ArrayList<RevConfigCodeDataBean>();
		if(reversalCodes != null){
			for(RevConfigCodeDataBean item : reversalCodes)
			{
				RevConfigCodeDataBean code = new RevConfigCodeDataBean();
				item.valueCopy(code);
				list.add(code);
			}
		}
		revConfigDataBean.setReversalCodes(list);
		
	}

	/**
	 * The output lists the scalar fields only; reversalCodes is left out.
	 */
	@Override
	public String toString(){
		String result="locationId="+ locationId +" " +
				"serviceId="+ serviceId + " " +
				"times="+ times + " " +
				"interval="+ interval + " " +
				"autoReversal="+ autoReversal + " " +
				"reversalServiceId="+ reversalServiceId + " " +
				"reversalFlowName="+ reversalFlowName + " " +
				"timeout="+ timeOut;
			
		return result;
	}

}
