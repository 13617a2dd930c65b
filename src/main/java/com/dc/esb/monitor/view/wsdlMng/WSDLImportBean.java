package com.dc.esb.monitor.view.wsdlMng;

import com.dc.esb.monitor.view.DataObject;

/**
 * A WSDL file imported for a service (row of the wsdl table): its file name, content and service.
 */
public class WSDLImportBean extends DataObject {
	/**
	 * Raw bytes of the WSDL file; the setter and getter keep the array as passed, with no copy.
	 */
	private byte[] content;
	private String service_id;

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getService_id() {
		return service_id;
	}

	public void setService_id(String service_id) {
		this.service_id = service_id;
	}
}
