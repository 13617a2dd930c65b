/*
 * Holds the parsed health-detection settings: whether detection is enabled, the probe message sent
 * to every server, and the server nodes in file order. getServerNodes returns the live list, not a
 * copy.
 */
package com.dc.esb.dualasyn.health.impls;

import java.util.ArrayList;

//健康检测xml文件相对应的结构类
public class DetectXMLStructue {
	private boolean used = false;
	private String detect_message = null;
	private ArrayList<ServerNode> serverNodes = new ArrayList<ServerNode>();

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public String getDetect_message() {
		return detect_message;
	}

	public void setDetect_message(String detectMessage) {
		detect_message = detectMessage;
	}

	public ArrayList<ServerNode> getServerNodes() {
		return serverNodes;
	}

	public void addServerNodes(ServerNode server) {
		this.serverNodes.add(server);
	}

}
