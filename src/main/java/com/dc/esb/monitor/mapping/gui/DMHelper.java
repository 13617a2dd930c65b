/*
 * Supplies service data for the mapping GUI: a parser for service strings and lookups that return
 * fixed sample lists. splitSingleService splits a string such as "appname=a;paras=x,y" into a map.
 * The lookups build a new list on each call and read no argument except the service name, which
 * picks a fixed parameter table. Names from getPreBusinessServices have tables in
 * getServiceOutParamsByName, and the first two names from getSufBusinessServices have tables in
 * getServiceInParamsByName. One shared instance is created lazily by getInstance.
 */
package com.dc.esb.monitor.mapping.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMHelper {
    private List listBusiService = null;
    private static DMHelper instance = null;
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static DMHelper getInstance(){
    	if ( instance == null ) {
    		instance = new DMHelper();
    	}
    	
    	return instance;
    }
	
    /**
     * Used as the split pattern between key=value segments; parameter lists inside a segment are
     * split on a literal comma.
     */
    public static String	sepChar = ";";
	public static String	sepParaChar = ",";
	public static String	equalChar = "=";
    public Map splitSingleService( String strSource ) {
    	Map retMap = new HashMap();
    	// Null or empty input gives an empty map.
    	if (strSource == null || "".equals(strSource)) {
    		return retMap;
    	}
    	String paras = "", wfparas = "";
    	String[] arrParas = null, arrWfparas = null;
    	// Example: "appname=a;preservice=;paras=x,y," gives appname→"a", preservice→an empty array
    	// and paras→[x, y], because split drops trailing empty strings.
    	String[] s = strSource.split(sepChar);
    	for(int i=0, length =s.length; i <length; i++) {
			// Keys must match at the start of a segment exactly, case and spacing included, or the
			// segment is skipped; a repeated key overwrites the earlier value. appname maps to a
			// String and the other keys map to String arrays.
			if (s[i].startsWith("appname=")) {
				retMap.put("appname",s[i].substring("appname=".length(), s[i].length()));
			} else if (s[i].startsWith("preservice=")) {
				paras = s[i].substring("preservice=".length(), s[i].length());
				arrParas = new String[0];
				if ( paras != null && paras.length() > 0) arrParas = paras.split(",");
				retMap.put("preservice",arrParas);
			} else if (s[i].startsWith("paras=")) {
				paras = s[i].substring("paras=".length(), s[i].length());
				arrParas = new String[0];
				if ( paras != null && paras.length() > 0) arrParas = paras.split(",");
				retMap.put("paras", arrParas);
			} else if (s[i].startsWith("wfparas=")) {
				wfparas = s[i].substring("wfparas=".length(), s[i].length());
				arrWfparas = new String[0];
				if ( wfparas != null && wfparas.length() > 0) arrWfparas = wfparas.split(",");
				retMap.put("wfparas",arrWfparas);
			}
    	}
    	
    	return retMap;
    }

    /**
     * Returns the same four names in a new list on every call; curNodeId is not read.
     */
    public List getSufBusinessServices(String curNodeId){
        try{

        	ArrayList listServcies = new ArrayList();
            listServcies.add("baseService01");
            listServcies.add("baseService02");
            listServcies.add("baseService03");
            listServcies.add("baseService04");
            return listServcies;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the same two names on every call; both have tables in getServiceOutParamsByName.
     */
    public List getPreBusinessServices(String curNodeId){
        try{
        	ArrayList listPreServcies = new ArrayList();
            listPreServcies.add("bussService02");
            listPreServcies.add("bussService55");
            return listPreServcies;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each entry is a two-element String array holding the type and then the name; an unknown name
     * yields an empty list, not null.
     */
    public List getServiceOutParamsByName(String serviceName){
    	try{
    		ArrayList listOutParams = new ArrayList();
            if ("bussService02".equals(serviceName)) {
            	String[] out = {"String","name"};
            	listOutParams.add(out);
            	out = new String[2];
            	out[0] = "boolean";
            	out[1] = "isGood";
            	listOutParams.add(out);
            	out = new String[2];
            	out[0] = "int";
            	out[1] = "price";
            	listOutParams.add(out);
            }
            if ("bussService55".equals(serviceName)) {
            	String[] out = {"String","name"};
            	listOutParams.add(out);
            	out = new String[2];
            	out[0] = "Address";
            	out[1] = "address";
            	listOutParams.add(out);
            	out = new String[2];
            	out[0] = "Date";
            	out[1] = "senddate";
            	listOutParams.add(out);
            }
            
           return listOutParams;
        }catch(Exception ex) {
           ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same {type, name} pairs as the output lookup; only baseService01 and baseService02
     * have entries.
     */
    public List getServiceInParamsByName(String serviceName){
    	try{
			ArrayList listInParams = new ArrayList();
			if ("baseService01".equals(serviceName)) {
				String[] out = {"int","length"};
				listInParams.add(out);
				out = new String[2];
				out[0] ="int";
				out[1] = "width";
				listInParams.add(out);
			}
            if ("baseService02".equals(serviceName)) {
				String[] out = {"String","name"};
				listInParams.add(out);
				out = new String[2];
				out[0] ="int";
				out[1] = "type";
				listInParams.add(out);
			}
            return listInParams;
    	}catch(Exception ex) {
           ex.printStackTrace();
    	}
    	return null;
    }

    /**
     * Always returns null.
     */
    public String getNodeDM(String nodeId){
        return null;
    }

}
