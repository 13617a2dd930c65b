/*
 * Holds one protocol configuration and reports whether it passes security validation. Validation
 * fails only when no configuration has been set; any configuration that is set is accepted.
 */
package com.dc.esb.container.protocol.ws.server.security.impl;

import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.security.WebServiceSecurity;

public class DefaultWebServiceSecurity implements WebServiceSecurity {
	private WSProtocolConfig webServiceBinding; 
	public WSProtocolConfig getWebServiceBinding() {
		return this.webServiceBinding;
	}

	public void setWebServiceBinding(WSProtocolConfig cfg) {
		this.webServiceBinding = cfg;
	}
	
	public boolean validateSecurity() {
		// Calling validateSecurity before setWebServiceBinding yields false rather than reaching
		// the private check with null.
		if(this.webServiceBinding == null) {
			return false;
		}
		return validateSecurity(this.webServiceBinding);
	}
	
	
	private boolean validateSecurity(WSProtocolConfig binding) {
		// no checks are performed; every binding is accepted
		return true;
	}
	
}
