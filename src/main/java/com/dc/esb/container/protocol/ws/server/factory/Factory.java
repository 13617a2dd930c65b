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
	 * Returns the shared Jetty singleton only when the server type is exactly "jetty", otherwise
	 * null. Each call rebinds that singleton to the given connector, so the last caller's
	 * connector wins.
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
	
	/**
	 * A null config gets a default instance that is neither bound nor registered. Any reflection
	 * failure is printed and falls through to the default below.
	 */
	public static WebServiceSecurity getWebServiceSecurity(WSProtocolConfig config)
	{	
		WebServiceSecurity security=null;
		if(config==null){
			return new DefaultWebServiceSecurity();
		}
		String scurityName = config.getCommonConfig().getWsSecurity();
		if(scurityName==null)
			security =  new DefaultWebServiceSecurity();
		else
		{
			ClassLoader loader=Thread.currentThread().getContextClassLoader();
			try {
				Class<?> cls=loader.loadClass(scurityName);
				security  = (WebServiceSecurity)cls.newInstance();
				// The named class needs a public setWebServiceBinding(WSProtocolConfig). If this
				// lookup or call fails, the instance created just above is kept without a binding.
				cls.getMethod("setWebServiceBinding",WSProtocolConfig.class).invoke(security, config);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		if(security==null)
				security = new DefaultWebServiceSecurity();
		
		// Default implementations and their subclasses are bound here, even when one was loaded by
		// name.
		if (security instanceof DefaultWebServiceSecurity)
			((DefaultWebServiceSecurity) security).setWebServiceBinding(config);
		// Stores the chosen implementation on the common config, replacing whatever an earlier
		// call stored.
		config.getCommonConfig().setSecurityImpl(security);
		
		return security;
	}
}
