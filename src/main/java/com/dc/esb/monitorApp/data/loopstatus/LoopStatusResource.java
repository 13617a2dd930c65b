package com.dc.esb.monitorApp.data.loopstatus;


public class LoopStatusResource {

	private String loop;
	private int status;

	public String getLoop() {
		return loop;
	}

	public void setLoop(String loop) {
		this.loop = loop;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	@Override
	public String toString() {
		// JSON built by hand, with loop written as a string and status as a number.
		return "{\"loop\":\"" + loop + "\",\"status\":" + status + "}";
	}
}
