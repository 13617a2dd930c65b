package com.dc.esb.container.protocol.asynctx.impls;

/**
 * One &lt;local&gt; or &lt;remote&gt; entry of protocol/context_dispatch.xml: where contexts are
 * put or got, and how many sessions serve it.
 */
public class CtxDispatchInfo {

	private String providerURL;
	private String queueName;
	private int sessionCount;

	public CtxDispatchInfo(String providerURL, String queueName, int sessionCount) {
		this.providerURL = providerURL;
		this.queueName = queueName;
		this.sessionCount = sessionCount;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public String getQueueName() {
		return queueName;
	}

	public int getSessionCount() {
		return sessionCount;
	}
}
