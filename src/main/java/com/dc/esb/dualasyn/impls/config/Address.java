package com.dc.esb.dualasyn.impls.config;

/**
 * A queue of the dual-async node: the message server it lives on (providerurl, e.g.
 * tcp://127.0.0.1:9101), its name, how many sessions serve it and whether its listeners select on
 * this node's location. Two addresses are the same queue when server and name match.
 */
public class Address {

	private String serveruri;

	private String queueName;

	/**
	 * One session unless sessioncount says otherwise.
	 */
	private int sessionCount = 1;

	/**
	 * Listeners select on location unless the queue says "false".
	 */
	private boolean locationDepended = true;

	public String getServeruri() {
		return serveruri;
	}

	public void setServeruri(String serveruri) {
		this.serveruri = serveruri;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public boolean isLocationDepended() {
		return locationDepended;
	}

	/**
	 * "false" in any case clears it; any other text sets it.
	 */
	public void setLocationDepended(String locationDepended) {
		// Null also sets it, as it is not "false".
		this.locationDepended = !"false".equalsIgnoreCase(locationDepended);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Address)) {
			return false;
		}
		Address other = (Address) obj;
		// Null fields compare as "null". Session count and location dependence are ignored, so
		// addInbox will not add a changed copy of a queue it already holds.
		return String.valueOf(serveruri).equals(String.valueOf(other.serveruri))
				&& String.valueOf(queueName).equals(String.valueOf(other.queueName));
	}

	public int hashCode() {
		// Uses the same two fields as equals, so equal addresses hash alike.
		return String.valueOf(serveruri).hashCode() * 31 + String.valueOf(queueName).hashCode();
	}

	public String toString() {
		return serveruri + "/" + queueName;
	}
}
