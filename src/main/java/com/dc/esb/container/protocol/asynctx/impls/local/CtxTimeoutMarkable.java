package com.dc.esb.container.protocol.asynctx.impls.local;

/**
 * A cached context's key with the time it was sent and its timeout, patrolled by
 * CtxTimeoutMarcher.
 */
public class CtxTimeoutMarkable {

	/**
	 * The key names the cached context; sendTime and timeout are set independently and default to
	 * 0 until set.
	 */
	private String key;
	private long sendTime;
	private long timeout;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
