/*
 * Builds a JSON status reply that always has resultCode and has resultMsg only for non-blank text,
 * so (1, "  ") gives {"resultCode":1}.
 */
package com.dc.esb.container.launcher.sarload;

import org.json.JSONObject;

public class BuildResultHelper {

	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	
	public static String buildResponse(int statusCode, String statusMsg){
		JSONObject rs = new JSONObject();
		rs.put("resultCode", statusCode);
		if(statusMsg!=null&&statusMsg.trim().length()>0){
			rs.put("resultMsg", statusMsg);
		}
		return rs.toString();
	}
	
}
