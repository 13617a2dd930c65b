package com.dc.esb.container.parametermonitor;

import java.util.Map;

/**
 * The state of one thread or thread pool that JVMThreadScan found: its name, its type
 * (ParameterMonitorConstants.TYPE_THREAD or TYPE_THREAD_POOL) and its figures by name.
 */
public class ThreadBean {

	private String name;

	private int type;

	private Map<String, String> infos;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Map<String, String> getInfos() {
		return infos;
	}

	public void setInfos(Map<String, String> infos) {
		this.infos = infos;
	}
}
