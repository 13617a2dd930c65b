/*
 * Holds the property keys and fixed values shared by token requests and replies, status queries
 * and table operations. Most fields are public static but not final, so any code can reassign them
 * at runtime; only the fields marked final are constants.
 */
package com.dc.esb.flowcontrol.impl.util;

public class TokenKeywords {
    public static String PROCESSTYPE = "PROCESSTYPE";
    public static String CONSUMERID = "CONSUMERID";
    public static String SERVICEID = "SERVICEID";
    public static String CHANNELSYSID = "CHANNELSYSID";
    public static String SERVICESYSID = "SERVICESYSID";
    public static String TOKENID = "TOKENID";
    public static String MESSAGE = "MESSAGE";
    public static String TOKEN_INFO = "TOKEN_INFO";
    public static String TOKEN_PRIORITY = "TOKEN_PRIORITY";
    public static String DIMENSION = "DIMENSION";
    public static String KEYWORD = "KEYWORD";
    public static String MULTI_DATE = "MULTI_DATE";
    public static String DATE = "DATE";
    public static String WEEK = "WEEK";
    public static String MONTH = "MONTH";
    public static String YEAR = "YEAR";
    public static String KEYWORDSLIST = "KEYLIST";
    /**
     * ISDEFAULTMAINSERVER and DEFAULT hold the same text, so both refer to one property key.
     */
    public static String ISDEFAULTMAINSERVER = "DEFAULT";
    public static String DEFAULT = "DEFAULT";
    /**
     * ISMAIN and NOTMAIN hold the text forms of the boolean values true and false.
     */
    public static String ISMAIN = "true";
    public static String NOTMAIN = "false";
    public static String MAINSERVER="MAINSERVER";
    public static String ERRORMESSAGE="ERRORMESSAGE";
    public static String REQUISITONPRO="REQUISITONPRO";
    public static String RESTOREPRO="RESTOREPRO";
    public static String ISADMINSERVER="ISADMINSERVER";
    public static String STARTUPTIME="STARTUPTIME";
    public static String MAINSERVERVALIDATEPRO="MAINSERVERVALIDATEPRO";
    public static String TABLENAME="TABLENAME";
    public static String TABLEPROTYPE="TABLEPROTYPE";
    public static String ESB_FLOW_CTRL="ESB_FLOW_CTRL";
    public static String ESB_FAULT_PROV="ESB_FAULT_PROV";
    public static String FAULT_FLAG="FAULT_FLAG";
    /**
     * A status query sets STATUSSHOWTYPE to ALL for totals across every dimension, or to a single
     * dimension name; the reply carries TOTAL and USEDSIZE.
     */
    public static String STATUSSHOWTYPE="STATUSSHOWTYPE";
    public static String ONLY="ONLY";
    public static String ALL="ALL";
    public static String TOTAL="TOTAL";
    public static String USEDSIZE="USEDSIZE";
    public static String PARAMETERUPDATEPRO="PARAMETERUPDATEPRO";
    public static final String PARAMETERINIT = "PARAMETERINIT";
    public static String STATUSSHOWPRO="STATUSSHOWPRO";
	/**
	 * Unlike the upper-case keys above, these three keys are written in lower or mixed case.
	 */
	public static String SERVICENAME = "serviceName";
	public static String LOCATIONNAME = "locationName";
	public static String ISCLIENT = "isclient";
	
	public static final String MAX = "MAX";
    
    /**
     * Names of the four table operations, all in lower case.
     */
    public static final String TABALEPRO_INSERT = "insert";
    public static final String TABALEPRO_DELETE = "delete";
    public static final String TABALEPRO_UPDATE = "update";
    public static final String TABALEPRO_SELECT = "select";
    /**
     * SUCCESS is the MESSAGE value that a status reply carries.
     */
    public static final String SUCCESS="success";
    
    public static final String CONSUMER = "Consumer";
    public static final String SERVICE = "Service";
    public static final String CONSUMER_SERVICE = "Consumer_Service";
    public static final String CLUSTER = "Cluster";    
    
    
}
