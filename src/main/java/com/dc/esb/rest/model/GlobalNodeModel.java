/*
 * Serializable description of a node and its loops: id, name, type, monitor port and loop count as
 * strings, plus a list of LoopModel. A Gson that skips unannotated fields writes every instance
 * field, since each carries @Expose.
 */
package com.dc.esb.rest.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class GlobalNodeModel {
	/**
	 * Type codes as strings; the NODE_STOREFORWARD value 7 is declared before NODE_RESERVAL's 6.
	 * These are static but not final, so any assignment changes them for every reader.
	 */
	public static String NODE_CENTER="1";
	public static String NODE_JOURNAL="2";
	public static String NODE_FLOWCTR="3";
	public static String NODE_LOGCTR="4";
	public static String NODE_MONTIORCTR="5";
	public static String NODE_STOREFORWARD="7";
	public static String NODE_RESERVAL="6";
	
	@Expose
	private String nodeId;
	@Expose
	private String nodeName;
	@Expose
	private String type;
	@Expose
	private String monitorport;
	@Expose
	private String loopnum;
	@Expose
	private List<LoopModel> loops; 
	
	public String getMonitorport() {
		return monitorport;
	}
	public void setMonitorport(String monitorport) {
		this.monitorport = monitorport;
	}
	public GlobalNodeModel() {
		super();
	}
	/**
	 * Sets only id and name; type, port, loop count and loops stay null.
	 */
	public GlobalNodeModel(String nodeid, String nodename) {
		super();
		this.nodeId = nodeid;
		this.nodeName = nodename;
	}
	public List<LoopModel> getLoops() {
		return loops;
	}
	public void setLoops(List<LoopModel> loops) {
		this.loops = loops;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLoopnum() {
		return loopnum;
	}
	public void setLoopnum(String loopnum) {
		this.loopnum = loopnum;
	}
}
