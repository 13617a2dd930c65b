/*
 * Form data for one service period: location, service type, service and channel ids, plus a list
 * of SubDataBean rows that each hold one period expression. @Expose marks the fields Gson writes
 * when it is set to require that annotation. getExpression joins the non-empty rows into a
 * labelled summary, and the positional getters read fixed list indexes. valueCopy copies this bean
 * into another and rebuilds each row, so source and target share no row objects.
 */
package com.dc.esb.monitor.view.serviceperiod;

import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ServicePeriodDataBean extends DataBean {
	/**
	 * Service-type codes; getServiceTypeLabel maps the same values "1" to "5" to display labels.
	 */
	public static String PERIOD_SERVICE = "1";
	public static String PERIOD_SERVICESYSTEM = "2";
	public static String PERIOD_CHANNEL = "3";
	public static String PERIOD_CHANNEL_SERVICE = "4";
	public static String PERIOD_CHANNELSYS_SERVICE = "5";

	@Expose
	private String locationId = "";
	@Expose
	private String serviceType = "";
	@Expose
	private String serviceId = "";
	@Expose
	private String channelId = "";
	@Expose
	private List<SubDataBean> subBeans = new ArrayList<SubDataBean>();

	public ServicePeriodDataBean() {
		
	}

	public String getLocationId() {
		return locationId;
	}

	/**
	 * Null is stored as an empty string; any other value is stored trimmed.
	 */
	public void setLocationId(String LocationId) {
		if(LocationId!=null){
			this.locationId = LocationId.trim();
		}else{
			this.locationId = "";
		}
		
	}

	

	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Requires a non-null argument, since it is trimmed directly; setChannelId stores its value
	 * untrimmed.
	 */
	public void setServiceType(String ServiceType) {
		this.serviceType = ServiceType.trim();
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String ServiceId) {
		this.serviceId = ServiceId.trim();
	}

	

	


	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public List<SubDataBean> getSubDataBean() {
		return subBeans;
	}

	

	public void setSubDataBean(List<SubDataBean> subDataBeans) {
		this.subBeans = subDataBeans;
	}


	private final String IMAGE_ALERT = "status_alert.gif";
	private final String IMAGE_BLANK = "status_blank.gif";
	private String serviceIdAlert = "";
	private boolean serviceIdIsValid = false;
	

	public String getServiceIdAlert() {
		return this.serviceIdAlert;
	}
	
	/**
	 * Type "1" takes its label from the message bundle, and types "2" to "5" use fixed Chinese
	 * labels. Any other value, empty included, gives "".
	 */
	public String getServiceTypeLabel(){
		String result = "";
		if(serviceType.equals("1"))result = MessageBundleLoader.getMessage("serviceperiod.second.service");
		else if(serviceType.equals("2")) result = "服务系统";
		else if(serviceType.equals("3")) result = "渠道";
		else if(serviceType.equals("4")) result = "渠道+服务";
		else if(serviceType.equals("5")) result = "渠道系统+服务";
		return result;
		
	}
	
	/**
	 * Trims the message; any non-empty alert makes getServiceIdAlertImage return the alert icon
	 * instead of the blank one.
	 */
	public void SetServiceIdAlert(String serviceId_Alert){
		this.serviceIdAlert = serviceId_Alert.trim();
	}
	
	public String getServiceIdAlertImage() {
		if (this.serviceIdAlert.equals(""))
			return IMAGE_BLANK;
		else
			return IMAGE_ALERT;
	}
	
	public boolean getServiceIdisValid() {
		return this.serviceIdIsValid;
	}
	
	public void SetServiceIdisValid(boolean serviceId_IsValid) {
		this.serviceIdIsValid = serviceId_IsValid;
	}
	
	/**
	 * Positional accessors: index 0 is the interval row, and day, week, month and year follow at 1
	 * to 4. A shorter list throws IndexOutOfBoundsException.
	 */
	public SubDataBean getInterval(){
		return subBeans.get(0);
	}
	
	public SubDataBean getDay(){
		return subBeans.get(1);
	}
	
	public SubDataBean getWeek(){
		return subBeans.get(2);
	}
	
	public SubDataBean getMonth(){
		return subBeans.get(3);
	}
	
	public SubDataBean getYear(){
		return subBeans.get(4);
	}
	
	/**
	 * Example: a type "2" row with "1-5" and a type "3" row with "" give "天:1-5;", because empty
	 * rows are skipped. A row whose type is outside "1" to "5" adds nothing, since expression is
	 * reset to "" for each row.
	 */
	public String getExpression(){		
		String result = "";
		String expression = "";
		for(SubDataBean item : subBeans){
			if(!CommonUtil.isNull(item.getExpression().trim())) {
				expression = "";
				if(item.getPeriodType().equals("1")){
					expression = "时间段:" +item.getExpression() + ";";
				}
				if(item.getPeriodType().equals("2")){
					expression = "天:" +item.getExpression() + ";";
				}
				if(item.getPeriodType().equals("3")){
					expression = "周:" +item.getExpression() + ";";
				}
				if(item.getPeriodType().equals("4")){
					expression = "月:" +item.getExpression() + ";";
				}
				if(item.getPeriodType().equals("5")){
					expression =  "年:" +item.getExpression() + ";";
				}
				result += expression;
			}		}
		
		return result;
	}
	
	
	/**
	 * Copies from this bean into the argument. The argument must be a ServicePeriodDataBean, or
	 * the cast throws ClassCastException before the base copy runs.
	 */
	@Override
	public void valueCopy(DataBean dataBean) {
		ServicePeriodDataBean subBean = (ServicePeriodDataBean)dataBean;
		super.valueCopy(dataBean);
		
		ArrayList<SubDataBean> subDataBeans = new ArrayList<SubDataBean>();
		
		subBean.locationId = this.locationId;
		subBean.serviceType = this.serviceType;
		subBean.serviceId = this.serviceId;
		subBean.channelId = this.channelId;
		// setExpression runs after setIsEnabled and recomputes the flag, so each copied row gets
		// "0" or "1" from its expression, not the source flag.
		for(SubDataBean item : this.getSubDataBean()){
			SubDataBean subItem = new SubDataBean();
			subItem.setIsEnabled(item.getIsEnabled());
			subItem.setPeriodType(item.getPeriodType());
			subItem.setExpression(item.getExpression());
			subDataBeans.add(subItem);			
		}
		subBean.setSubDataBean(subDataBeans);
		
		subBean.serviceIdAlert = this.serviceIdAlert;
		
		subBean.serviceIdIsValid = this.serviceIdIsValid;	
		
	}

}
