/*
 * Adds four stream slots on top of the server config: the message server configuration and its
 * schema, and the error configuration and its schema. A loader fills each slot through its setter,
 * and the server reads it back through the matching getter.
 */
package com.dc.esb.dualasyn.interfaces.config;

import java.io.InputStream;

/**
 * load param from special configuration file
 * such as : messageserver.xml
 *
 */
public interface InnerMessageServerConfig extends InnerServerConfig {

	
	public void setSchemaFileStream(InputStream inputStream);
	
	public InputStream getSchemaFileAsStream();
	
	public void setServerConfigStream(InputStream stream);
	
	public InputStream getServerConfigAsStream();
	
	public void setErrorConfig(InputStream stream);
	
	public InputStream getErrorConfigAsStream();
	
	public void setErrorConfigScheam(InputStream stream);
	
	public InputStream getErrorConfigSchemaAsStream();
	
}
