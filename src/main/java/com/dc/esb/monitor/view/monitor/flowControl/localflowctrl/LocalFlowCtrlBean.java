/*
 * Holds one local flow-control rule for the monitoring view: control, channel and service ids, a
 * total token count and five optional time windows, all as strings. The @Expose fields are what a
 * Gson instance that honours that annotation reads and writes. toLocalFlowCtrl turns the bean into
 * the LocalFlowCtrl model, and getStrExpress renders the time windows for display. Identity rests
 * on the inherited ID, which setControlId keeps equal to controlId. hashCode uses that ID, while
 * equals compares controlId directly.
 */
package com.dc.esb.monitor.view.monitor.flowControl.localflowctrl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.google.gson.annotations.Expose;

/**
 * The view's copy of a local flow-control rule; the inherited DataObject supplies ID and location.
 */
public class LocalFlowCtrlBean extends DataObject {
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(LocalFlowCtrlBean.class);

	/**
	 * The empty-string defaults stand for "not set"; getStrExpress skips a time window that is
	 * empty or null.
	 */
	@Expose
	private String controlId = "";
	@Expose
	private String channelId = "";
	@Expose
	private String serviceId = "";
	@Expose
	private String tokenTotalQuantity = "";
	@Expose
	private String inMultiDate = "";
	@Expose
	private String inDate = "";
	@Expose
	private String inWeek = "";
	@Expose
	private String inMonth = "";
	@Expose
	private String inYear = "";

	@Expose
	private String channelType = "5";
	private String channelTypeLable = "渠道系统";// 用于显示

	public LocalFlowCtrlBean() {

	}

	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public String getChannelTypeLable() {
		return channelTypeLable;
	}

	public void setChannelTypeLable(String channelTypeLable) {
		this.channelTypeLable = channelTypeLable;
	}

	public String getControlId() {
		return controlId;
	}

	/**
	 * Writing ID here as well lets hashCode and the inherited identity follow the control id
	 * without a separate call.
	 */
	public void setControlId(String controlId) {
		this.ID = controlId;
		this.controlId = controlId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getTokenTotalQuantity() {
		return tokenTotalQuantity;
	}

	public void setTokenTotalQuantity(String tokenTotalQuantity) {
		this.tokenTotalQuantity = tokenTotalQuantity;
	}

	public String getInMultiDate() {
		return inMultiDate;
	}

	public void setInMultiDate(String inMultiDate) {
		this.inMultiDate = inMultiDate;
	}

	public String getInDate() {
		return inDate;
	}

	public void setInDate(String inDate) {
		this.inDate = inDate;
	}

	public String getInWeek() {
		return inWeek;
	}

	public void setInWeek(String inWeek) {
		this.inWeek = inWeek;
	}

	public String getInMonth() {
		return inMonth;
	}

	public void setInMonth(String inMonth) {
		this.inMonth = inMonth;
	}

	public String getInYear() {
		return inYear;
	}

	/**
	 * Appends each set window as "label:value;" in a fixed order: multi-date, day, week, month,
	 * then year. With inWeek "3" and inMonth "12" and the rest empty, the result is "周:3;月:12;".
	 * With nothing set, it is "".
	 */
	public String getStrExpress() {
		StringBuffer buffer = new StringBuffer();
		if (this.inMultiDate == null || "".equals(this.inMultiDate)) {
		}else{
			
			buffer.append("时间段:"+this.inMultiDate+";");
		}
		if (this.inDate == null || "".equals(this.inDate)) {
		}else{
			
			buffer.append("天:"+this.inDate+";");
		}
		if (this.inWeek == null || "".equals(this.inWeek)) {
		}else{
			
			buffer.append("周:"+this.inWeek+";");
		}
		if (this.inMonth == null || "".equals(this.inMonth)) {
		}else{
			
			buffer.append("月:"+this.inMonth+";");
		}
		if (this.inYear == null || "".equals(this.inYear)) {
		}else{
			
			buffer.append("年:"+this.inYear+";");
		}
		return buffer.toString();
	}

	public void setInYear(String inYear) {
		this.inYear = inYear;
	}

	/**
	 * Copies location and the rule fields into a new LocalFlowCtrl. channelType and its label are
	 * not carried over.
	 */
	public LocalFlowCtrl toLocalFlowCtrl() {
		LocalFlowCtrl temp = new LocalFlowCtrl();
		temp.setLocation(this.location);
		temp.setChannelId(this.channelId);
		temp.setControlId(this.controlId);
		temp.setServiceId(this.serviceId);
		temp.setTokenTotalQuantity(this.tokenTotalQuantity);
		temp.setInDate(this.inDate);
		temp.setInMonth(this.inMonth);
		temp.setInMultiDate(this.inMultiDate);
		temp.setInWeek(this.inWeek);
		temp.setInYear(this.inYear);
		return temp;
	}

	/**
	 * Once an ID is set, the hash is 31 + ID.hashCode(). Until then, hashCode1 is used.
	 */
	@Override
	public int hashCode() {
		if (Util.isNull(this.getID())) {
			
			return hashCode1();
		}
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ID == null) ? 0 : ID.hashCode());
		return result;
	}

	/**
	 * Fallback hash built from channelId, serviceId and location with the usual 31 multiplier. A
	 * null field counts as 0.
	 */
	protected int hashCode1() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.channelId == null) ? 0 : this.channelId.hashCode());
		result = prime * result
				+ ((this.serviceId == null) ? 0 : this.serviceId.hashCode());
		result = prime * result
				+ ((this.location == null) ? 0 : this.location.hashCode());
		return result;
	}
	/**
	 * Only controlId decides equality, so two beans with the same control id but different
	 * channels are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		if(obj instanceof LocalFlowCtrlBean){
			LocalFlowCtrlBean ref = (LocalFlowCtrlBean)obj;
			if(!ref.getControlId().equals(this.getControlId())){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}

	/**
	 * DataObject.clone fills a fresh instance, and the result is cast back. The fields are then
	 * copied through setters, so setControlId also sets the copy's ID.
	 */
	@Override
	public DataObject clone() {
		LocalFlowCtrlBean n=(LocalFlowCtrlBean)super.clone(new LocalFlowCtrlBean());
		n.setChannelId(this.getChannelId());
		n.setLocation(this.getLocation());
		n.setServiceId(this.getServiceId());
		n.setControlId(this.getControlId());
		n.setTokenTotalQuantity(this.getTokenTotalQuantity());
		n.setInDate(this.inDate);
		n.setInMonth(this.inMonth);
		n.setInMultiDate(this.inMultiDate);
		n.setInWeek(this.inWeek);
		n.setInYear(this.inYear);
		return n;
	}

}
