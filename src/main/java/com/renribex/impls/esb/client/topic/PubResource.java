/*
 * Publishes byte messages to one JMS topic described by a TopicAddress. The constructor runs init,
 * which builds a JNDI context, a started connection, a session and a publisher. Lookup failures
 * for the context and connection are thrown, while later failures are only logged and recorded in
 * connError. publish refuses to send while connError is set; onException sets it when the provider
 * reports a connection problem, and reset closes everything, waits two seconds and runs init
 * again. For the one context factory class named in init, an extra subscriber session is also
 * opened on the same topic.
 */
package com.renribex.impls.esb.client.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PubResource implements ExceptionListener
{
	private static MyLog log = MyLogHelper.getFactory().getLog(PubResource.class);
	
	private static final int DEFAULT_SLEEPTIME = 10000;
	
	private Context context = null;

    private TopicConnection conn = null;
    
    private TopicSession session = null;
    
    private TopicPublisher publisher = null;
    
    /**
     * Read by init, publish and onException for the provider URL, topic name, factory names and
     * delivery mode.
     */
    public TopicAddress addr = null;
    
    private Map listaddr = new HashMap();
    
    /**
     * Once true, every publish throws until setConnError(false) is called; neither reset nor init
     * clears it.
     */
    private volatile boolean connError = false;
    
	private volatile int sleepTime = DEFAULT_SLEEPTIME;
	
	/**
	 * Naming or JMS errors from building the context or connection escape this constructor; errors
	 * from later steps of init only set connError.
	 */
	public PubResource(TopicAddress addr) throws NamingException,
	JMSException
	{
		this.addr = addr;
		init();
	}
	
	/**
	 * sleepTime is assigned after init has already run through the other constructor.
	 */
	public PubResource(TopicAddress addr, int sleepTime)
					throws NamingException, JMSException
	{
		this(addr);
		this.sleepTime = sleepTime;
	}
	
	/**
	 * Returns false only if init throws. A true result does not mean the publisher exists, since
	 * init can finish with connError set and publisher null.
	 */
	public boolean reset() {
	    close();
	    try {
            Thread.sleep(2000);
        }
        catch (InterruptedException e1) {
            e1.printStackTrace();
        }
	    try {
            init();
            return true;
	    }
        catch (Exception e) {
            return false;
        }
	}
	/**
	 * Publish bytes to topic.
	 * 
	 * @param msg
	 *            msg will be sent
	 * @param pro
	 *            properties array
	 * @throws Exception
	 */
	public void publish(byte[] msg, Properties pro) throws Exception
	{
		// Fails fast instead of touching a session or publisher that may be broken or missing.
		if (getConnError())
		{
			throw new Exception(" publish Connection is exception."
							+ "Try auto recovering now...");
		}
		
		BytesMessage message = session.createBytesMessage();
		
		message.writeBytes(msg);
		// MXSD_TOPIC_NAME is written into the caller's own Properties object, so it is still there
		// after the call. For example, {a=1} becomes the message properties a=1 and
		// MXSD_TOPIC_NAME=<topic name>.
		pro.put("MXSD_TOPIC_NAME", addr.getTopicName());
		
		Enumeration em = pro.keys();
		while (em.hasMoreElements())
		{
			String key = (String) em.nextElement();
			// Properties.getProperty returns null for any entry whose value is not a String, so
			// such entries are copied as null string properties.
			String value = pro.getProperty(key);
			message.setStringProperty(key, value);
		}
		
		publisher.publish(message);
		if (log.isDebugEnabled())
		{
			log.debug("Send message finished..." + message);
		}
	}
	
	/**
	 * Closes the publisher, then the session, then the connection. A field is set to null only
	 * when its close succeeds, and a failure is logged without stopping the later steps.
	 */
	public void close()
	{
		if (publisher != null)
		{
			try{
				publisher.close();
				publisher = null;
			}catch (JMSException e){
	                        if (log.isErrorEnabled())
	                        {
				log.error(" Find error when close JMS publisher ",e);
	                        }
			}
	    }
	    if (session != null)
	    {
	    	try{
	    		session.close();
	    		session = null;
	    	}catch (JMSException e){
			if (log.isErrorEnabled())
			{
	            log.error("Find error when close JMS session ",e);
			}
		}
	    }
	    if (conn != null)
	    {
	    	try{
				conn.stop();
	    	    conn.close();
	    	    conn = null;
	    	}catch (JMSException e){
				if (log.isErrorEnabled())
				{
	                log.error("Find error when close JMS connection ",e);
				}
			}
	    }
	}
	
	/**
	 * Only initContext and createTopicConn can throw from here. Each later step logs, sets
	 * connError and continues, except that a missing topic returns before a publisher is created.
	 */
	private void init() throws NamingException, JMSException
    {
        ////////Connection.
        context = initContext(addr);
        conn = createTopicConn( context,addr);
        try
        {
            // createTopicConn has already registered this listener; the call is repeated here, and
            // a failure only marks the connection as broken.
            conn.setExceptionListener(this);
        }
        catch(JMSException e2)
        {
            setConnError(true);
            if (log.isErrorEnabled())
            {
                log.error("Can not set exception listener error");
            }
        }
        try
        {
            session = conn.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
        }
        catch(JMSException e)
        {
        	setConnError(true);
            if (log.isErrorEnabled())
            {
                log.error("Can not create topic session at URL :"+addr.getProviderURL());
            }
        }
             
        Topic topic = null;
        String topicName = addr.getTopicName();
        try
        {
            topic = (Topic)context.lookup(topicName);
        }
        catch(NamingException e1)
        {
        	setConnError(true);
            if (log.isErrorEnabled())
            {
                log.error("Can not find topic "+topicName);
            }
        }
        if(topic == null)
        {
        	return;
        }
        // The check compares the factory name exactly, and only that factory gets the monitor
        // subscriber.
        if(addr.getJNDIContextFactory().equals("com.ibm.mq.jms.context.WMQInitialContextFactory"))
        {
        	try{
        		createMonitorSession(conn,topic);
        	}catch(JMSException e2)
            {
            	setConnError(true);
                if (log.isErrorEnabled())
                {
                    log.error("Create monitor seession failed...");
                }
            }
        }
        //创建发布者.
        try
        {
            publisher = session.createPublisher(topic);
            // The delivery mode is matched ignoring case: "persistent" selects PERSISTENT and
            // "NON_PERSISTENT" selects NON_PERSISTENT. Any other value, or none, keeps the
            // publisher's default.
            String deliveryMode = addr.getDeliveryMode();
            if (null != deliveryMode && !deliveryMode.equals(""))
            {
                if (log.isDebugEnabled())
                    log.debug("DeliveryMode has been set to " + deliveryMode);
                if (deliveryMode.equalsIgnoreCase("NON_PERSISTENT"))
                    publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                if (deliveryMode.equalsIgnoreCase("PERSISTENT"))
                    publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
            }
        }
        catch (JMSException e1)
        {
        	setConnError(true);
            if (log.isErrorEnabled())
            {
                log.error("Create publisher failed because "+e1);
            }
        }
    }
	
	 /**
	  * Opens a second session on the same connection with a subscriber whose listener discards
	  * every message. For a creation time t in milliseconds the selector is CurrentTime='t'.
	  * Neither the session nor the subscriber is kept in a field.
	  */
	 private void createMonitorSession(TopicConnection connection,Topic topic) throws JMSException
	    {
	        TopicSession monitor = (TopicSession)connection.createSession(
	            false,Session.AUTO_ACKNOWLEDGE);

	        String selector = "CurrentTime='" + System.currentTimeMillis()+"'";
	        TopicSubscriber sub = monitor.createSubscriber(topic, selector, false);
	        sub.setMessageListener(new MessageListener(){

	                public void onMessage(Message msg)
	                {
	                    //do nothing
	                    return;
	                }
	            });
	    }
	    

    /**
     * Builds the JNDI environment from the address's factory and provider URL. For the named
     * factory it also copies the authentication and principal settings from ESBConfig, and sets
     * the JVM-wide user.name system property to that principal. Properties rejects null values, so
     * a missing ESBConfig entry there makes setProperty throw NullPointerException.
     */
    private Context initContext(TopicAddress addr) throws NamingException
    {
        TopicAddress addrtemp = addr;
        String contextFactory = addr.getJNDIContextFactory();
        Properties pro = new Properties();
        pro.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
        //for topic host
        pro.put(Context.PROVIDER_URL,addr.getProviderURL());
        if(contextFactory.equals("com.ibm.mq.jms.context.WMQInitialContextFactory"))
        {
            pro.setProperty("java.naming.security.authentication",
                ESBConfig.getConfig().getProperty("java.naming.security.authentication"));
            pro.setProperty("java.naming.security.principal",
                ESBConfig.getConfig().getProperty("java.naming.security.principal"));
            System.getProperties().setProperty("user.name",
                ESBConfig.getConfig().getProperty("java.naming.security.principal"));
        }

        Context ctx = null;

        ctx = new InitialContext(pro);
        if (ctx != null)
        {
            log.debug("Init Context Success !");
        }
        return ctx;
    }

    /**
     * Looks up the connection factory by the name stored in the address, then creates the
     * connection, registers this object for connection errors and starts it. The connection is
     * started before init creates the session.
     */
    private TopicConnection createTopicConn(Context context,TopicAddress addr)
    	throws NamingException, JMSException
    {
        TopicConnectionFactory factory = 
        	(TopicConnectionFactory)context.lookup(addr.getTopicConnectionFactory());
            TopicConnection conn  = factory.createTopicConnection();
       
            
            conn.setExceptionListener(this);
            conn.start();
            return conn;
    }
    
    /**
     * implement the onException method of ExceptionListener interface
     */
    public void onException(JMSException ex)
    {
        if (log.isErrorEnabled())
        {
            log.error("PubResource   Connection of ["+addr.getProviderURL()+"] is error,it is recovering...");
        }
        this.connError = true;
    }

    public synchronized void setConnError(boolean b)
    {
        connError = b;
    }

    public synchronized boolean getConnError()
    {
        return connError;
    }
}
