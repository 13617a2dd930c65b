/*
 * Holds the settings for one REST endpoint: URI, method, content type, server type, transfer mode,
 * encoding, result action and timeouts, each starting from a RESTConstants default. Only setURI
 * does more than store its value: it rewrites the host part through HostMappingManager before
 * saving. The class is Serializable so a whole configuration can be passed as one object.
 */
package com.dc.esb.container.protocol.rest;

import com.dc.esb.container.hostmapping.HostMappingManager;

import java.io.Serializable;

public class RESTBaseConfig implements Serializable {

	private String uri = null;
	private String method = RESTConstants.DEFAULT_POST_MOETHOD;
	private String contentType = RESTConstants.DEFAULT_CONTENT_TYPE;
	private String serverType = RESTConstants.DEFAULT_JETTY_SERVER;
	private String transMode = RESTConstants.DEFAULT_STREAM_TMODE;
	private String encoding = RESTConstants.DEFAULT_ENCODING;
	
	/**
	 * Starts as DEFAULT_ACTION_TOSTRING (2); the other action values in RESTConstants are 1 and 3.
	 */
	private int action =  RESTConstants.DEFAULT_ACTION_TOSTRING;
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
	private int readTimeout = RESTConstants.DEFAULT_READTIMEOUT;
	private int connectTimeout = RESTConstants.DEFAULT_CONNECT_TIMEOUT;

	public String getTransMode(){
		return transMode;
	}
	public String getEncoding(){
		return encoding;
	}
	public void setTransMode(String transMode){
		this.transMode = transMode;
	}
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		// map the host part of the uri through the host mapping
		StringBuffer buffer = new StringBuffer();
		String[] profixStrs = uri.split("//");
		// The host is rewritten only when a part follows "//" and that part contains a colon;
		// otherwise the URI is stored exactly as given.
		if (profixStrs.length > 1 && profixStrs[1].split(":").length > 1){
			String prefix = profixStrs[0];
			buffer.append(prefix);
			buffer.append("//");
			String postfix = profixStrs[1];
			String[] postStrs = postfix.split(":");
			String sourceHost = postStrs[0];
			buffer.append(HostMappingManager.getInstance().mapping(sourceHost));
			buffer.append(":");
			// Only the first two colon-separated pieces are kept, so "h1:8080/app" becomes the
			// mapped name for "h1" followed by ":8080/app".
			String contextRoot = postStrs[1];
			buffer.append(contextRoot);
			this.uri = buffer.toString();
		}else{
			this.uri = uri;
		}
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String type) {
		this.contentType = type;
	}
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}
	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}
	public int getReadTimeout() {
		return readTimeout;
	}
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
}
