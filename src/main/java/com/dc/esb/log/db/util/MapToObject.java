/*
 * Copies the entries of a map into a new BasicDBObject so the result can go to the MongoDB driver,
 * reached through a lazily created shared instance.
 */
package com.dc.esb.log.db.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Map;

public class MapToObject {

	private static MapToObject map2object=null;
	
	public static MapToObject getInstance(){
		if(map2object==null){
			map2object=new MapToObject();
		}
		return map2object;
	}
	
	 public  DBObject getObject(Map<String, Object> map) {
	        DBObject object = new BasicDBObject();
	        object.putAll(map);
	        return object;
	    }
	
   
}
