package com.dc.esb.dualasyn.health.impls;

/**
 * One server of detect_config.xml that the health detection probes: its address, timing, and for
 * long connections the framing of the probe's request and response.
 */
public class ServerNode {
	/**
	 * Plain holder with no checks; the ints stay 0 and the strings null unless a setter is called.
	 */
	private String type;
	private String ip;
	private int port;
	private int delay;
	private int period;
	private String name;
	private String mode;
	/**
	 * The length, begin, end and endflag values frame the probe only on long connections.
	 */
	private int length_request;
	private int length_response;
	private int begin_request;
	private int end_request;
	private int begin_response;
	private int end_response;
	private String endflag_request;
	private String endflag_response;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setLength_request(int length_request) {
		this.length_request = length_request;
	}

	public void setLength_response(int length_response) {
		this.length_response = length_response;
	}

	public int getBegin_request() {
		return begin_request;
	}

	public void setBegin_request(int begin_request) {
		this.begin_request = begin_request;
	}

	public int getEnd_request() {
		return end_request;
	}

	public void setEnd_request(int end_request) {
		this.end_request = end_request;
	}

	public int getBegin_response() {
		return begin_response;
	}

	public void setBegin_response(int begin_response) {
		this.begin_response = begin_response;
	}

	public int getEnd_response() {
		return end_response;
	}

	public void setEnd_response(int end_response) {
		this.end_response = end_response;
	}

	public void setEndflag_request(String endflag_request) {
		this.endflag_request = endflag_request;
	}

	public void setEndflag_response(String endflag_response) {
		this.endflag_response = endflag_response;
	}
}
