package com.dc.esb.monitor.model;

import java.util.List;

/**
 * The loops that the monitor application reads data from: address, loop name and ports.
 */
public class MonitorConfigModel {

	/**
	 * Null until setLoops is called, so a reader must handle a model with no loops.
	 */
	private List<Loop> loops;

	public List<Loop> getLoops() {
		return loops;
	}

	public void setLoops(List<Loop> loops) {
		this.loops = loops;
	}

	/**
	 * Ports are held as strings, so nothing here checks that they are numbers or that they are in
	 * range.
	 */
	public static class Loop {

		private String ipAddress;

		private String loopName;

		private String port;

		private String outPort;

		public String getIpAddress() {
			return ipAddress;
		}

		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}

		public String getLoopName() {
			return loopName;
		}

		public void setLoopName(String loopName) {
			this.loopName = loopName;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getOutPort() {
			return outPort;
		}

		public void setOutPort(String outPort) {
			this.outPort = outPort;
		}
	}
}
