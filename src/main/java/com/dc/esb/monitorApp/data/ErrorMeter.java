package com.dc.esb.monitorApp.data;

import com.google.gson.Gson;

/**
 * One error or meter event of a flow, written as a single JSON object by toJsonString.
 */
public class ErrorMeter {

	/**
	 * The no-argument constructor leaves time at 0 and every string null, including type.
	 */
	public ErrorMeter() {
	}

	public ErrorMeter(String loopName, String uniqueFlowNo, String channelSys, String serviceSys,
			String service, String errorCode, String errorMsg) {
		this.loopName = loopName;
		this.uniqueFlowNo = uniqueFlowNo;
		this.channelSys = channelSys;
		this.serviceSys = serviceSys;
		this.service = service;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		// The event time is taken at construction, not when the event is serialized.
		this.time = System.currentTimeMillis();
		// The constructor always sets type to error and leaves the meter fields null.
		this.type = "error";
	}

	/**
	 * flag, name, channel and the meter fields are set only through their setters.
	 */
	private boolean flag;
	private String name;
	private String loopName;
	private String uniqueFlowNo;
	private String channel;
	private String channelSys;
	private String service;
	private String serviceSys;
	private long time;
	private String type;
	private String meter;
	private String meterValue;
	private String meterRealValue;
	private String errorCode;
	private String errorMsg;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLoopName() {
		return loopName;
	}

	public void setLoopName(String loopName) {
		this.loopName = loopName;
	}

	public String getUniqueFlowNo() {
		return uniqueFlowNo;
	}

	public void setUniqueFlowNo(String uniqueFlowNo) {
		this.uniqueFlowNo = uniqueFlowNo;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannelSys() {
		return channelSys;
	}

	public void setChannelSys(String channelSys) {
		this.channelSys = channelSys;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getServiceSys() {
		return serviceSys;
	}

	public void setServiceSys(String serviceSys) {
		this.serviceSys = serviceSys;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMeter() {
		return meter;
	}

	public void setMeter(String meter) {
		this.meter = meter;
	}

	public String getMeterValue() {
		return meterValue;
	}

	public void setMeterValue(String meterValue) {
		this.meterValue = meterValue;
	}

	public String getMeterRealValue() {
		return meterRealValue;
	}

	public void setMeterRealValue(String meterRealValue) {
		this.meterRealValue = meterRealValue;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	/**
	 * Gson leaves out null fields by default, so unset fields are absent from the JSON rather than
	 * written as null.
	 */
	public String toJsonString() {
		return new Gson().toJson(this);
	}
}
