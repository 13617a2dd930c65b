/*
 * Bean contract that holds two byte payloads, one for the in side and one for the out side, each
 * with its own name.
 */
package com.dc.esb.monitor.interfaces;

public interface IInstance {

	public String getInInstanceName();
	public String getOutInstanceName();
	public void setInInstanceName(String in);
	public void setOutInstanceName(String out);
	public void setInInstanceContent(byte[] content);
	public void setOutInstanceContent(byte[] content);
	public byte[] getInInstanceContent();
	public byte[] getOutInstanceContent();
}
