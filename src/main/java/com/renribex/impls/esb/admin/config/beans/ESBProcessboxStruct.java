/*
 * Configuration entry for one process-box queue endpoint, built from strings. Its JNDI context
 * factory, provider URL, connection factory and queue name locate the queue, and it also holds a
 * name, delivery mode, session count and batch-message flag. String fields start as "" and are
 * replaced by whatever the constructors or setters pass. Delivery mode and session count have no
 * setters, so they are fixed once the object is built.
 */
package com.renribex.impls.esb.admin.config.beans;

public class ESBProcessboxStruct
{

    private String jndiContextFactory  = "";

    private String providerURL         = "";

    private String queueConnectionFactory = "";

    private String queueName = "";

    private String name = "";
    
    private String deliverymode = "";

    
    private int sessionCount;
    
    private String isBatchMessage = "";
	
    public ESBProcessboxStruct()
    {

    }

    /**
     * In this signature, deliveryMode and sessionCount come before name, unlike the field order,
     * so callers building entries positionally must follow this signature exactly.
     */
    public ESBProcessboxStruct( String jndiContextFactory, String providerURL,
    		 String queueConnectionFactory, String queueName, String deliveryMode,
    		 String sessionCount, String name)
    {
        this.jndiContextFactory = jndiContextFactory;
        this.providerURL = providerURL;
        this.queueConnectionFactory = queueConnectionFactory;
        this.queueName = queueName;
        this.name = name;
        this.deliverymode =	deliveryMode;
        // A null or empty string leaves the count at 0; otherwise Integer.parseInt must succeed,
        // so "3" gives 3 and "three" throws NumberFormatException.
        if( null != sessionCount && ! sessionCount.equals ( "" ) )
        	this.sessionCount = Integer.parseInt ( sessionCount );
    }
    
    public ESBProcessboxStruct( String jndiContextFactory, String providerURL,
   		 String queueConnectionFactory, String queueName, String deliveryMode,
   		 String sessionCount, String name, String isBatchMessage)
   {
    	// Reuses the seven-argument constructor for parsing and field setup, then sets the batch
    	// flag, which otherwise stays "".
    	this(jndiContextFactory, providerURL, queueConnectionFactory, queueName, deliveryMode,
        	   sessionCount, name);
        this.isBatchMessage = isBatchMessage;
   }

    public String getJNDIContextFactory()
    {
        return this.jndiContextFactory;
    }
    
    public void setJNDIContextFactory( String contextFactory )
    {
        this.jndiContextFactory = contextFactory;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setProviderURL(String providerURL)
    {
        this.providerURL = providerURL;
    }

    public String getProviderURL()
    {
        return this.providerURL;
    }

    public void setQueueConnectionFactory( String queueConnectionFactory )
    {
        this.queueConnectionFactory = queueConnectionFactory;
    }
    
    public String getQueueConnectionFactory()
    {
        return this.queueConnectionFactory;
    }

    public void setQueueName( String queueName )
    {
        this.queueName = queueName;
    }
    
    public String getQueueName()
    {
        return this.queueName; 
    }

    public String getName()
    {
        return this.name;
    }

    public String toString()
    {
    	return "Address  " + providerURL + "  " + queueName;
    }
    
    public String getDeliveryMode()
    {
        return deliverymode;
    }
    
    public int getSessionCount()
    {
        return sessionCount;
    }

	public String getIsBatchMessage() {
		return isBatchMessage;
	}

	public void setIsBatchMessage(String isBatchMessage) {
		this.isBatchMessage = isBatchMessage;
	}
}
