/*
 * Holds the channel and service names taken from a parser metadata file name, so the parser can be
 * loaded once its jar has been generated.
 */
package com.dc.esb.container.launcher.precompiler;

/**
 * ParserBean用于解析的时候存放parser的相关属性的池.
 * 为解决ParserFactory加载parser的jar包所编译的class到classloader中，
 * 启动的时候需一次性加载到classloader中.
 */
public class ParserBean {
	private String channelName;
	private String serviceName;
	
	public ParserBean(String channelName , String serviceName) {
		this.channelName = channelName;
		this.serviceName = serviceName;
	}
	
	public String getChannelName() {
		return this.channelName;
	}
	
	public String getServiceName() {
		return this.serviceName;
	}
}
