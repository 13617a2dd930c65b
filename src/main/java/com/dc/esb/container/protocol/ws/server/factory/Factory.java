/*
 * Supplies the web service server pieces: the shared service center, a Jetty host bound to a
 * connector, and the security implementation for a protocol config. `getServletHost` hands out the
 * shared `JettyServer` only when the config names the "jetty" server type. `getWebServiceSecurity`
 * picks a class named in the common config, or the default one. It loads that class through the
 * thread context class loader, passes it the config by reflection, and stores the chosen instance
 * back into the same common config.
 */
package com.dc.esb.container.protocol.ws.server.factory;

import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.container.protocol.ws.server.WebServiceCenter;
import com.dc.esb.container.protocol.ws.server.http.JettyServer;
import com.dc.esb.container.protocol.ws.server.security.WebServiceSecurity;
import com.dc.esb.container.protocol.ws.server.security.impl.DefaultWebServiceSecurity;

import java.lang.reflect.InvocationTargetException;

public class Factory {
	
	public static WebServiceCenter getWebServiceCenter()
	{
		return WebServiceCenter.getInstance();
	}
	
	/**
	 * Returns null for a null config or any other server type. Each call rebinds the single
	 * `JettyServer` instance to the given connector, replacing the one set before.
	 */
	public static JettyServer getServletHost(WSServerConnector connector)
 	{
		WSProtocolConfig config = (WSProtocolConfig)connector.getConfig();
		if(config!=null &&"jetty".equals(config.getCommonConfig().getServerType()))
		{
			JettyServer js = JettyServer.getInstance();
			js.setConnector(connector);
			return js;
		}
		
		return null;
 	}
	
	public static WebServiceSecurity getWebServiceSecurity(WSProtocolConfig config)
	{	
		WebServiceSecurity security=null;
		// Returns early because every later step dereferences the config. This default gets no
		// binding and is not stored anywhere.
		if(config==null){
			return new DefaultWebServiceSecurity();
		}
		String scurityName = config.getCommonConfig().getWsSecurity();
		if(scurityName==null || scurityName.trim().length()==0)
			security =  new DefaultWebServiceSecurity();
		else
		{
			// The named class needs a public no-argument constructor and a public
			// `setWebServiceBinding(WSProtocolConfig)` method. Any of the listed reflective
			// failures becomes an `IllegalStateException` naming the class.
			ClassLoader loader=Thread.currentThread().getContextClassLoader();
			try {
				Class<?> cls=loader.loadClass(scurityName);
				security  = (WebServiceSecurity)cls.newInstance();
				cls.getMethod("setWebServiceBinding",WSProtocolConfig.class).invoke(security, config);
				
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			} catch (InstantiationException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			} catch (SecurityException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("Cannot load web service security class " + scurityName, e);
			}
		}
		
		if(security==null)
				security = new DefaultWebServiceSecurity();
		
		if (security instanceof DefaultWebServiceSecurity)
			((DefaultWebServiceSecurity) security).setWebServiceBinding(config);
		config.getCommonConfig().setSecurityImpl(security);
		
		return security;
	}
}
