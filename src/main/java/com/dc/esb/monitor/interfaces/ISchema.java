/*
 * Bean contract that pairs a schema name with its raw byte content.
 */
package com.dc.esb.monitor.interfaces;

/**
 *	Schema 配置
 */
public interface ISchema {

	public String getName();
	public void setName(String name);
	
	public byte[] getContent();
	public void setContent(byte[] content);
	
	
}
