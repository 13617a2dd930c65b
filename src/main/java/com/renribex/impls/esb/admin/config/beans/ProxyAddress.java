package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

/**
 * Serializable bean pairing an IPAddress with its owning Proxy; the no-arg constructor leaves
 * every field null and sessionCount 0, so callers must fill it through the setters.
 */
public class ProxyAddress implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	   private String id;
	   private IPAddress address;
	   private Proxy proxy;
	   private String deliveryMode;
	   private int sessionCount;
	   
	   /**
	    * Stores the arguments as given, with no null or range check, so a negative or zero
	    * sessionCount is kept as is.
	    */
	   public ProxyAddress (String id, IPAddress address,
	                        Proxy proxy,String deliveryMode,int sessionCount) {

	      this.id = id;
	      this.address = address;
	      this.proxy = proxy;
	      this.deliveryMode = deliveryMode;
	      this.sessionCount = sessionCount;
	   }
	   
	   public ProxyAddress(){
		   
	   }
	   /**
	    * @param address The address to set.
	    */
	   public void setAddress(IPAddress address) {
	      this.address = address;
	   }

	   /**
	    * @param deliveryMode The deliveryMode to set.
	    */
	   public void setDeliveryMode(String deliveryMode) {
	      this.deliveryMode = deliveryMode;
	   }
	   /**
	    * @param id The id to set.
	    */
	   public void setId(String id) {
	      this.id = id;
	   }
	   /**
	    * @param proxy The proxy to set.
	    */
	   public void setProxy(Proxy proxy) {
	      this.proxy = proxy;
	   }
	   
	   /**
	    * @param sessionCount The sessionCount to set.
	    */
	   public void setSessionCount(int sessionCount) {
	      this.sessionCount = sessionCount;
	   }
	   
	   /**
	    * @return Returns the address.
	    */
	   public IPAddress getAddress() {
	      return address;
	   }
	   /**
	    * @return Returns the proxy.
	    */
	   public Proxy getProxy() {
	      return proxy;
	   }

	   /**
	    * @return Returns the id.
	    */
	   public String getId() {
	      return id;
	   }

	   /**
	    * @return Returns the deliveryMode.
	    */
	   public String getDeliveryMode() {
	      return deliveryMode;
	   }
	 

	 public int getSessionCount() {
	      return sessionCount;
	   }
	   
	   
	}
