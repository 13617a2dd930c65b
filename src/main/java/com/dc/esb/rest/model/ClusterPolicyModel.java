package com.dc.esb.rest.model;

import com.google.gson.annotations.Expose;

/**
 * @category 注释：Esb主备规则实体类
 *
 */
public class ClusterPolicyModel {
	
	@Expose
	private String loopid;
	@Expose
	private String state;
	@Expose
	private String interval;
	@Expose
	private String timeout;
	
	/**
	 * The no-argument constructor leaves every field null.
	 */
	public ClusterPolicyModel(){
		
	}
	
	public ClusterPolicyModel(String loopid, String state, String interval, String timeout){
		this.loopid = loopid;
		this.state = state;
		this.interval = interval;
		this.timeout = timeout;
	}

	/**
	 * @return the loopid
	 */
	public String getLoopid() {
		return loopid;
	}

	/**
	 * @param loopid the loopid to set
	 */
	public void setLoopid(String loopid) {
		this.loopid = loopid;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the interval
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(String interval) {
		this.interval = interval;
	}

	/**
	 * @return the timeout
	 */
	public String getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
}
