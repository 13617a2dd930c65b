/*
 * Holds one service group's name, member service names, thread pool size and message buffer size.
 * The sizes are read as strings from Properties under serviceGroup, threadPoolSize and
 * messageBufferSize.
 */
package com.renribex.impls.esb.client;

import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 封装ServiceGroup的优先级，线程池数等information
 */
class ServiceGroupPriorityInfo {
	private static final String SERVIC_EGROUP = "serviceGroup";//service group
	private static final String THREAD_POOL_SIZE = "threadPoolSize";//threadPool thread size 
	private static final String MESSAGE_BUFFER_SIZE = "messageBufferSize";//the message queue buffer size
	private String groupName;
	private ArrayList services = new ArrayList();
	private String threadPoolsSize;
	private String msgBufferSize;
	
	private ServiceGroupPriorityInfo(String serviceGroupName,ArrayList services,String threadPoolSize,String msgBufferSize){
		this.groupName = serviceGroupName;
		// The given list is kept, not copied, so addService and removeService change the caller's
		// list too.
		this.services = services;
		this.threadPoolsSize = threadPoolSize;
		this.msgBufferSize = msgBufferSize;
	}
	
	public ServiceGroupPriorityInfo(Properties pro,ArrayList services){
		// A missing key leaves the matching field null.
		this(pro.getProperty(SERVIC_EGROUP),services,pro.getProperty(THREAD_POOL_SIZE),pro.getProperty(MESSAGE_BUFFER_SIZE));		
	}
	
	public String getServiceGroupName(){
		return this.groupName;
	}
	
	public String getThreadPoolsSize(){
		return this.threadPoolsSize;
	}
	
	public String getMsgBufferSize(){
		// A null or empty buffer size falls back to message_buffer_size from ESBConfig, and that
		// value is stored for later calls.
		if((this.msgBufferSize == null)||this.msgBufferSize.equals(""))
			this.msgBufferSize = ESBConfig.getConfig().getProperty("message_buffer_size");			
		return this.msgBufferSize;
		 
	}
	
	public boolean containsService(String serviceName){
		return services.contains(serviceName);
	}
	
	public void addService(List<String> svn){
		for(String sv : svn){
			// Names already present are skipped, so each service is listed once.
			if(!services.contains(sv)){
				services.add(sv);
			}
		}
	}
	
	public void removeService(List<String> svn){
		for(String sv : svn){
			if(services.contains(sv)){
				// remove(Object) drops the first matching entry.
				services.remove(sv);
			}
		}
	}
	
	public ArrayList getServices(){
		// Returns a shallow copy, so a caller's changes do not alter the group.
		ArrayList services = new ArrayList(); 
		for(int i =0;i < this.services.size() ;i++){
			services.add(this.services.get(i));
		}
		
		return services;
	}

}
