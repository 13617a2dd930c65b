/*
 * Configuration entry for one client queue endpoint, built from strings. Every string field starts
 * as "", so an entry made with the no-argument constructor returns "" rather than null for them.
 * The constructors overwrite those defaults with whatever is passed, including null. The session
 * count arrives as text and is parsed once at construction. The batch-message flag is set only by
 * the nine-argument constructor or setBatchMessage.
 */
package com.renribex.impls.esb.admin.config.beans;

public class ClientStruct
{

    private String jndiContextFactory  = "";

    private String providerURL         = "";

    private String queueConnectionFactory = "";

    private String queueName = "";
    
    private String serviceName = "";
  
    private String deliverymode = "";

    /**
     * Stays 0 when the constructor receives a null or empty session count string.
     */
    private int sessionCount;
    
    private String locationdepend = "";
    
	 private String isBatchMessage = "";
	
	 
    public ClientStruct()
    {

    }

    public ClientStruct( String jndiContextFactory, String providerURL,
    		 String queueConnectionFactory, String queueName, 
    		 String serviceName,String deliveryMode,String sessionCount,String locationdepend)
    {
        this.jndiContextFactory = jndiContextFactory;
        this.providerURL = providerURL;
        this.queueConnectionFactory = queueConnectionFactory;
        this.queueName = queueName;
        this.serviceName = serviceName;
        this.deliverymode =	deliveryMode;
        this.locationdepend = locationdepend;
        // Integer.parseInt accepts only an optionally signed decimal: "5" gives 5, while "5 " or
        // "five" throw NumberFormatException out of the constructor.
        if( null != sessionCount && ! sessionCount.equals ( "" ) )
        	this.sessionCount = Integer.parseInt ( sessionCount );     
		
    }
    
    public ClientStruct( String ContextFactory, String providerURL,
   		 String queueConnectionFactory, String queueName, 
   		 String serviceName,String deliveryMode,String sessionCount,String locationdepend, String batchmessage)
   {
    	// Chaining keeps the session-count parsing in one place; isBatchMessage is set only after
    	// the shorter constructor returns.
    	this( ContextFactory, providerURL, queueConnectionFactory, queueName, 
       		 serviceName, deliveryMode, sessionCount, locationdepend);
        this.isBatchMessage = batchmessage;
   		
   }

    public String getJNDIContextFactory()
    {
        return this.jndiContextFactory;
    }
    
    public void setJNDIContextFactory( String contextFactory )
    {
        this.jndiContextFactory = contextFactory;
    }

    public String getProviderURL()
    {
        return this.providerURL;
    }

    public String getQueueConnectionFactory()
    {
        return this.queueConnectionFactory;
    }

    public String getQueueName()
    {
        return this.queueName; 
    }

    public String getLocationDepend()
    {
        return this.locationdepend; 
    }
    public String toString()
    {
    	// Shows only the provider URL and queue name, the two parts that locate the queue.
    	return "Address  " + providerURL + "  " + queueName;
    }
    
    public String getServiceName()
    {
    	return serviceName;
    }
    
    public String getDeliveryMode()
    {
    	return deliverymode;
    }
    
    public int getSessionCount()
    {
    	return sessionCount;
    }

    public String getBatchMessage ()
    {
    	return isBatchMessage;
    }
    public void setBatchMessage( String batchmessage)
    {
    	isBatchMessage = batchmessage;
    }
}
