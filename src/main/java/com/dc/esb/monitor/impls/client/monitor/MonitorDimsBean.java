/*
 * Holds the five dimension strings of a monitor target, which ElementOperationUtils fills from
 * JSON and writes back as element attributes; toString joins them into one underscore-separated
 * key.
 */
package com.dc.esb.monitor.impls.client.monitor;

/**
 * 功能：监控维度的实体类。是对应树形结构中的维度信息。
 */
public class MonitorDimsBean {

	/** 成员：渠道名称 */
	private String channel;
	
	/** 成员：渠道发起系统名称 */
	private String channelSys;
	
	/** 成员：服务名称 */
	private String service;
	
	/** 成员：服务发起系统名称 */
	private String serviceSys;
	
	/** 成员：FalielOver 或 回退圈名称 */
	private String loop;

	/** 功能：get和set方法 */
	public String getLoop() {
		return loop;
	}

	public void setLoop(String loop) {
		this.loop = loop;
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

	/**
	 * 功能：形成监控对象的格式<br>
	 * 格式：ChannelName_ChannelSysName_ServiceName_ServiceSysName_Loop<br>
	 * 空值以 # 表示。<br>
	 */
	@Override
	public String toString() {
		// Null and empty values are treated alike, and both become #; for example, channel A,
		// channelSys empty, service S and the rest null give A_#_S_#_#. An underscore inside a
		// value is not escaped, so the key cannot always be split back into its five parts.
		String channelStr = (channel == null || channel.equals("")) ? "#" : channel;
		String channelSysStr = (channelSys == null || channelSys.equals("")) ? "#" : channelSys;
		String serviceStr = (service == null || service.equals("")) ? "#" : service;
		String serviceSysStr = (serviceSys == null || serviceSys.equals("")) ? "#" : serviceSys;
		String loopStr = (loop == null || loop.equals("")) ? "#" : loop;
		return channelStr + "_" + channelSysStr + "_" + serviceStr + "_" + serviceSysStr + "_" + loopStr ; 
	}
	
}
