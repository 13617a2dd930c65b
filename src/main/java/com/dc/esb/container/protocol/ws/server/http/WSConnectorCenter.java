/*
 * Static registry from URL path to server connector, used by the servlet when it has no connector
 * of its own. Register and remove ignore null or empty URLs, and lookup returns null for a null
 * URL. The backing `HashMap` has no synchronization.
 */
package com.dc.esb.container.protocol.ws.server.http;

import com.dc.esb.container.core.protocol.IServerConnector;

import java.util.HashMap;
import java.util.Map;

public class WSConnectorCenter 
{
	private static Map<String,IServerConnector> center = new HashMap<String, IServerConnector>();
	
	public static IServerConnector getConnector(String url)
	{
		if(url==null) return null;
		
		return center.get(url);
	}
	
	public static void registerConnector(String url,IServerConnector connector)
	{
		if(url==null || url.length()==0) return ;
		
		center.put(url, connector);
		return ;
	}
	
	public static void removeConnector(String url)
	{
		if(url == null || url.length()==0) return ;
		center.remove(url);
	}

}
