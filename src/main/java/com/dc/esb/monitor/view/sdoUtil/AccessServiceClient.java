/*
 * Posts a JSON query to a fixed journal-query HTTP endpoint and returns the reply text.
 * sendMessage wraps the header and body maps as the "header" and "body" members of one object,
 * serializes it with Gson, sends it through HTTPConnecter and decodes the reply. main shows the
 * expected shape: a header from MessageUtil.buildHeader, and a body whose "condition" list holds
 * key/value/optype filter maps.
 */
package com.dc.esb.monitor.view.sdoUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 使用sdo获得数据的客户端
 */
public class AccessServiceClient {
	
	public static String sendMessage(Map<String, Object> header, Map<String, Object> body) throws Exception {
		HTTPConnecter httpConn = new HTTPConnecter("http://127.0.0.1:9525/Journal/QueryJournalInfoDetail");
		String resp = null;
        try{
        	Map<String, Object> message = new HashMap<String, Object>();
    		message.put("header", header);
    		message.put("body", body);
    		Gson gson = new Gson();
    		// sendSyn returns Object, and the cast to byte[] relies on it returning the bytes it
    		// read. Both the request and the reply use UTF-8.
    		resp = new String((byte[])httpConn.sendSyn(gson.toJson(message).getBytes("UTF-8"), 30), "UTF-8");
        	return resp;
        }catch(Exception e){
        	throw e;
        }     
	}
		
	public static void main(String[] args){
		Map<String, Object> header = MessageUtil.buildHeader(1, 10);
		Map<String, Object> body = new HashMap<String, Object>();
		Map map = new HashMap<String, Object>();
		map.put("key","esbflowno");
		List list1=new ArrayList();
		list1.add("Node004-Road004-local_in-20160829124716-000000");
		map.put("value", list1);
		map.put("optype", "eq");

		Map map1 = new HashMap<String, Object>();
		map1.put("key","flowstepid");
		List list2=new ArrayList();
		list2.add("1");
		map1.put("value", list2);
		map1.put("optype", "eq");

		List list5 = new ArrayList();
		list5.add(map);
		list5.add(map1);
		body.put("condition",list5);

		try {
			String sendMessage = AccessServiceClient.sendMessage(header, body);
			System.out.println(sendMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
