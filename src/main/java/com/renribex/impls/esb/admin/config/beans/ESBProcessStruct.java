/*
 * Configuration entry for one process service endpoint. Its JNDI context factory, provider URL,
 * connection factory and queue name locate the queue, and it also carries a service name, node id,
 * delivery mode, session count and batch-message flag. String fields default to "", and the
 * constructors overwrite those defaults with their arguments as given. The session count is parsed
 * once from text. Session count, node id and delivery mode have no setters, so they are fixed
 * after construction.
 */
package com.renribex.impls.esb.admin.config.beans;

public class ESBProcessStruct
{

    private String jndiContextFactory  = "";

    private String providerURL         = "";

    private String queueConnectionFactory = "";

    private String queueName = "";
    
    private String serviceName = "";
  
    private String deliverymode = "";

    private String nodeId = "";
    
    /**
     * Remains 0 if the constructor receives a null or empty string; a non-numeric value such as
     * "2x" makes Integer.parseInt throw NumberFormatException from the constructor.
     */
    private int sessionCount;
    
    private String isBatchMessage = "";
	
    public ESBProcessStruct()
    {

    }

    public ESBProcessStruct( String jndiContextFactory, String providerURL,
    		 String queueConnectionFactory, String queueName, String serviceName,
    		   String nodeId, String deliveryMode,String sessionCount )
    {
        this.jndiContextFactory = jndiContextFactory;
        this.providerURL = providerURL;
        this.queueConnectionFactory = queueConnectionFactory;
        this.queueName = queueName;
        this.serviceName = serviceName;
        this.nodeId = nodeId;
        this.deliverymode =	deliveryMode;
        if( null != sessionCount && ! sessionCount.equals ( "" ) )
        	this.sessionCount = Integer.parseInt ( sessionCount );
    }
    
    public ESBProcessStruct( String jndiContextFactory, String providerURL,
   		 String queueConnectionFactory, String queueName, String serviceName,
    	   String nodeId, String deliveryMode,String sessionCount, String isBatchMessage )
   {
    	// Chains to the eight-argument constructor so parsing is shared, then adds the
    	// batch-message string, which the shorter constructor leaves as "".
    	this(jndiContextFactory, providerURL, queueConnectionFactory, queueName, serviceName,
        	   nodeId,  deliveryMode, sessionCount);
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

    public void setServiceName( String name )
    {
        this.serviceName = name;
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

    public String getServiceName()
    {
        return this.serviceName;
    }

    public String getNodeId()
    {
        return this.nodeId;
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
