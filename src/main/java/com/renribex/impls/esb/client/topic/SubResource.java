/*
 * Holds one JMS topic subscription for a TopicAddress, delivering messages to a given
 * MessageListener. start runs init, which builds a JNDI context and a connection whose client ID
 * is the service name. init then creates a session and either a durable subscriber named after the
 * service or a plain one, and starts delivery; unlike PubResource, every failure here is thrown.
 * state records whether the subscription is up. When the provider reports a connection error,
 * onException sets state false and retries restart every two seconds until a full close and init
 * succeeds.
 */
package com.renribex.impls.esb.client.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 
 * this class define the resource for subscriber
 *
 */
public class SubResource implements ExceptionListener
{
	private static MyLog log = MyLogHelper.getFactory().getLog(SubResource.class);
    
    private static final int DEFAULT_SLEEPTIME = 10000;
    
    private Context context = null;

    private TopicConnection conn = null;
    
    private TopicSession session = null;
    
    private TopicSubscriber sub = null;
    
    private MessageListener listener = null;

    public TopicAddress addr = null;
    
    private volatile int sleepTime = DEFAULT_SLEEPTIME;
    
    /**
     * Read and written through synchronized accessors, but init and start also assign it directly.
     */
    private boolean state = false;

    public synchronized boolean getState(){
        return state;
    }

    public synchronized void setState(boolean state) {
        this.state = state;
    }
    /**
     * Does not connect; start must be called before any message is delivered.
     */
    public SubResource(TopicAddress address)
    {
        this.addr = address;
    }
    public SubResource(TopicAddress address,MessageListener listener)
    {
        this(address);
        this.listener = listener;
    }
    public SubResource(TopicAddress address,MessageListener listener,int sleepTime)
    {
        this(address,listener);
        this.sleepTime = sleepTime;
    }
    /**
     * Closes the subscriber, then the session, then the connection. A field is set to null only
     * when its close succeeds, and a failure is logged without stopping the later steps.
     */
    public void close()
    {
        if (sub != null){
            try{
                sub.close();
                sub = null;
            }catch(JMSException e){
            	if (log.isErrorEnabled())
            	{
                            log.error("Find error when close JMS subscriber", e);
            	}
            }
        }
        if (session != null){
            try{    session.close();
                session = null;
            }catch (JMSException e){
            	if (log.isErrorEnabled())
            	{
                            log.error("Find error when close JMS session ", e);
            	}
            }
        }
        if (conn != null){
            try{    conn.stop();
                conn.close();
                conn = null;
            }catch (JMSException e){
            	if (log.isErrorEnabled())
            	{
                            log.error("Find error when close JMS connection ", e);
            	}
            }
        }
    }
    
    /**
     * Reconnect with url.
     * 
     * @return true if the reconnection succeeded
     */
    public boolean restart()
    {
        // Holds the same lock as start and the state accessors. Any naming or JMS failure returns
        // false and leaves the partly built resources in place. The reconnect is logged at error
        // level even when it succeeds.
        synchronized (this)
        {
            if (log.isErrorEnabled())
            {
                log.error("SubResource  will reconnect with url ["+addr.getProviderURL());
            }
            close();
            try
            {
                init();
            }
            catch (NamingException e)
            {
                return false;
            }
            catch (JMSException e)
            {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Connect with url.
     */
    public void start() throws NamingException, JMSException
    {
        // If init throws, state is left false by the failing step. createTopicConn may already
        // have set it true before a later step failed and reset it.
        synchronized (this)
        {
            if (log.isDebugEnabled())
                log.debug("connect with url ["+addr.getProviderURL());
            init();
            state=true;
        }
    }
    
    
    /**
     * createTopicConn sets state true early in this call. Each later failure sets it back to false
     * and rethrows, so the caller sees the original exception.
     */
    private void init() throws JMSException,NamingException
    {
        ////////Connection.
        this.context = initContext(this.addr);
        this.conn = createTopicConn( this.context,this.addr);
        try
        {
            this.conn.setExceptionListener(this);
        }
        catch(JMSException e2)
        {
            state = false;
            if (log.isErrorEnabled())
            {
                log.error("Can not set exception listener error");
            }
            throw e2;
        }
        try
        {
            this.session = this.conn.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
        }
        catch(JMSException e3)
        {
            state = false;
            if (log.isErrorEnabled())
            {
                log.error("Can not create topic session at URL :" + this.addr.getProviderURL());
            }
            throw e3;
        }
        Topic topic = null;
        String topicName = this.addr.getTopicName();
        try
        {
            topic = (Topic)this.context.lookup(topicName);
        }
        catch(NamingException e1)
        {
            state = false;
            if (log.isErrorEnabled())
            {
                log.error("Can not find topic "+topicName);
                
            }
            throw e1;
        }
        // JMS identifies a durable subscription by client ID plus subscription name; both are the
        // service name here, so messages published while this client is disconnected are kept for
        // it.
        if(this.addr.isDurable())
        {
            //创建订阅者.
            try
            {
                this.sub = this.session.createDurableSubscriber(topic,this.addr.getServiceName());
                this.sub.setMessageListener(this.listener);
                // The connection was already started in createTopicConn; starting a started JMS
                // connection has no further effect.
                this.conn.start();
            }
            catch(JMSException e1)
            {
                state = false;
                if (log.isErrorEnabled())
                {
                    log.error("Can not create durableSubscriber ",e1);
                }
                throw e1;
            }
        }
        else
        {
            // The non-durable path subscribes without a message selector, and its
            // exceptions are not logged here.
            this.sub = this.session.createSubscriber(topic,null,false);
            this.sub.setMessageListener(this.listener);
            conn.start();
        }
    }
    
    /**
     * Builds the same JNDI environment as PubResource, including the JVM-wide user.name override
     * for the named factory. A missing ESBConfig entry there makes setProperty throw
     * NullPointerException.
     */
    private Context initContext(TopicAddress addr) throws NamingException
    {
        String contextFactory = addr.getJNDIContextFactory();
        Properties pro = new Properties();
        pro.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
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
        Context ctx = new InitialContext(pro);
        if (log.isInfoEnabled())
        {
            log.info("Init Context successful:" + ctx);
        }
        if (ctx != null)
        {
            return ctx;
        }
        return null;
    }

    private TopicConnection createTopicConn(Context context,TopicAddress addr)
    	throws NamingException, JMSException{
        TopicConnectionFactory factory = 
        	(TopicConnectionFactory)context.lookup(addr.getTopicConnectionFactory());
            TopicConnection conn  = factory.createTopicConnection();
            // A failure to set the client ID is only logged; the connection is still started and
            // returned.
            try{    conn.setClientID(addr.getServiceName());
            
            }catch(JMSException e3){
            	if (log.isErrorEnabled())
            	{
                	log.error("Can not setClientID, because "+e3);
            	}
            }
            
            conn.start();
            // state becomes true here, before any session or subscriber exists.
            setState(true);
            return conn;
    }
    
    /**
     * implement the onException method of ExceptionListener interface
     */
    public void onException(JMSException ex)
    {
        if (log.isErrorEnabled())
        {
            log.error("SubResouce Connection of  ["+addr.getProviderURL()+"] error,it is recoering now...");
        }
        setState(false);
        while (true) {
            // On success, state is set true again; createTopicConn has normally set it already
            // during the restart.
            if (restart()) {
                setState(true);
                return;
            }
            try {
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
