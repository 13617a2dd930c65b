/*
 * Serializable holder tying a named router to a client location, a proxy and a default
 * ProxyAddress. It does no checks, so any field may be null: left unset by the no-argument
 * constructor, or passed as null to a setter or to the four-argument constructor.
 */
package com.renribex.impls.esb.admin.config.beans;

public class Router implements java.io.Serializable{
	private static final long serialVersionUID = 1L;
	
	   private String routerName;
	   private ClientLocation location;
	   private Proxy proxy;
	   private ProxyAddress defaultProxyAddress;

	   /**
	    * Leaves all four fields null until the setters run.
	    */
	   public Router() {
	   }
	   
	   public void setDefaultProxyAddress(
			ProxyAddress defaultProxyAddress) {
		this.defaultProxyAddress = defaultProxyAddress;
	}

	   public void setLocation(ClientLocation location) {
			this.location = location;
		}

		public void setProxy(Proxy proxy) {
			this.proxy = proxy;
		}

		public void setRouterName(String routerName) {
			this.routerName = routerName;
		}
	   /**
	    * @return Returns the location.
	    */
	   public ClientLocation getLocation() {
	      return location;
	   }

	   public Router (String routerName, ClientLocation location,
	                  Proxy proxy, ProxyAddress defaultProxyAddress) {
	      this.location = location;
	      this.routerName = routerName;
	      this.defaultProxyAddress = defaultProxyAddress;
	      this.proxy = proxy;
	   }
	   
	   /**
	    * @return Returns the location.
	    */
	   public ClientLocation getClientLocation() {
	      return location;
	   }

	   /**
	    * @return Returns the routerName.
	    */
	   public String getRouterName() {
	      return routerName;
	   }

	   /**
	    * @return Returns the defaultProxyAddress.
	    */
	   public ProxyAddress getDefaultProxyAddress() {
	      return defaultProxyAddress;
	   }

	   /**
	    * @return Returns the proxy.
	    */
	   public Proxy getProxy() {
	      return proxy;
	   }

}
