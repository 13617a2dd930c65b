/*
 * Bean contract that holds a name and the raw WSDL bytes.
 */
package com.dc.esb.monitor.interfaces;

public interface IImportedWSDL {
	public void setName(String name);
	public String getName();
	
	public void setWSDLContent(byte[] content);
	public byte[] getWSDLContent();
}
