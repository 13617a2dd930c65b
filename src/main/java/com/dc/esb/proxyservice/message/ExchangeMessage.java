/*
 * Contract for the message passed between flow steps. It carries keyed header and body maps, an
 * exception slot, stop and break flags, an ordering index, the id of the owning service and a
 * stack of main-flow ids. Being Serializable and Comparable, a message can be copied through
 * serialization and sorted.
 */
package com.dc.esb.proxyservice.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ExchangeMessage extends Serializable,Comparable<ExchangeMessage> {
    public void setHeader(String key,Object header);
    public Object getHeader(String key);
	public void setBody(String key,Object body);
	public Object getBody(String key);
	public Exception getException();
	public void setException(Exception e);
	public void setStop(boolean stop);
	public boolean isStop();
	public String getId();
	public void setId(String id);
	public ExchangeMessage deepCopy();//复制该对象
	
	public Map getHeaders();
	public void setHeaders(Map<String,Object> headers);
	public int getIndex();
	public void setIndex(int index);
	public String getServiceId();
	public void setServiceId(String serviceId);
    //标记该消息是否为主流程第一个multicast分支
	public void setFirstMulticast(boolean firstMulticast);
	//同上
	public boolean getFirstMulticast();
	/**
	 * Main ids behave as a stack: the last id pushed is the first popped.
	 */
	public void pushMainId(String mainId);
	public String popMainId();
	public int getMainIdSize();
	public List<String> getMainIds();
	public void setDoBreak(boolean doBreak);
	public boolean getDoBreak();
}
