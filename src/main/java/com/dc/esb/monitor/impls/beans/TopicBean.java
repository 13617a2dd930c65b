/*
 * Holds one topic's settings as strings with defaults, checks them for required values and writes
 * them out as an XML topic element. Only the @Expose fields, together with the inherited name, are
 * meant for Gson output that honors that annotation. setRedelivery and validate work together:
 * choosing redelivery 1 blanks retry and interval, and validate checks those two only when
 * redelivery is 0. The Show getters turn the coded redelivery and status values into display
 * labels.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TopicBean extends DataBean implements Serializable{
	
	private static final long serialVersionUID = 4277300196363154668L;
	@Expose
	private String id = "";
	{ name = ""; } // the name is DataObject's exposed field
	@Expose
	private String service = "";
	private String callback= "";
	@Expose
	private String subscriber  = "";
	/**
	 * 0 means resend a fixed number of times and 1 means redeliver by success or failure, as
	 * getRedeliveryShow labels them.
	 */
	@Expose
	private String redelivery = "0";
	@Expose
	private String retry = "3";
	@Expose
	private String publisher = "";
	private String interval = "60";
	@Expose
	private String status = "";
	private String maxlen = "524288";
	private String dynamic = "1";
	private String identifier = "";
	private String isqueue;
	
	public String getIsqueue() {
		return isqueue;
	}
	public void setIsqueue(String isqueue) {
		this.isqueue = isqueue;
	}
	private String backservice = "";

	
	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}
	/** The same id, under the name the store-forward topic files use. */
	public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getCallback() {
		return callback;
	}
	public void setCallback(String callback) {
		this.callback = callback;
	}
	public String getSubscriber() {
		return subscriber;
	}
	public void setSubscriber(String subscriber) {
		this.subscriber = subscriber;
	}
	public String getRedelivery() {
		return redelivery;
	}
	public void setRedelivery(String redelivery) {
		// Mode 1 does not use a retry count or interval, so both are cleared. Switching back to 0
		// leaves them empty until they are set again, and validate then rejects them.
		if(redelivery.equals("1")){
			this.retry = "";
			this.interval="";
		}
		this.redelivery = redelivery;
	}
	
	public String getRedeliveryShow() {
		if("0".equals(redelivery)){
			return "按次数";
		}else if("1".equals(redelivery)){
			return "按成功/失败";
		}else{
			return "";
		}	
	}
	public String getRetry() {
		return retry;
	}
	public void setRetry(String retry) {
		this.retry = retry;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getInterval() {
		return interval;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getStatusShow() {
		// 0 is shown as topic open, 1 as topic closed, and anything else as an empty label.
		if("0".equals(status)){
			return "主题开启";
		}else if("1".equals(status)){
			return "主题关闭";
		}else{
			return "";
		}
	}
	
	public String getMaxlen() {
		return maxlen;
	}
	public void setMaxlen(String maxlen) {
		this.maxlen = maxlen;
	}
	public String getDynamic() {
		return dynamic;
	}
	public void setDynamic(String dynamic) {
		this.dynamic = dynamic;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getIdentifier() {
		return identifier;
	}
	@Override
	public String validate(){
		if (CommonValidator.isNull(this.name)) {
			return "主题名称不能为空！";
		}
		if (CommonValidator.isNull(this.service)) {
			return "服务名称不能为空！";
		}
		if (CommonValidator.isNull(this.publisher)) {
			return "消息发布方不能为空！";
		}
		if ("1".equals(this.dynamic) && CommonValidator.isNull(this.subscriber)){
			return "消息订阅方不能为空！";
		}
		if (CommonValidator.isNull(this.status)) {
			return "主题状态不能为空！";
		}
		if (this.redelivery.equals("0")&&!CommonValidator.isNumber(this.retry)) {
			return "重发次数不能为空且必须为正整数！";
		}
		if (this.redelivery.equals("0")&&!CommonValidator.isNumber(this.interval)) {
			return "重发间隔时间不能为空且必须为正整数！";
		}
		return null;
	}
	public void setBackservice(String backservice) {
		this.backservice = backservice;
	}
	public String getBackservice() {
		return backservice;
	}
	public String format2String(){
		// Elements are written in a fixed order. callback, maxlen, dynamic, identifier and
		// backservice are included although they are not exposed, and isqueue is not written.
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("topic");
		root.addElement("id").addText(id);
		root.addElement("name").addText(name);
		root.addElement("service").addText(service);
		root.addElement("callback").addText(callback);
		root.addElement("subscriber").addText(subscriber);
        root.addElement("redelivery").addText(redelivery);
        root.addElement("retry").addText(retry);
        root.addElement("publisher").addText(publisher);
        root.addElement("interval").addText(interval);
        root.addElement("status").addText(status);
        root.addElement("maxlen").addText(maxlen);
        root.addElement("dynamic").addText(dynamic);
        root.addElement("identifier").addText(identifier);
        root.addElement("backservice").addText(backservice);
		return doc.asXML();
	}
	
	/**
	 * Prints the XML of a default bean, then parses it back and prints the id text, which is empty
	 * by default.
	 */
	public static void main(String args[]){
		TopicBean bean = new TopicBean();
		System.out.println(bean.format2String());
		
		Document dom = null;
		try {
			dom = DocumentHelper.parseText(bean.format2String());
			System.out.println(dom.getRootElement().element("id").getText());
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
	}

}
