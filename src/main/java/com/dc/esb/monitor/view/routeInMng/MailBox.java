/*
 * Turns an ESB Address into an editable form object for route-inlet queues, and packs it back into
 * a PAddress for saving. setAddress, used by the Address constructor and by importPAddressList,
 * copies every address field into local fields; the queue name lives in the inherited name field.
 * validate checks the required connection fields. Equality and hashing depend only on id, so a box
 * can be matched to its table row by id whatever its other fields hold.
 */
package com.dc.esb.monitor.view.routeInMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;

import java.util.ArrayList;
import java.util.List;

public class MailBox extends DataObject{
    private Address address;
	private int sessionCount = 1;
	private String id;
	private String JNDIContextFactory;
	private String providerURL;
	private String queueConnFactory;
	private String deliveryMode;
	private String serviceName;
    private boolean locationDepend;
	
	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}
	public Address getAddress() {
		return address;
	}
	/**
	 * The address must not be null, because its getters are called directly; later reads use these
	 * local copies, not the address.
	 */
	public void setAddress(Address address) {
		this.address = address;
		// The queue name is stored in the inherited name field, which getQueueName and
		// setQueueName also use.
		name = address.getQueueName();
		id = address.getID();
		sessionCount = address.getSessionCount();
		queueConnFactory = address.getQueueConnectionFactory();
		deliveryMode = address.getDeliveryMode();
		JNDIContextFactory = address.getJNDIContextFactory();
		providerURL = address.getProviderURL();
		serviceName = address.getServiceName();
        locationDepend = address.isLocationDepend();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getQueueConnFactory() {
		return queueConnFactory;
	}
	public void setQueueConnFactory(String queueConnFactory) {
		this.queueConnFactory = queueConnFactory;
	}
	public void setJNDIContextFactory(String contextFactory) {
		JNDIContextFactory = contextFactory;
	}
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}
	public String getDeliveryMode() {
		return deliveryMode;
	}
	public String getID() {
		return id;
	}
	public String getJNDIContextFactory() {
		return JNDIContextFactory;
	}
	public String getProviderURL() {
		return providerURL;
	}
	public String getQueueConnectionFactory() {
		return queueConnFactory;
	}
	public String getQueueName() {
		return name;
	}
    
    public void setQueueName(String name) {
        this.setName(name);
    }
	public String getServiceName() {
		return serviceName;
	}
	public int getSessionCount() {
		return sessionCount;
	}
    
    public boolean isLocationDepend() {
        return locationDepend;
    }
	
	/**
	 * Example: name "Q1", factory "F", URL "U", connection factory "C" and one session give
	 * "Q1#F#U#C#1".
	 */
	public String toString(){
		return name + "#" + JNDIContextFactory + "#" + providerURL + "#" + queueConnFactory + "#" + sessionCount;
	}
	public MailBox(){
		
	}
	public MailBox(Address add){
        this.setAddress(add);
	}
	
	public MailBox(String name){
		this.name = name;
	}
	/**
	 * Each element is cast to Address, so any other element type throws ClassCastException; the
	 * result keeps the input order.
	 */
	public static List<MailBox> importPAddressList(List pAddressList) {
		List list = new ArrayList();
		for (int i = 0; i < pAddressList.size(); i++) {
			list.add(new MailBox((Address)pAddressList.get(i)));
		}
		return list;
	}
	
	/**
	 * The three connection settings are joined with '#', e.g. "F#U#C"; session count, delivery
	 * mode and service name are not included, and callers pass the session count separately.
	 */
	public PAddress toPAddress(){
		return new PAddress(getName(), JNDIContextFactory +"#" +providerURL + "#" + queueConnFactory,null);
	}
	
	/**
	 * Returns the message for the first empty field, checked in the order name, connection
	 * factory, provider URL, JNDI factory; null means all four are present.
	 */
	public String validate(){
		if(Util.isNull(name)){
			return "名称不能为空";
		} else {
			if(Util.isNull(queueConnFactory)){
				return"连接工厂不能为空";
			}
			if(Util.isNull(providerURL)){
				return "连接地址不能为空";
			}
			if(Util.isNull(JNDIContextFactory)){
				return "连接工厂/队列管理器名称不能为空";
			}
	
		}
		return null;
	}
	/**
	 * Only id is hashed, matching equals; two unsaved boxes with null ids are therefore equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MailBox other = (MailBox) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	

}
