/*
 * Holds one exception-dictionary entry keyed by service id, error code and channel id, with its
 * type, expression, extension text and XML and XSD names and contents. Its id is derived on first
 * request as an MD5 hex digest of the key fields and location, then cached.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.eai.security.keystore.KeyUtil;
import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * 异常字典
 * 
 */
public class ExceptionBean extends DataObject implements IExceptionBean
{
	private static final long serialVersionUID = 1L;
	@Expose
	private String	channelid;
	@Expose
	private String	serviceid;
	@Expose
	private String	errorcode;
	private String	type;
	private String	expr;
	@Expose
	private String	extendContents;
	private String	xmlContents;
	private String	xmlFileName;
	private String xsdContents;
	private String xsdFileName;
	private String	id;
	
	@Override
	public void setChannelid(String channelid)
	{
		this.channelid = channelid;
	}
	
	@Override
	public void setErrorcode(String errorcode)
	{
		this.errorcode = errorcode;
	}
	
	@Override
	public void setExpr(String expr)
	{
		this.expr = expr;
	}
	
	@Override
	public void setExtendContents(String extendContents)
	{
		this.extendContents = extendContents;
	}
	
	@Override
	public void setServiceid(String serviceid)
	{
		this.serviceid = serviceid;
	}
	
	@Override
	public void setType(String type)
	{
		this.type = type;
	}
	
	@Override
	public String getChannelid()
	{
		return channelid;
	}
	
	@Override
	public String getErrorcode()
	{
		return errorcode;
	}
	
	@Override
	public String getExpr()
	{
		return expr;
	}
	
	@Override
	public String getXmlContents()
	{
		return xmlContents;
	}
	
	@Override
	public String getXmlFileName()
	{

		return xmlFileName;
	}
	
	@Override
	public String getExtendContents()
	{
		return extendContents;
	}
	
	@Override
	public String getServiceid()
	{
		return serviceid;
	}
	
	@Override
	public void setXmlContents(String xmlContents)
	{
		this.xmlContents = xmlContents;
	}
	
	@Override
	public void setXmlFileName(String xmlFileName)
	{
		this.xmlFileName = xmlFileName;
		
	}
	
	@Override
	public String getType()
	{
		return this.type;
	}
	
	@Override
	public boolean isDefault()
	{
		// Each of the three key fields must be non-null here, since equalsIgnoreCase is called on
		// them.
		if (channelid.equalsIgnoreCase("default") && serviceid.equalsIgnoreCase("default") && errorcode.equalsIgnoreCase("default"))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void setXsdFileName(String xsdFileName)
	{
		this.xsdFileName = xsdFileName;
		
	}
	
	@Override
	public void setXsdContents(String xsdContents)
	{
		this.xsdContents = xsdContents;
		
	}
	
	@Override
	public String getXsdFileName()
	{
		return this.xsdFileName;
	}

	@Override
	public String getXsdContents() {
		return xsdContents;
	}


	@Override
	public String getID() {
		return getId();
	}


	@Override
	public String getId() {
		// Computed once and cached, so later changes to the key fields or location do not update
		// it; a null result is retried on the next call.
		if(id == null){
			id = md5(this);
		}
		return id;
	}


	@Override
	public String getLocation() {
		return this.location;
	}


	@Override
	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * 由服务ID、错误码、渠道ID和位置计算MD5标识
	 */
	private String md5(IExceptionBean ec){
		
		String serviceID = ec.getServiceid ();
		String errorCode = ec.getErrorcode ();
		String channelId = ec.getChannelid ();
		
		// Each value is followed by its Objects.hashCode, a null one written as null with hash 0.
		// location is read from this bean, not from ec.
		StringBuffer sb = new StringBuffer ();
		sb.append (serviceID);
		sb.append (Objects.hashCode (serviceID));
		sb.append (errorCode);
		sb.append (Objects.hashCode (errorCode));
		sb.append (channelId);
		sb.append (Objects.hashCode (channelId));
		sb.append (location);
		sb.append (Objects.hashCode (location));
		
		try
		{
			// The text is hashed as UTF-8 and hex-encoded; any caught exception makes the method
			// return null.
			byte[] array = MessageDigest.getInstance ("MD5").digest (sb.toString().getBytes ("utf-8"));
			String key = KeyUtil.byteArr2HexStr (array);
			return key;
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public String getNodeid() {
		return nodeid;
	}

	@Override
	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}
	
	@Override
	public String toString() {
		// Prints service id, channel id, error code and type, each labelled and bracketed, between
		// braces on carriage-return lines.
		StringBuffer sb = new StringBuffer();
		sb.append("{\r");
		sb.append("\t服务ID:[");
		sb.append(getServiceid());
		sb.append("]");
		sb.append("\t渠道id:[");
		sb.append(getChannelid());
		sb.append("]");
		sb.append("\t错误码:[");
		sb.append(getErrorcode());
		sb.append("]");
		sb.append("\t类型:[");
		sb.append(getType());
		sb.append("]");
		sb.append("\r");
		sb.append("}");
		return sb.toString();
	}
}
