/*
 * Bean contract for a named WSDL that holds an operation name, its raw bytes and an array of
 * IImportedWSDL entries.
 */
package com.dc.esb.monitor.interfaces;

public interface IMainWSDL {
	public void setName(String name);
	public String getName();
	public void setOperation(String operation);
	public String getOperation();
	public void setWSDLContent(byte[] content);
	public byte[] getWSDLContent();
	public void setImportedWSDL(IImportedWSDL[] iwsdl);
	public IImportedWSDL[] getImportedWSDL();
}
