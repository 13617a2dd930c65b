/*
 * Holds the settings needed to reach one topic: JNDI context factory, provider URL, connection
 * factory name, topic name, service name, delivery mode and durability. They come either from a
 * Properties object under fixed keys or from the constructor arguments, and there are no setters.
 */
package com.renribex.impls.esb.client.topic;

import java.util.Properties;

/**
 * Holder for WMQ real physical info.
 *
 */
public class TopicAddress
{
	/**
	 * These are the property keys read by the Properties constructor; for example, an entry
	 * TopicName=X sets the topic name to X.
	 */
	private static final String JNDICONTEXTFACTORY = "JNDIContextFactory";
    private static final String PROVIDERURL = "ProviderURL";
    private static final String TOPICCONNECTIONFACTORY = "TopicConnectionFactory";
    private static final String TOPICNAME = "TopicName";
    private static final String DELIVERYMODE = "DeliveryMode";
    private static final String SERVICENAME = "ServiceName";
    private static final String IS_DURABLE = "IsDurable";
    
    private String jndiContextFactory;
    private String providerURL;
    private String topicConnectionFactory;
    private String topicName;
    private String serviceName;
    private String deliverymode;
    private int sessionCount;
    
    /**
     * Defaults to true; only a non-empty IsDurable value can change it.
     */
    private boolean isDurable = true;
    
    /**
     * True only when the deprecated no-argument constructor was used, which leaves every setting
     * null.
     */
    private boolean isBreak = false;

    @Deprecated
    public TopicAddress(){
        isBreak = true;
    }
    
    public boolean isBreak() {
        return isBreak;
    }

    
	public TopicAddress(Properties pro)
	{
		// A missing key becomes a null field, except IsDurable, which then keeps its default of
		// true.
		this(pro.getProperty(SERVICENAME),
                pro.getProperty(JNDICONTEXTFACTORY),
				pro.getProperty(PROVIDERURL),
				pro.getProperty(TOPICCONNECTIONFACTORY),
				pro.getProperty(TOPICNAME),
				pro.getProperty(DELIVERYMODE),
				pro.getProperty(IS_DURABLE));
	}
	public TopicAddress(String serviceName,
						    String jndiContextFactory,
							String providerURL, 
							String topicConnectionFactory,
							String topicName,
							String deliveryMode,
							String isDurable)
	{
        this.serviceName = serviceName;
		this.jndiContextFactory = jndiContextFactory;
		this.providerURL = providerURL;
		this.topicConnectionFactory = topicConnectionFactory;
		this.topicName = topicName;
		this.deliverymode = deliveryMode;
        // Boolean.valueOf is true only for "true" ignoring case, so "TRUE" gives true while "yes"
        // or "1" gives false. A null or empty value keeps true.
        if(isDurable != null && isDurable.length()>0)
        {
            this.isDurable = Boolean.valueOf(isDurable).booleanValue();
            
        }
	}
	
    public String getDeliveryMode()
    {
        return deliverymode;
    }
    
    public String getJNDIContextFactory()
    {
        return jndiContextFactory;
    }

    public String getProviderURL()
    {
        return providerURL;
    }

    public String getTopicConnectionFactory()
    {
        return topicConnectionFactory;
    }

    public String getTopicName()
    {
        return topicName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public boolean isDurable()
    {
        return isDurable;
    }

    public int getSessionCount()
    {
        return sessionCount;
    }

}
