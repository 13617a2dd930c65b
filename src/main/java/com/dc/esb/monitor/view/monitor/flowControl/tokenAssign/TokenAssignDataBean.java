/*
 * Holds the form state for one token-assignment record: ids, a token total and date-distribution
 * strings, most marked @Expose for Gson. Setters turn null into "", and the id setters trim and
 * map "默认" to "all", which the label getters map back. Per-field alert text and validity flags
 * drive the status images. valueCopy pushes this bean's state into another instance.
 */
package com.dc.esb.monitor.view.monitor.flowControl.tokenAssign;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

public class TokenAssignDataBean extends DataBean {

	/**	 * 调度控制ID**/
	@Expose
	private String controlId = "";
	
	
	/**
	 * Defaults to "5". channelTypeLable's default is matched to it only by these initial values,
	 * and neither setter updates the other.
	 */
	@Expose
	private String channelType = "5";
	
	private String channelTypeLable = "渠道系统";//默认渠道系统
	
	
	public String getChannelTypeLable() {
		return channelTypeLable;
	}

	public void setChannelTypeLable(String channelTypeLable) {
		this.channelTypeLable = channelTypeLable;
	}

	@Expose
	private String channelId = "";
	
	

	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public String getControlId() {
		return controlId;
	}

	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	/**	 * 服务Id**/
	@Expose
	private String serviceId = "";
	/**	 * 令牌总数**/
	@Expose
	private String tokenTotalQuantity = "";
	
	/**	 * 分布写入多天**/
	@Expose
	private String inMultiDate = "";

	/**	 * 分布写入某天**/
	@Expose
	private String inDate = "";
	
	/**	 * 分布写入每周**/
	@Expose
	private String inWeek = "";
	
	/**	 * 分布写入每月**/
	@Expose
	private String inMonth = "";
	
	/**	 * 分布写入每年**/
	@Expose
	private String inYear = "";

	public String getInMultiDate() {
		return inMultiDate;
	}

	public void setInMultiDate(String inMultiDate) {
		// Null is stored as "", so this getter and the other date getters return "" rather than
		// null.
		inMultiDate = inMultiDate==null?"":inMultiDate;
		this.inMultiDate = inMultiDate;
	}

	
	public String getInDate() {
		return inDate;
	}

	public void setInDate(String inDate) {
		inDate = inDate==null?"":inDate;
		this.inDate = inDate;
	}

	public String getInWeek() {
		return inWeek;
	}

	public void setInWeek(String inWeek) {
		inWeek = inWeek==null?"":inWeek;
		this.inWeek = inWeek;
	}

	public String getInMonth() {
		return inMonth;
	}

	public void setInMonth(String inMonth) {
		inMonth = inMonth==null?"":inMonth;
		this.inMonth = inMonth;
	}

	public String getInYear() {
		return inYear;
	}

	public void setInYear(String inYear) {
		inYear = inYear==null?"":inYear;
		this.inYear = inYear;
	}

	public String getChannelId() {
		return channelId;
	}

	/**
	 * Null becomes "" and surrounding blanks are dropped. For example, " 默认 " is stored as "all"
	 * and " A01 " as "A01". getChannelIdLabel reverses the "all" mapping.
	 */
	public void setChannelId(String val) {
		if(val==null){
			val = "";
		}
		if (val.trim().equals("默认"))
			channelId = "all";
		else
			channelId = val.trim();
	}

	

	public String getServiceId() {
		return serviceId;
	}

	/**
	 * Same normalization as setChannelId: null becomes "", the value is trimmed, and "默认" is
	 * stored as "all".
	 */
	public void setServiceId(String val) {
		if(val==null){
			val = "";
		}
		if (val.trim().equals("默认"))
			serviceId = "all";
		else
			serviceId = val.trim();
	}

	public String getTokenTotalQuantity() {
		return tokenTotalQuantity;
	}

	/**
	 * Parsing normalizes valid numbers: " 007 " is stored as "7". Text that fails to parse is
	 * stored raw and untrimmed, including "abc" and "99999999999", which overflows int. A null
	 * value throws NullPointerException from trim, and the catch does not handle it.
	 */
	public void setTokenTotalQuantity(String val) {
		int numStr = 0;
		try {
			numStr = Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			tokenTotalQuantity = val;
			return;
		}
		tokenTotalQuantity = String.valueOf(numStr);

	}


	private final String IMAGE_ALERT = "status_alert.gif";
	private final String IMAGE_BLANK = "status_blank.gif";

	/**
	 * An empty alert string means no alert. Each *AlertImage getter picks IMAGE_BLANK for "" and
	 * IMAGE_ALERT otherwise.
	 */
	private String serviceIdAlert = "";
	private String tokenTotalQuantityAlert = "";
	private String channelTypeAlert = "";
	private boolean serviceIdIsValid = false;
	private boolean tokenTotalQuantityIsValid = false;
	private boolean channelTypeIsValid = false;

	public String getChannelTypeAlert() {
		return channelTypeAlert;
	}

	public void setChannelTypeAlert(String channelTypeAlert) {
		this.channelTypeAlert = channelTypeAlert;
	}
	
	/**
	 * setChannelTypeAlert stores its value untrimmed, unlike the other alert setters. A
	 * whitespace-only channel-type alert therefore still shows the alert image.
	 */
	public String getChannelTypeAlertImage() {
		if (channelTypeAlert.equals(""))
			return IMAGE_BLANK;
		else
			return IMAGE_ALERT;
	}
	
	public boolean getChannelTypeIsValid() {
		return channelTypeIsValid;
	}

	public void SetChannelTypeIsValid(boolean val) {
		channelTypeIsValid = val;
	}

	public String getServiceIdAlert() {
		return serviceIdAlert;
	}

	/**
	 * Because of the trim, a whitespace-only message counts as no alert.
	 */
	public void SetServiceIdAlert(String s) {
		serviceIdAlert = s.trim();
	}

	public String getServiceIdAlertImage() {
		if (serviceIdAlert.equals(""))
			return IMAGE_BLANK;
		else
			return IMAGE_ALERT;
	}

	public String getTokenTotalQuantityAlert() {
		return tokenTotalQuantityAlert;
	}

	public void SetTokenTotalQuantityAlert(String s) {
		tokenTotalQuantityAlert = s.trim();
	}

	public String getTokenTotalQuantityAlertImage() {
		if (tokenTotalQuantityAlert.equals(""))
			return IMAGE_BLANK;
		else
			return IMAGE_ALERT;
	}

	public boolean getServiceIdisValid() {
		return serviceIdIsValid;
	}

	public void SetServiceIdisValid(boolean s) {
		serviceIdIsValid = s;
	}

	public boolean getTokenTotalQuantityIsValid() {
		return tokenTotalQuantityIsValid;
	}

	public void SetTokenTotalQuantityIsValid(boolean s) {
		tokenTotalQuantityIsValid = s;
	}

	/**
	 * The match is case-insensitive, so both "all" and "ALL" display as "默认".
	 */
	public String getServiceIdLabel() {
		if (serviceId == null)
			return "";
		else if ("all".equalsIgnoreCase(serviceId))
			return "默认";
		else
			return serviceId;
	}

	public String getChannelIdLabel() {
		if (channelId == null)
			return "";
		else if ("all".equalsIgnoreCase(channelId))
			return "默认";
		else
			return channelId;
	}

	/**
	 * Copies from this bean into the argument. channelTypeLable is the only field here left
	 * uncopied.
	 */
	@Override
	public void valueCopy(DataBean dataBean){
		// The cast runs before super.valueCopy, so an argument of another type throws
		// ClassCastException before anything is copied.
		TokenAssignDataBean d = (TokenAssignDataBean)dataBean;
		super.valueCopy(dataBean);
		d.controlId = this.controlId;		
		d.channelId = this.channelId;
		d.serviceId = this.serviceId;
		d.tokenTotalQuantity = this.tokenTotalQuantity;
		d.inMultiDate = this.inMultiDate;
		d.inDate = this.inDate;
		d.inMonth = this.inMonth;
		d.inWeek = this.inWeek;
		d.inYear = this.inYear;
	        
		d.serviceIdAlert = this.serviceIdAlert;
		d.tokenTotalQuantityAlert = this.tokenTotalQuantityAlert;
		d.serviceIdIsValid = this.serviceIdIsValid;
		d.tokenTotalQuantityIsValid = this.tokenTotalQuantityIsValid;
		d.channelType = this.channelType;		
		d.channelTypeAlert = this.channelTypeAlert;
		d.channelTypeIsValid = this.channelTypeIsValid;
	}
}
