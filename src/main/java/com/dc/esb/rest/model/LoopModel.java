/*
 * Serializable description of one loop: id, name, owning node id, IP, type, a LoopControlPolicy
 * and the strings mi, ditest, ri and moi. Every instance field carries @Expose, so a Gson that
 * skips unannotated fields writes all of them, including the policy object.
 */
package com.dc.esb.rest.model;

import com.renribex.impls.esb.admin.cluster.LoopControlPolicy;
import com.google.gson.annotations.Expose;

public class LoopModel {
	/**
	 * Static but not final, so an assignment changes them for every reader; type is a free string
	 * and nothing here restricts it to these values.
	 */
	public static String LOOP_FLOW_MASTER="master";
	public static String LOOP_FLOW_SUBER="suber";
	@Expose
	private String loopId;
	@Expose
	private String loopName;
	@Expose
	private String nodeId;
	@Expose
	private String loopIp;
	@Expose
	private String type;
	@Expose
	private String mi;
	@Expose
	private String ditest;
	@Expose
	private String ri;
	@Expose
	private String moi;
	public String getMoi() {
		return moi;
	}
	public void setMoi(String moi) {
		this.moi = moi;
	}
	public String getRi() {
		return ri;
	}
	public void setRi(String ri) {
		this.ri = ri;
	}
	public String getMi() {
		return mi;
	}
	public void setMi(String mi) {
		this.mi = mi;
	}
	public String getDitest() {
		return ditest;
	}
	public void setDitest(String ditest) {
		this.ditest = ditest;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Held by reference; the setter stores the given policy object without copying it.
	 */
	@Expose
	private LoopControlPolicy policy;
	public String getLoopId() {
		return loopId;
	}
	public void setLoopId(String loopId) {
		this.loopId = loopId;
	}
	public String getLoopName() {
		return loopName;
	}
	public void setLoopName(String loopName) {
		this.loopName = loopName;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getLoopIp() {
		return loopIp;
	}
	public void setLoopIp(String loopIp) {
		this.loopIp = loopIp;
	}
	public void setPolicy(LoopControlPolicy policy) {
		this.policy = policy;
	}
	public LoopControlPolicy getPolicy() {
		return policy;
	}
}
