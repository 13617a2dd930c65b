/*
 * Assembles an admin message from a byte payload plus a Properties set of MXSD_ headers, and hands
 * both to ManagerFactory's manager in doSend. The constructor marks the message as ADMIN_MESSAGE.
 * Each setter then writes straight into the same extProperties, adding or overwriting the
 * destination, sub type, target type and action type, so all setters must run before doSend. The
 * timeout is only stored and returned.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class ConsoleCommandBuilder {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ConsoleCommandBuilder.class);
	
	private String senderLocation;
	private String commandName;
	private String subCommandName;
	private Properties extProperties;
	private byte[] content;
	
	/**
	 * Defaults to the ESBConfig sleep time read when the builder is created; doSend does not pass
	 * it on.
	 */
	private long timeOut = ESBConfig.getConfig().getSleepTime();
	
	public ConsoleCommandBuilder(){
		extProperties = new Properties();
		extProperties.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
	}
	/**
	 * The destination is kept for getSendTo and is also written as the MXSD_DISTINCT_TO header
	 * that is actually sent.
	 */
	public void setSendTo(String sendTo){
		senderLocation = sendTo;
		extProperties.setProperty("MXSD_DISTINCT_TO", sendTo);
	}
	public String getSendTo(){
		return senderLocation;
	}	
	public void setCommandName(String commandName) {
		this.commandName = commandName;
		extProperties.setProperty("MXSD_ADMIN_SUB_TYPE",commandName);
	}
	public String getCommandName() {
		return commandName;
	}
	/**
	 * Merges into the existing headers rather than replacing them; keys from the argument
	 * overwrite equal keys, including MXSD_MSG_TYPE, and receive no MXSD_ prefix.
	 */
	public void setExtProperties(Properties extProperties) {
		this.extProperties.putAll(extProperties);
	}
	/**
	 * Returns the live Properties object, so changes made through it go out with the next doSend.
	 */
	public Properties getExtProperties() {
		return extProperties;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public byte[] getContent() {
		return content;
	}
	/**
	 * Returns the manager's reply bytes, or null when processing throws; the exception is only
	 * logged.
	 */
	public byte[] doSend()  {
		try {
			return ManagerFactory.getManager().process(this.content,this.getExtProperties());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}
	public long getTimeOut() {
		return timeOut ;
	}
	public void setSubCommandName(String subCommandName) {
		this.subCommandName = subCommandName;
		getExtProperties().setProperty("MXSD_TARGET_TYPE", subCommandName);
	}
	public String getSubCommandName() {
		return this.subCommandName;
	}
	
	/**
	 * Appends a comma after every element: ["a","b"] gives "a,b," as UTF-8 bytes. A null or empty
	 * list returns null.
	 */
	public static byte[] toContent(List<String> strList){
		StringBuffer sb = new StringBuffer();
		if(strList != null && strList.size() > 0){			
			try {
				for(String str: strList){
					sb.append(str);
					sb.append(",");					
				}
				return sb.toString().getBytes("utf8");
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}		
		return null;
	}
	
	/**
	 * The prefix is added once: "ACTION" becomes "MXSD_ACTION", while "MXSD_X" stays as it is.
	 */
	public void setProperty(String propName, String value){
		if(!propName.startsWith("MXSD_")){
			propName = "MXSD_" + propName;
		}
		getExtProperties().setProperty(propName, value);
	}
	/**
	 * Returns the UTF-8 bytes of the location, or null if that encoding is unavailable.
	 */
	public static byte[] defaultContent(String location) {
		byte[] defaultArray = null;
		try {
			defaultArray = location.getBytes("utf8");
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return defaultArray;
	}
	public void setActionType(String consoleActionType) {
		getExtProperties().setProperty("MXSD_ACTION_TYPE", consoleActionType);
	}
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}	
	
}
