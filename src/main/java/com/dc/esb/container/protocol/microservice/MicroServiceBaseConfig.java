package com.dc.esb.container.protocol.microservice;

import com.dc.esb.container.hostmapping.HostMappingManager;

public class MicroServiceBaseConfig  {
	private String host="127.0.0.1";
	private int port;
	private String connectMode="long";//short,long
	private int action = MicroServiceConstants.DEFAULT_ACTION_TOBYTES;
	private int connectCount = 0;
	private String multiPorts = "";
	private String systemName="";
	
	public String getHost() {
		// Each call maps and then overwrites host, so toString shows whatever the last call
		// produced.
		host = HostMappingManager.getInstance().mapping(host);
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		// Keeps multiPorts equal to the single port, so getMultiPort returns, for example, "8080"
		// after setPort(8080).
		this.multiPorts = port+"";
		this.port = port;
	}
	/**
	 * Null or blank input changes nothing. "8080" goes through setPort, while "8080,8081" is kept
	 * only in multiPorts and leaves port unchanged.
	 */
	public void setMultiPort(String ports){
		if(ports==null || "".equals(ports.trim())){
			return;
		}
		if(!ports.contains(",")){
			this.setPort(Integer.parseInt(ports));
		}else{
			this.multiPorts = ports;
		}
	}
	public String getMultiPort() {
		// When no port text was set, the numeric port is returned as text, for example "0" for a
		// fresh config.
		if(multiPorts.equals(""))
			return port+"";
		return multiPorts;
	}
	/**
	 * 连接模式 long short
	 * @return
	 */
	public String getConnectMode() {
		return connectMode;
	}
	
	public void setConnectMode(String connectMode) {
		this.connectMode = connectMode;
	}
	
	
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	
	@Override
	public String toString(){
		return "[host:"+host+",port:"+port+",systemName:"+systemName+",connectMode:"+connectMode+"]";
	}
	public String getSystemName() {
		return systemName;
	}
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	public int getConnectCount() {
		return connectCount;
	}
	public void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}
	
	
	
	
}
