/*
 * Plain holder for a queue's name, connection factory, location, session count and JNDI name, all
 * kept as strings and set either through the five-argument constructor or the setters.
 */
package com.dc.esb.monitor.view.serviceMng;

public class Queue {
	private String name;
	
	private String connFactory;
	
	private String location;
	
	/**
	 * Held as text, so any numeric use needs parsing by the caller.
	 */
	private String sessionCount;
	
	private String jndi;
	
	public Queue(){
		
	}
	
	/**
	 * Arguments are stored as given, with no checks or trimming.
	 */
	public Queue(String name, String connFactory, String location, String sessionCount, String jndi){
		this.name = name;
		this.connFactory = connFactory;
		this.location = location;
		this.sessionCount = sessionCount;
		this.jndi = jndi;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnFactory() {
		return connFactory;
	}

	public void setConnFactory(String connFactory) {
		this.connFactory = connFactory;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(String sessionCount) {
		this.sessionCount = sessionCount;
	}

	public String getJndi() {
		return jndi;
	}

	public void setJndi(String jndi) {
		this.jndi = jndi;
	}
	
	
}
