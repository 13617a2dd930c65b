/*
 * Reads the node-keyed nested Hashtable from ConfigFileReader.getNodeDynaInfoMap() on every call
 * and returns either its keys or one node's inner table as raw Lists. Integer type codes are first
 * translated to node names, then resolved as a name lookup. A missing or empty map gives an empty
 * list rather than null.
 */
package com.zalneno.dcflexwork.studio.node.dynamic;

import com.zalneno.dcflexwork.common.ConfigFileReader;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DynaAttribute implements DynaAttributeInterFace {
	public DynaAttribute() {
		
	}
	/**
	 * Returns the keys of the inner Hashtable stored under nodeName, in Hashtable enumeration
	 * order rather than insertion order.
	 */
	public List getChildNodeName(String nodeName){
		List list = new ArrayList();
		Hashtable hash = ConfigFileReader.getNodeDynaInfoMap();
		if(hash==null||hash.isEmpty())return list;
		// The cast assumes every value in the outer map is itself a Hashtable.
		Hashtable hashtable = (Hashtable)hash.get(nodeName);
		if(hashtable==null||hashtable.isEmpty())return list;
		Enumeration e= hashtable.keys();
		while(e.hasMoreElements()){
			list.add(e.nextElement());
		}
		return list;
	}
	
	public List getAllNodeName() {
		List list = new ArrayList();
		Hashtable hash = ConfigFileReader.getNodeDynaInfoMap();
		if(hash==null||hash.isEmpty())return list;
		Enumeration e= hash.keys();
		while(e.hasMoreElements()){
			list.add(e.nextElement());
		}
		return list;
	}
	
	public List getAttribute(String nodeName) {
		List list = new ArrayList();
		Hashtable hash = ConfigFileReader.getNodeDynaInfoMap();
		if(hash==null||hash.isEmpty())return list;
		Hashtable hashtable = (Hashtable)hash.get(nodeName);
		if(hashtable==null||hashtable.isEmpty())return list;
		// The whole inner table is added as the only element, so a non-empty result always has
		// size one.
		list.add(hashtable);
		return list;
	}

	public static void main(String[] args) {
		DynaAttribute dy = new DynaAttribute();
		ConfigFileReader.getInstance();
		dy.getAllNodeName();
		dy.getChildNodeName(24);
	}
	public List getChildNodeName(int type) {
		// For example, type 24 resolves to "multicast" and returns that node's child keys.
		return this.getChildNodeName(getNodeInfo(type));
	}
	// Maps a node type code to the node name used in the dynamic attribute config.
	private String getNodeInfo(int type){
		String nodeinfo="";
		// Codes 1, 11 and 13 all map to "from", and any unlisted code leaves nodeinfo empty.
		switch(type){
			case 28:{nodeinfo="choice";break;}
			case 24:{nodeinfo="multicast";break;}
			case 12:{nodeinfo="conditionmulti";break;}
			case 23:{nodeinfo="pipeline";break;}
			case 26:{nodeinfo="catch";break;}
			case 22:{nodeinfo="loop";break;}
			case 11:{nodeinfo="from";break;}
			case 13:{nodeinfo="from";break;}
			case 14:{nodeinfo="mapping";break;}
			case 101:{nodeinfo="process";break;}
			case 1:{nodeinfo="from";break;}
			case 10:{nodeinfo="to";break;}
			case 2:{nodeinfo="end";break;}
			case 25:{nodeinfo="try";break;}
			case 27:{nodeinfo="finally";break;}
		}
		return nodeinfo;
	}
}
