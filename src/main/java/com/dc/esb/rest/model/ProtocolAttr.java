package com.dc.esb.rest.model;

import java.util.List;
import java.util.Map;

public class ProtocolAttr {

	/**
	 * keyValue carries further settings as KeyValue pairs. It, errorCode and header stay null
	 * until set, so callers check for null before iterating.
	 */
	private List<KeyValue> keyValue;
	private String protocol;
	private String bidirectional;
	/**
	 * keyStore and trustStore are separate KeyStore objects. Both are null until set.
	 */
	private KeyStore keyStore;
	private KeyStore trustStore;
	/**
	 * Counts and times such as count, idle, threadCount, waitTime and sessionCount are strings.
	 * Callers parse them and must handle blank or non-numeric text.
	 */
	private String count;
	private List<String> errorCode;
	private String encoding;
	private String contentType;
	private List<Map<String, String>> header;
	/**
	 * The request and response adapter flow names are independent, and either may be null.
	 */
	private String responseAdaprer;
	private String requestAdapter;
	private String ccsid;
	private String contentEncoding;
	private String idle;
	private String connectionFactory;
	private String providerUrl;
	private String queueName;
	private String threadCount;
	private String waitTime;
	private String correlation;
	private String uri;
	private String threadpool;
	private String method;
	private String serverType;
	private String action;
	private String sessionCount;

	/**
	 * List getters return the stored lists themselves, so changes made through them alter this
	 * object.
	 */
	public List<KeyValue> getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(List<KeyValue> keyValue) {
		this.keyValue = keyValue;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getBidirectional() {
		return bidirectional;
	}

	public void setBidirectional(String bidirectional) {
		this.bidirectional = bidirectional;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public KeyStore getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public List<String> getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(List<String> errorCode) {
		this.errorCode = errorCode;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public List<Map<String, String>> getHeader() {
		return header;
	}

	public void setHeader(List<Map<String, String>> header) {
		this.header = header;
	}

	public String getResponseAdaprer() {
		return responseAdaprer;
	}

	public void setResponseAdaprer(String responseAdaprer) {
		this.responseAdaprer = responseAdaprer;
	}

	public String getRequestAdapter() {
		return requestAdapter;
	}

	public void setRequestAdapter(String requestAdapter) {
		this.requestAdapter = requestAdapter;
	}

	public String getCcsid() {
		return ccsid;
	}

	public void setCcsid(String ccsid) {
		this.ccsid = ccsid;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public String getIdle() {
		return idle;
	}

	public void setIdle(String idle) {
		this.idle = idle;
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(String connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}

	public String getCorrelation() {
		return correlation;
	}

	public void setCorrelation(String correlation) {
		this.correlation = correlation;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getThreadpool() {
		return threadpool;
	}

	public void setThreadpool(String threadpool) {
		this.threadpool = threadpool;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(String sessionCount) {
		this.sessionCount = sessionCount;
	}
}
