package com.dc.esb.monitor.impls.beans;

import java.io.Serializable;

/**
 * Exception-handling entry keyed by service, channel and error code, with attached XML and XSD
 * contents and file names; serializable so implementations must keep their fields serializable.
 */
public interface IExceptionBean extends Serializable {
	/**
	 * @param serviceid the serviceid to set
	 */
	void setServiceid(String serviceid);
	
	/**
	 * @param channelid the channelid to set
	 */
	void setChannelid(String channelid);
	
	/**
	 * @param errorcode the errorcode to set
	 */
	void setErrorcode(String errorcode);
	
	/**
	 * @param expr the expr to set
	 */
	void setExpr(String expr);
	
	/**
	 * @param extendContents the extendContents to set
	 */
	void setExtendContents(String extendContents);
	
	/**
	 * @return the channelid
	 */
	String getChannelid();
	
	String getErrorcode();
	
	String getExpr();
	
	String getXmlContents();
	
	String getXmlFileName();
	
	String getExtendContents();
	
	/**
	 * @return the serviceid
	 */
	String getServiceid();
	
	void setXmlContents(String xmlContents);

	void setXmlFileName(String xmlFileName);
	
	void setType(String type);
	
	String getType();

	/**
	 * Tells whether this entry is the default one; the rule is left to implementations.
	 */
	boolean isDefault();
	
	void setXsdFileName(String xsdFileName);
	
	void setXsdContents(String xsdContents);
	
	String getXsdFileName();
	
	String getXsdContents();
}
