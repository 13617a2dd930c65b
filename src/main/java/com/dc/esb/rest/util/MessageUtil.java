/*
 * Reads list replies in the Message4Query shape that Message produces. hasResult checks that the
 * total is above zero. getRows returns the "rows" member as text only in that case and null
 * otherwise.
 */
package com.dc.esb.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class MessageUtil {
	public static boolean hasResult(String message){
		 Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
         Message4Query result = gson.fromJson(message, Message4Query.class);
         return result.getTotal() > 0 ? true : false;
	}
	
	public static String  getRows(String message){
		if(hasResult(message)){
			try {
				JSONObject jsonObj = new JSONObject(message);
				return jsonObj.getString("rows").toString();
			} catch (Exception e) {
				// Any parse or lookup failure is printed and returns null, the same as a reply
				// with no rows.
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}
}
