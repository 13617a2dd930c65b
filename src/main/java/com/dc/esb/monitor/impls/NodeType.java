/*
 * Looks up a node's type flags in the database and tests single bits of them. getNodeType runs the
 * template getnodetype01 through DBProcessHelper, and each contains method calls it again, so
 * every check is a fresh query.
 */
package com.dc.esb.monitor.impls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NodeType {
	/**
	 * Passes the argument as both name and location and parses paramvalue from the first row only.
	 * No rows, a non-numeric value or any thrown error all give 0, and with 0 every contains check
	 * is false.
	 */
	public static int getNodeType(String location){
			String sql = "getnodetype01";
			Map<String,Object> param = new HashMap<String, Object>();
			param.put("name", location);
			param.put("location", location);
			
			try {
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
				for(Iterator<Map<String,String>> iterator = rest.iterator();iterator.hasNext();){
					Map<String,String> item = iterator.next();
					return Integer.parseInt(item.get("paramvalue"));
				}
			} catch (Throwable e) {
			}
			return 0;
		
	}
	public static boolean containsKernal(String name){
		int type = getNodeType(name);
		// Tests bit 4; for a type of 5, this check and containsIn are true while containsOut is
		// false.
		return (type&4) == 4;
	}
	public static boolean containsIn(String name){
		int type = getNodeType(name);
		return (type&1) == 1;
	}
	public static boolean containsOut(String name){
		int type = getNodeType(name);
		return (type&2) == 2;
	}
}
