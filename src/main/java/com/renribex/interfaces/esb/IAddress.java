/*
 * Describes a JMS mailbox address: the JNDI context factory, provider URL, connection factory and
 * queue name needed to reach a queue, plus service, delivery and session settings. The string
 * constants name those properties. valueOfString gives the text form that the mailbox controller
 * uses as its stopped-set key. Cloneable is extended only as a marker, since no clone method is
 * declared.
 */
package com.renribex.interfaces.esb;

/**
 * Title: DCFS®
 * Description: Address Wrapper interface.
 */
public interface IAddress extends Cloneable {
	public final static String ADR_JNDI= "JNDIContextFactory";
	public final static String ADR_URL = "ProviderURL";
	public final static String ADR_CONN= "QueueConnectionFactory";
	public final static String ADR_QUEUE="QueueName";
	public final static String SERVICENAME="ServiceName";
	public final static String DELIVERY_MODE="DeliveryMode";
	public final static String SESSIONCOUNT="SessionCount";
	public final static String LOCATIONDEPEND="LocationDepend";
	public final static String BATCH_MESSAGE="isBatchMessage";
	public String getID();
	public String getJNDIContextFactory();
	/**
	 * MailboxScoutImpl caches reachability per this value, so it decides which addresses share one
	 * status.
	 */
	public String getProviderURL();
	public String getQueueConnectionFactory();
	public String getQueueName();
	public String getServiceName();
	public boolean isBatchMessage();
	public String getDeliveryMode();
	public int getSessionCount();
	public String getLoopip();
	public boolean isLocationDepend();
	public void setID(String id);
	public String valueOfString();
	public void setLocationDepend(boolean locationDepend);
	public void setLoopip(String loopip);

}
