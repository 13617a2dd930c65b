/*
 * Holds the validity rule for one service: its type, name, optional channel id and a list of
 * PeriodStrategy checks. ClientServicePeriodCheck stores these by key, persists them with Java
 * serialization, and calls clone and then validate for each request. A date passes only if every
 * strategy accepts it, so an empty list always passes.
 */
package com.dc.esb.container.serviceperiod;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServicePeriod implements Serializable{
	/**
	 * Fixed so that files written by saveToFile stay readable after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = -2942273516984996068L;
	private static MyLog log = MyLogHelper.getFactory().getLog(ServicePeriod.class);
	private String serviceType;
	private String serviceName;
	private String channelId;//服务类型为4时使用的渠道号
	private List<PeriodStrategy> strategys;
	/**
	 * Set when the entry came from expanding a channel into logic ids; it decides whether a later
	 * entry may overwrite or delete this one.
	 */
	private boolean isRealChannel =false;
	public void SetStrategys(List<PeriodStrategy> strategys)
	{
		this.strategys= strategys;
	}
	
	public  List<PeriodStrategy> getStrategys()
	{
		return this.strategys;
	}
	 public ServicePeriod(){}
	
	 public ServicePeriod(String serviceType, String serviceName, List<PeriodStrategy> list,boolean isRealChannel){
		 this.serviceType=serviceType;
		 this.serviceName=serviceName;
		 this.strategys=list;
		 this.isRealChannel = isRealChannel;
	 }
	 public ServicePeriod(String serviceType, String serviceName, List<PeriodStrategy> list){
		 this.serviceType=serviceType;
		 this.serviceName=serviceName;
		 this.strategys=list;
	 }
	 
	 public ServicePeriod(String serviceType, String serviceName,String channelId, List<PeriodStrategy> list){
		 this(serviceType,serviceName,list);
		 this.channelId=channelId;
		
	 }
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public String getServiceName() {
		return serviceName;
	}
	public boolean isRealChannel(){
		return this.isRealChannel;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setChannelId(String channelId){
		this.channelId = channelId;
	}


	public void setRealChannel(boolean isRealChannel){
		this.isRealChannel = isRealChannel;
	}

	/**
	 * Stops at the first strategy that rejects the date.
	 */
	public boolean validate(Date date){
		 boolean result =true;	
		for(PeriodStrategy item:strategys){
			if(!item.validate(date)){
				result = false;
				break;
			}	
		}
		return result;

	}
	
	/**
	 * Each strategy is copied through its own clone into a new list; the channel id is set
	 * separately because the constructor used here takes isRealChannel but not channelId.
	 */
	@Override
	public synchronized ServicePeriod clone() {	
		List<PeriodStrategy> list = new ArrayList<PeriodStrategy>();
		for(PeriodStrategy item:strategys){
			list.add(item.clone());
		}	
		ServicePeriod result = new ServicePeriod(this.serviceType,this.serviceName, list,this.isRealChannel);	
		result.setChannelId(this.channelId);
		return result;
	}
	public String getChannelId() {
		return channelId;
	}
}
