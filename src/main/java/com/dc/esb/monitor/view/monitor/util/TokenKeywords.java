/*
 * Holds named string constants, many equal to their own field name and a few in lower or mixed
 * case, plus two shared lists of location and service names that the add methods grow without
 * duplicates.
 */
package com.dc.esb.monitor.view.monitor.util;

import java.util.ArrayList;
import java.util.List;

public class TokenKeywords {
	/**
	 * Fields without final are public and static, so any code can reassign them at run time; only
	 * the fields marked final keep their values.
	 */
	public static String PROCESSTYPE="PROCESSTYPE";
	public static String CONSUMERID="CONSUMERID";
	public static String SERVICEID="SERVICEID";
	public static String TOKENID="TOKENID";
	public static String TOKEN_PRIORITY="TOKEN_PRIORITY";	//令牌优先级
	public static String TOKEN_INFO="TOKEN_INFO";
	public static String DIMENSION="DIMENSION";
	public static String KEYWORD="KEYWORD";
	public static String MESSAGE="MESSAGE";
	public static String MULTI_DATE="MULTI_DATE";
	public static String DATE="DATE";
	public static String WEEK="WEEK";
	public static String MONTH="MONTH";
	public static String YEAR="YEAR";
	public static String ERRORMESSAGE="ERRORMESSAGE";
	public static String REQUISITONPRO="REQUISITONPRO";					//令牌申请
	public static String RESTOREPRO="RESTOREPRO";						//令牌还原
	public static String ISADMINSERVER="ISADMINSERVER";
	public static String STARTUPTIME="STARTUPTIME";
	public static String MAINSERVERVALIDATEPRO="MAINSERVERVALIDATEPRO";	//验证主服务协议
	public static String TABLENAME="TABLENAME";
	public static String TABLEPROTYPE="TABLEPROTYPE";
	
	public static String ESB_FLOW_CTRL="ESB_FLOW_CTRL";
	public static String ESB_FAULT_PROV="ESB_FAULT_PROV";
	public static String FAULT_FLAG="FAULT_FLAG";
	
	public static String STATUSSHOWTYPE = "STATUSSHOWTYPE";
	public static String ONLY = "ONLY" ;
	public static String ALL = "ALL";
	public static String TOTAL = "TOTAL";
	public static String USEDSIZE = "USEDSIZE";
	
	public static String PARAMETERUPDATEPRO = "PARAMETERUPDATEPRO";
	public static final String PARAMETERINIT="PARAMETERINIT";
	public static String STATUSSHOWPRO = "STATUSSHOWPRO";
	
	/**
	 * Unlike most keys here, these values are mixed or lower case, so they match only text written
	 * in exactly that case.
	 */
	public static String SERVICENAME="serviceName";
	public static String LOCATIONNAME="locationName";
	public static String FAULTLOCATION="FaultLocation";
	public static String ISCLIENT = "isclient";
	
	public static final String MAX="MAX";
	
	/**
	 * Lower-case operation words, kept apart from the upper-case keys above.
	 */
	public static final String TABALEPRO_INSERT="insert";
	public static final String TABALEPRO_DELETE="delete";
	public static final String TABALEPRO_UPDATE="update";
	public static final String TABALEPRO_SELECT="select";
	public static final String SUCCESS="success";
	
	public static final String CONSUMER = "Consumer";
	public static final String SERVICE = "Service";
	
	public static final String CONSUMER_SERVICE = "Consumer_Service";
	
	/**
	 * Static and public, so every caller shares the same two lists; they start empty and the add
	 * methods below append to them.
	 */
	public static List<String> FLOWCONTROL_LOCATION=new ArrayList<String>();
	public static List<String> FLOWCONTROL_SERVICE=new ArrayList<String>();
	/**
	 * Starts as an empty string and is not final, so it holds whatever was last assigned.
	 */
	public static String FAULT_LOCATION = "";
	/**
	 * The contains check, using case-sensitive String.equals, keeps each name at most once; a
	 * repeated name is ignored. Because ArrayList accepts null, null can be stored once.
	 */
	public static void addFLOWCONTROL_LOCATION(String _locationName){
		if(!FLOWCONTROL_LOCATION.contains(_locationName)){
			FLOWCONTROL_LOCATION.add(_locationName);
		}
	}
	
	public static void addFLOWCONTROL_SERVICE(String _serviceName){
		if(!FLOWCONTROL_SERVICE.contains(_serviceName)){
			FLOWCONTROL_SERVICE.add(_serviceName);
		}
	}
}
