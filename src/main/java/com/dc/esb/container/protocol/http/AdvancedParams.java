package com.dc.esb.container.protocol.http;

import java.io.Serializable;

/**
 * Connection tuning of the HTTP client adapters.
 */
public class AdvancedParams implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes such
	 * as an added field.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is 0 or false until set, and no range is checked here. The code that hands these
	 * values to sockets, pools or threads decides what 0 means and which unit the timeouts are in.
	 */
	private int connectionTimeout;
	private int readTimeout;
	private int soLinger;
	private boolean tcpNoDelay;
	private int connPerHostCount;
	private int maxConnCount;
	private int readBufferSize;
	private int writeBufferSize;
	private int threadCount;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getSoLinger() {
		return soLinger;
	}

	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getConnPerHostCount() {
		return connPerHostCount;
	}

	public void setConnPerHostCount(int connPerHostCount) {
		this.connPerHostCount = connPerHostCount;
	}

	public int getMaxConnCount() {
		return maxConnCount;
	}

	public void setMaxConnCount(int maxConnCount) {
		this.maxConnCount = maxConnCount;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	public void setWriteBufferSize(int writeBufferSize) {
		this.writeBufferSize = writeBufferSize;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}


}
