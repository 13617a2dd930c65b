/*
 * Holds the settings for reaching a JMS queue through JNDI: context factory, provider URL, queue
 * connection factory, queue name and session count, all kept as strings behind plain getters and
 * setters.
 */
package com.dc.esb.monitor.view.routeInMng;

import com.dc.esb.monitor.view.DataObject;

public class Jndi extends DataObject{
	private String id;
	private String JNDIContextFactory;
	private String providerURL;
	private String queueConnFactory;
	private String queueName;
	/**
	 * Kept as text and preset to "1", so an object whose count is never set still reports one
	 * session.
	 */
	private String sessionCount="1";
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getJNDIContextFactory() {
		return JNDIContextFactory;
	}
	public void setJNDIContextFactory(String contextFactory) {
		JNDIContextFactory = contextFactory;
	}
	public String getProviderURL() {
		return providerURL;
	}
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}
	public String getQueueConnFactory() {
		return queueConnFactory;
	}
	public void setQueueConnFactory(String queueConnFactory) {
		this.queueConnFactory = queueConnFactory;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public String getSessionCount() {
		return sessionCount;
	}
	public void setSessionCount(String sessionCount) {
		this.sessionCount = sessionCount;
	}
	
	
	
	
}
