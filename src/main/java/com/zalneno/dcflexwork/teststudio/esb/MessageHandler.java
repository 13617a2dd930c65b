/*
 * Appends a parameter map to a URL as a query string, opens a connection to it and returns the
 * response content. All three methods build the query the same way: only the value under the key
 * "id" is URL-encoded, and every other value is appended as its toString form. The two sendMessage
 * variants also write a request body named esbsession or esbmapping. In that body, each "&" is
 * replaced with "#andtag#" and the whole text is then URL-encoded as UTF-8. getMessage only reads
 * the response.
 */
package com.zalneno.dcflexwork.teststudio.esb;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageHandler{
	/**
	 * Separates the parts of a posted body; in the mapping variant it separates a service id from
	 * its xml.
	 */
	public final static String FILESEPRATOR = "@------------------------@";
	/**
	 * Separates one service record from the next in the esbmapping body.
	 */
	public final static String IDSEPRATOR = "@@@@@";
	private static final String DEFAULT_CHARSET = "UTF-8";
	public static Object sendMessage(String url,Map param,Object wfcontent,Object esbcontent,Object allto) throws IOException{
		// A "?" is added only for a non-empty map; "first" then decides whether a pair needs a
		// leading "&". For example, {method=update, id="a b"} gives url?method=update&id=a+b, with
		// the pair order set by the map's iterator.
		if(param.size()>0)url += "?";
		boolean first = true;
		for(Iterator iterator = param.keySet().iterator();iterator.hasNext();){
			Object ob = iterator.next();
				if(first){
					if(ob.equals("id")){
						url += (ob+"="+URLEncoder.encode(param.get(ob).toString(),DEFAULT_CHARSET));
					}else{
						url += (ob+"="+param.get(ob));
					}
					
					first = false;
				}else {
					if(ob.equals("id")){
						url += ("&"+ob+"="+URLEncoder.encode(param.get(ob).toString(),DEFAULT_CHARSET));
					}else{
						url += ("&"+ob+"="+param.get(ob));
					}
				}
		}
		URL ur =  new URL(url);
		System.err.println("=======devuser======消息发送url:     "+url);
		URLConnection urlc = ur.openConnection();
		// Output has to be enabled before getOutputStream below can be used to write the body.
		urlc.setDoOutput(true);
		urlc.connect();
		// The body is wfcontent, esbcontent and allto joined by FILESEPRATOR, so the three parts
		// can be split apart again on that marker.
		String temp = wfcontent.toString()+FILESEPRATOR+esbcontent.toString()+FILESEPRATOR+allto;
		System.err.println("template info:"+temp);
		// Ampersands are swapped for a marker before encoding, so the decoded body contains no raw
		// "&".
		temp = temp.replaceAll("&","#andtag#");
		String tempencode = URLEncoder.encode(temp, "UTF-8");
		System.err.println("template info------------2:esbsession="+tempencode);
		urlc.getOutputStream().write(("esbsession="+tempencode).getBytes(DEFAULT_CHARSET));
		
		// Returns whatever URLConnection.getContent yields for the response.
		return urlc.getContent();
	}
	
	/**
	 * content maps each service id to its xml, and template maps a service name to its mapping
	 * template. Both arguments are cast to Map.
	 */
	public static Object sendMessage(String url,Map param,Object content,Object template,Object out,boolean flag) throws IOException{
		if(param.size()>0)url += "?";
		boolean first = true;
		for(Iterator iterator = param.keySet().iterator();iterator.hasNext();){
			Object ob = iterator.next();
				if(first){
					if(ob.equals("id")){
						url += (ob+"="+URLEncoder.encode(param.get(ob).toString(),DEFAULT_CHARSET));
					}else{
						url += (ob+"="+param.get(ob));
					}
					
					first = false;
				}else {
					if(ob.equals("id")){
						url += ("&"+ob+"="+URLEncoder.encode(param.get(ob).toString(),DEFAULT_CHARSET));
					}else{
						url += ("&"+ob+"="+param.get(ob));
					}
				}
		}
		
		System.err.println(url);
		URL ur =  new URL(url);
		System.err.println("=======devuser======消息发送url:     "+url);
		URLConnection urlc = ur.openConnection();
		urlc.setDoOutput(true);
		urlc.connect();
		String temp ="";
		Map map = (Map)content;
		Map template1 = (Map)template;
		// With a null or empty content map no body is written, but the response is still read.
		if(map!=null && ! map.isEmpty()){
			for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {//遍历每个服务对应的xml
				String ServiceId = (String)iterator.next();
				System.err.println("ServiceID=   :"+ServiceId);
				String xml =(String)map.get(ServiceId);
				System.err.println("xml文件=:"+xml);
				// The service name is the part of the id before the first "@". For example,
				// "svcA@1" looks up template "svcA".
				String[] service = ServiceId.split("@");
				String serviceName = service[0];
				String mappingTemplate = (String)template1.get(serviceName);
				// A record is serviceId, FILESEPRATOR, xml, then "###inXml###outXml###" and the
				// mapping template. A missing template entry is concatenated as "null".
				temp = temp+ServiceId+FILESEPRATOR+xml+"###"+"inXml"+"###"+"outXml"+"###"+mappingTemplate+IDSEPRATOR; 
			}
			// Cuts the IDSEPRATOR left after the last record.
			temp = temp.substring(0,temp.lastIndexOf(IDSEPRATOR));
			temp = temp.replaceAll("&","#andtag#");
			// This encode uses UTF-8, the same charset as the other call.
			temp = URLEncoder.encode(temp, DEFAULT_CHARSET);
			temp = "esbmapping="+temp;
			urlc.getOutputStream().write(temp.getBytes(DEFAULT_CHARSET));
			System.err.println("template info:"+temp);
		}
		return urlc.getContent();
	}
	
	
	/**
	 * Builds the same query string as sendMessage and reads the response without writing a body.
	 */
	public static Object getMessage(String url,Map param) throws IOException{
		if(param.size()>0)url += "?";
		boolean first = true;
		for(Iterator iterator = param.keySet().iterator();iterator.hasNext();){
			Object ob = iterator.next();
				if(first){
					if(ob.equals("id")){
						url += (ob+"="+URLEncoder.encode(param.get(ob).toString(),DEFAULT_CHARSET));
					}else{
						url += (ob+"="+param.get(ob));
					}
					
					first = false;
				}else {
					if(ob.equals("id")){
						url += ("&"+ob+"="+URLEncoder.encode(param.get(ob).toString(),DEFAULT_CHARSET));
					}else{
						url += ("&"+ob+"="+param.get(ob));
					}
				}
		}
		URL ur =  new URL(url);
		System.err.println(url);
		URLConnection urlc = ur.openConnection();
		
		return urlc.getContent();	
	}
	
	/**
	 * Sample run of the five-argument sendMessage, with an empty allto part.
	 */
	public static void main(String[] args) {	
		Map m = new HashMap();	
		m.put("method", "updateTemplate");
		m.put("hello","中国");
		String url = "http://localhost:7001/monitor/dataService";
		try {
			sendMessage(url,m,"中国sdfgsdfgsdfgsdfgsdfg&6666dsfgsdfgsdfgsdfgdfg66666","中国sdfgsdfgsdfgsdfgsdfg&dsfgsdfgsdfgsdfgdfg","");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
