/*
 * Contract for security checks on a web service binding: a configuration is set, read back, and
 * validated to a yes or no answer.
 */
package com.dc.esb.container.protocol.ws.server.security;

import com.dc.esb.container.protocol.ws.WSProtocolConfig;

public interface WebServiceSecurity {
	public WSProtocolConfig getWebServiceBinding();
	public void setWebServiceBinding(WSProtocolConfig cfg);
	public boolean validateSecurity(); 
}
