/*
 * Keeps, for each center node name, the list of loops attached to it; adding creates the list on a
 * node's first loop, and deletes remove one loop or the whole node.
 */
package com.renribex.impls.esb.admin.cluster;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 中心节点与 loop 的对应关系
 */
public class ClusterRelation {

	private static ClusterRelation instance = new ClusterRelation();

	private Map<String, List<String>> relation = new HashMap<String, List<String>>();

	private ClusterRelation() {
	}

	public static synchronized ClusterRelation Instance() {
		return instance;
	}

	public synchronized void addEsb(String node, String loop) {
		List<String> loopList = relation.get(node);
		if (loopList == null) {
			loopList = new LinkedList<String>();
			relation.put(node, loopList);
		}
		// The same loop can be added twice; deleteLoop's List.remove then drops only the first
		// match.
		loopList.add(loop);
	}
	
	/**
	 * Not synchronized; returns the live list, or null for an unknown node.
	 */
	public List<String> getLoopList(String nodeName){
		return relation.get(nodeName);
	}

	public synchronized void deleteLoop(String node, String loop) {

		List<String> esbList = relation.get(node);
		if (esbList != null) {
			esbList.remove(loop);
		}

	}

	public synchronized void deleteNode(String node) {
		relation.remove(node);
	}
}
