/*
 * Holds one configured mapping: the source id, the target id and a Properties bag. The bag
 * supplies the transaction id, channel id, shouldmapping flag, dictionary names and modes that
 * MappingConfigTransformer reads.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Properties;

public class MappingObject {
	private static MyLog log = MyLogHelper.getFactory().getLog(MappingObject.class);
	
	private String fromid;
	
	private String toid;
	
	static final String REQUEST_DICT_ATTR_NAME = "request_dict";
	
	static final String RESPONSE_DICT_ATTR_NAME = "response_dict";
	
	static final String ERROR_DICT_ATTR_NAME = "error_dict";
	
	/**
	 * Replaced by the constructor argument. A null pro makes every property getter throw
	 * NullPointerException.
	 */
	private Properties attrs = new Properties();
	
	/**
	 * channelid becomes fromid and serviceid becomes toid. For OUT nodes the transformer reads the
	 * real channel from the channelid property.
	 */
	public MappingObject(String channelid,String serviceid,Properties pro){
		this.fromid = channelid;
		this.toid = serviceid;
		this.attrs = pro;
	}
	
	public String getFromid() {
		return fromid;
	}

	public String getToid() {
		return toid;
	}

	public String getProperty(String proName){
		return this.attrs.getProperty(proName);
	}
	
	/**
	 * The mode getters return "sequence" when the key is absent.
	 */
	public String getRequestMode(){
		return this.attrs.getProperty("request","sequence");
	}
	
	public String getResponseMode(){
		return this.attrs.getProperty("response","sequence");
	}
	
	public String getErrorMode(){
		return this.attrs.getProperty("error","sequence");
	}
	
	/**
	 * The dict getters return null when absent; the transformer treats null or blank as no dict
	 * attribute.
	 */
	public String getRequestDict(){
		return this.attrs.getProperty(REQUEST_DICT_ATTR_NAME);
	}
	
	public String getResponseDict(){
		return this.attrs.getProperty(RESPONSE_DICT_ATTR_NAME);
	}
	
	public String getErrorDict(){
		return this.attrs.getProperty(ERROR_DICT_ATTR_NAME);
	}
	
}
