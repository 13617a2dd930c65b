/*
 * Wraps a PAddress as an editable view object: setPAddress copies its name, connection fields,
 * flags, title and ID into local fields, the setters and validate work on those copies, and
 * toPAddress or getPAddress builds a fresh PAddress from them. The two static import methods turn
 * a list, or a map keyed by service, of PAddress into view objects. Equality and hashing use the
 * ID when it is set and fall back to location plus name otherwise, and clone copies the local
 * fields into a new instance.
 */
package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.interfaces.esb.admin.IPAddress;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyPAddress extends DataObject {
	/**
	 * Last PAddress given to setPAddress; each getPAddress call replaces it with a freshly built
	 * one.
	 */
	protected PAddress pAddress;
	/**
	 * Expose marks the fields Gson includes when it is built to require the annotation; fields
	 * without it, such as pAddress, url, title and logic, are skipped.
	 */
	@Expose
	protected String JNDIContextFactory;
	@Expose
	protected String locationDepend;
	@Expose
	protected String providerURL;
	@Expose
	protected String queueConnFactory;
	protected String url;
	protected String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private boolean logic = false;
	@Expose
	private boolean batchMessage = false;
	protected Service service;

	public boolean isLogic() {
		return logic;
	}

	public void setLogic(boolean logic) {
		this.logic = logic;
	}

	public MyPAddress(PAddress address) {
		setPAddress(address);
	}

	public MyPAddress(PAddress address, Service s) {
		this(address);
		this.service = s;
	}

	/**
	 * Throws ClassCastException when the interface instance is not a PAddress.
	 */
	public MyPAddress(IPAddress address) {
		this((PAddress) address);
	}

	/**
	 * Backs the object with a PAddress built from empty strings, so pAddress is non-null from the
	 * start; clone writes into the new instance's pAddress.
	 */
	public MyPAddress() {
		this(new PAddress("", "", ""));
	}

	public MyPAddress(String name) {
		this(new PAddress(name, "", ""));
	}

	public boolean isBatchMessage() {
		return batchMessage;
	}

	public void setBatchMessage(boolean batchMessage) {
		this.batchMessage = batchMessage;
	}

	@Override
	public String validate() {
		// Values are trimmed and stored back before checking, so toPAddress later joins the
		// trimmed values.
		setName(Util.trim(name));
		setQueueConnFactory(Util.trim(queueConnFactory));
		setProviderURL(Util.trim(providerURL));
		setJNDIContextFactory(Util.trim(JNDIContextFactory));

		// Checks run in this order and the message for the first empty field is returned; null
		// means all four are present.
		if (Util.isNull(name))
			return "名称不能为空";
		if (Util.isNull(queueConnFactory))
			return "连接工厂不能为空";
		if (Util.isNull(providerURL))
			return "连接地址不能为空";
		if (Util.isNull(JNDIContextFactory))
			return "连接工厂/队列管理器名称不能为空";
		return null;
	}

	/**
	 * Each element must be a PAddress or the cast throws ClassCastException; output order matches
	 * input, and an empty list gives an empty list.
	 */
	public static List<MyPAddress> importPAddressList(List pAddressList) {
		List list = (List) new ArrayList();
		for (int i = 0; i < pAddressList.size(); i++) {
			list.add(new MyPAddress((PAddress) pAddressList.get(i)));
		}
		return list;
	}

	public static List<MyPAddress> importPAddressMap(Map<com.renribex.impls.esb.admin.config.beans.Service, PAddress> pAddressmap) {
		List list = (List) new ArrayList();
		com.renribex.impls.esb.admin.config.beans.Service s = null;
		// The update clause runs after the body has set s, so each add pairs a key with its own
		// value and a Service built from it; order follows the map's key iteration, and an empty
		// map adds nothing.
		for (Iterator<com.renribex.impls.esb.admin.config.beans.Service> iterator = pAddressmap.keySet().iterator(); iterator
				.hasNext(); list.add(new MyPAddress(pAddressmap.get(s), new Service(s)))) {
			s = iterator.next();
		}

		return list;
	}

	public PAddress getPAddress() {
		// Rebuilt from the current fields on every call, so edits made through the setters show up
		// in the result.
		pAddress = toPAddress();
		return pAddress;
	}

	public PAddress toPAddress() {
		// Packs the three connection fields into one '#'-separated string; for example factory F,
		// URL U and queue factory Q give F#U#Q, and a null field appears as the text null.
		String fc = this.JNDIContextFactory + "#" + this.providerURL + "#" + this.queueConnFactory;
		PAddress temp = new PAddress(this.name, fc, this.locationDepend);
		temp.setID(this.ID);
		temp.setLogic(logic);
		temp.setTitle(this.title);
		temp.setBatchMessage(batchMessage);
		return temp;
	}

	public void setPAddress(PAddress address) {
		this.pAddress = address;
		// With null, only pAddress is cleared and every other field keeps its current value.
		if (pAddress != null) {
			this.name = pAddress.getName();
			this.JNDIContextFactory = pAddress.getJNDIContextFactory();
			this.locationDepend = pAddress.getLocationDepend();
			this.providerURL = pAddress.getProviderURL();
			this.queueConnFactory = pAddress.getQueueConnFactory();
			this.url = pAddress.getUrl();
			this.ID = pAddress.getID();
			this.logic = pAddress.isLogic();
			this.batchMessage = pAddress.isBatchMessage();
			this.title = pAddress.getTitle();
		}
	}

	@Override
	public String getID() {
		return this.ID;
	}

	public String getJNDIContextFactory() {
		return this.JNDIContextFactory;
	}

	public String getLocationDepend() {
		return this.locationDepend;
	}

	/**
	 * Only the exact text true maps to the yes label; null, TRUE or any other value gives the no
	 * label.
	 */
	public String getLocationDependStr() {
		if ("true".equals(this.locationDepend))
			return "是"; else
			return "否";
	}

	public String getProviderURL() {
		return this.providerURL;
	}

	public String getQueueConnFactory() {
		return this.queueConnFactory;
	}

	public String getUrl() {
		return this.url;
	}

	@Override
	public void setID(String id) {
		this.ID = id;
	}

	public void setJNDIContextFactory(String contextFactory) {
		this.JNDIContextFactory = contextFactory;
	}

	public void setLocationDepend(String locationDepend) {
		this.locationDepend = locationDepend;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public void setQueueConnFactory(String queueConnFactory) {
		this.queueConnFactory = queueConnFactory;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	/**
	 * Hash used when the ID is empty, built from location and name; for example both null gives
	 * 31*(31*1+0)+0 = 961.
	 */
	protected int hashCode1() {
		int prime = 31;
		int result = 1;
		result = prime * result + (location == null ? 0 : location.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Equality used when the ID is empty: same class and equal location and name, with two nulls
	 * counting as equal.
	 */
	protected boolean equals1(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MyPAddress other = (MyPAddress) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		}
		else if (!location.equals(other.location))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// With an ID set, only the ID counts; for example ID A gives 31*1 + 65 = 96.
		if (Util.isNull(getID())) {
			return hashCode1();
		}
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ID == null) ? 0 : ID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The rule is chosen from this object's ID alone; with an ID set, two instances are equal
		// when their classes and IDs match.
		if (Util.isNull(getID())) {
			return equals1(obj);
		}
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MyPAddress other = (MyPAddress) obj;
		if (ID == null) {
			if (other.ID != null)
				return false;
		}
		else if (!ID.equals(other.ID))
			return false;
		return true;
	}

	@Override
	public DataObject clone() {
		// The copy gets its own PAddress from the no-arg constructor, and the ID, location-depend
		// flag, name, URL, logic and batch flags and title of this object's pAddress are written
		// into it below.
		MyPAddress n = (MyPAddress) super.clone(new MyPAddress());
		n.name = this.getName();
		n.JNDIContextFactory = this.getJNDIContextFactory();
		n.locationDepend = this.getLocationDepend();
		n.providerURL = this.getProviderURL();
		n.queueConnFactory = this.getQueueConnFactory();
		n.url = this.getUrl();
		n.ID = this.getID();
		n.logic = logic;
		n.batchMessage = batchMessage;
		n.title = title;
		if (pAddress != null) {
			n.pAddress.setID(pAddress.getID());
			n.pAddress.setLocationdepend(pAddress.getLocationDepend());
			n.pAddress.setName(pAddress.getName());
			n.pAddress.setUrl(pAddress.getUrl());
			n.pAddress.setLogic(pAddress.isLogic());
			n.pAddress.setBatchMessage(pAddress.isBatchMessage());
			n.pAddress.setTitle(pAddress.getTitle());
		}
		return n;
	}

	public String valueOfString() {
		// Joins the JNDI context factory, provider URL, queue connection factory and name with
		// single spaces.
		return (JNDIContextFactory + " " + providerURL + " " + queueConnFactory + " " + name);
	}

}
