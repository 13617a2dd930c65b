/*
 * Collects attribute additions, removals and updates for one metadata element, grouped by each
 * node's current path. Each kind keeps a map from path to its keys (with values for add and
 * update), created on first use, plus a list that receives a reference to that map on every call.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.monitor.interfaces.metadata.manager.IModifyObject;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyNodeAttribute implements IModifyObject {
	private List<Map> addList = new ArrayList<Map>();
	private Map<String, Map<String,String>> addMap;

	private Map<String, Map<String,String>> updateMap;

	private Map<String, List<String>> removeMap;

	private List<Map> removeList = new ArrayList<Map>();

	private List<Map> updateList = new ArrayList<Map>();

	/**
	 * A later value for the same key on the same path overwrites the earlier one in the per-path
	 * map.
	 */
	public void addModifyNodeAttri(IMetadataNode node, String key, String value) {
		Map<String,String> nodeMap = null;
		if(addMap==null)
			addMap = new HashMap<String, Map<String,String>>();
		String path=node.getCurrentNodePath();
		if (addMap.containsKey(path)) {
			nodeMap = addMap.get(path);
			nodeMap.put(key, value);
		} else {
			nodeMap = new HashMap<String,String>();
			nodeMap.put(key, value);
			addMap.put(path, nodeMap);
		}
		// The same map object is appended on every call, so after two adds on path "/a" with keys
		// k1 and k2, addList has two entries that are both the one map {"/a": {k1, k2}}.
		addList.add(addMap);
	}

	/**
	 * Each removal appends the key to the path's list, so removing one key twice leaves it listed
	 * twice.
	 */
	public void removeModifyNodeAttri(IMetadataNode node, String key) {
		List<String> list = null;
		if(removeMap==null)
			removeMap = new HashMap<String, List<String>>();
		String path=node.getCurrentNodePath();
		if (removeMap.containsKey(path)) {
			list = removeMap.get(path);
			list.add(key);
		} else {
			list = new ArrayList<String>();
			list.add(key);
			removeMap.put(path, list);
		}
		removeList.add(removeMap);
	}

	public void updateModifyNodeAttri(IMetadataNode node, String key, String value) {
		Map<String,String> nodeMap = null;
		if(updateMap==null)
			updateMap = new HashMap<String, Map<String,String>>();
		String path=node.getCurrentNodePath();
		if (updateMap.containsKey(path)) {
			nodeMap = updateMap.get(path);
			nodeMap.put(key, value);
		} else {
			nodeMap = new HashMap<String,String>();
			nodeMap.put(key, value);
			updateMap.put(path, nodeMap);
		}
		updateList.add(updateMap);
	}

	public List getAddModifyObject() {
		return addList;
	}

	public List getRemoveModifyObject() {
		return removeList;
	}

	public List getUpdateModifyObject() {
		return updateList;
	}
}
