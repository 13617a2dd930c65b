/*
 * Holds one imported WSDL as a name and its raw content bytes, stored and returned by reference
 * through plain accessors with no checks.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.IImportedWSDL;

public class ImportedWSDL implements IImportedWSDL {

	private String name;
	private byte[] wsdlContent;

	public String getName() {
		return name;
	}

	public byte[] getWSDLContent() {
		return wsdlContent;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setWSDLContent(byte[] content) {
		wsdlContent = content;
	}

}
