/*
 * Holds a main WSDL: its name, an operation string, its raw content bytes and the array of WSDLs
 * it imports, all stored and returned by reference through plain accessors.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.IImportedWSDL;
import com.dc.esb.monitor.interfaces.IMainWSDL;

public class MainWSDL implements IMainWSDL {

	private IImportedWSDL[] importedWSDL;
	private String name;
	private String operation;
	private byte[] wsdlContent;

	public IImportedWSDL[] getImportedWSDL() {
		return importedWSDL;
	}

	public String getName() {
		return name;
	}

	public String getOperation() {
		return operation;
	}

	public byte[] getWSDLContent() {
		return wsdlContent;
	}

	/**
	 * Replaces the whole imported array, and the caller's array itself is kept rather than a copy
	 * of it.
	 */
	public void setImportedWSDL(IImportedWSDL[] improtedWSDLs) {
		importedWSDL = improtedWSDLs;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setWSDLContent(byte[] content) {
		wsdlContent = content;
	}

}
