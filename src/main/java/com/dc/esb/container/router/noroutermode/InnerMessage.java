package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.core.sclite.trans.PropertyBean;

import java.util.Map;
import java.util.Properties;

/**
 * A message passed through an in-memory queue: the target service, the payload, the application
 * headers and the delocalized context properties that travel with it.
 */
public class InnerMessage {

	private String serviceName;

	private Object msg;

	private Properties appHeaders;

	private Map<String, PropertyBean> delocalized;

	/**
	 * For a message that carries no delocalized properties: getDelocalized then returns null.
	 */
	public InnerMessage(String serviceName, Object msg, Properties appHeaders) {
		this(serviceName, msg, appHeaders, null);
	}

	/**
	 * The fields keep the references they are given, so later changes to the headers or the map
	 * show in the message.
	 */
	public InnerMessage(String serviceName, Object msg, Properties appHeaders, Map<String, PropertyBean> delocalized) {
		this.serviceName = serviceName;
		this.msg = msg;
		this.appHeaders = appHeaders;
		this.delocalized = delocalized;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Object getMsg() {
		return msg;
	}

	public Properties getAppHeaders() {
		return appHeaders;
	}

	public Map<String, PropertyBean> getDelocalized() {
		return delocalized;
	}
}
