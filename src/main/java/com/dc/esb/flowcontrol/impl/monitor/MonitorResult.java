package com.dc.esb.flowcontrol.impl.monitor;

import com.dc.esb.container.serviceperiod.ServicePeriod;

import java.util.HashMap;
import java.util.Map;

/**
 * 令牌监控的一行：维度（渠道）、关键字（服务）、生效周期、空闲/已用/总令牌数及各集群的已用数
 */
public class MonitorResult {

	private String channel;
	private String service;
	private ServicePeriod period;
	private String free;
	private String used;
	private String total;
	private HashMap<String, String> cluster;

	@SuppressWarnings("unchecked")
	public MonitorResult(String channel, String service, ServicePeriod period, String free,
			String used, String total, Map cluster) {
		this.channel = channel;
		this.service = service;
		this.period = period;
		this.free = free;
		this.used = used;
		this.total = total;
		// Copied, so later changes to the caller's map do not show here; a null map throws
		// NullPointerException.
		this.cluster = new HashMap<String, String>(cluster);
	}

	public String getChannel() {
		return channel;
	}

	public String getService() {
		return service;
	}

	public ServicePeriod getPeriod() {
		return period;
	}

	public String getFree() {
		return free;
	}

	public String getUsed() {
		return used;
	}

	public String getTotal() {
		return total;
	}

	/**
	 * The internal map itself, so a caller that changes it changes this result.
	 */
	public HashMap<String, String> getCluster() {
		return cluster;
	}
}
