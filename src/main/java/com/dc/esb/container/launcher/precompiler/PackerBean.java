/*
 * Holds the service and system names taken from a packer metadata file name, so the packer can be
 * loaded once its jar has been generated.
 */
package com.dc.esb.container.launcher.precompiler;

/**
 * PackerBean用于解析的时候存放packer的相关属性的池.
 * 为解决ParserFactory加载packer的jar包所编译的class到classloader中，
 * 启动的时候需一次性加载到classloader中.
 */
public class PackerBean {
	private String serviceName;
	private String systemName;
	
	public PackerBean(String serviceName , String systemName) {
		this.serviceName = serviceName;
		this.systemName = systemName;
	}
	
	public String getServiceName() {
		return this.serviceName;
	}
	
	public String getSystemName() {
		return this.systemName;
	}
}
