/*
 * Collects the string keys and enums the monitor view uses for configuration properties, request
 * parameters and service state.
 */
package com.dc.esb.monitor.view.util;

public class MonitorConstants {
    /**
     * 是否使用uddi
     */
    public static final String ESB_UDDI_ENABLED = "esb.uddi.enabled";
    /**
     * uddiServer实现类名称
     */
    public static final String ESB_UDDI_PROCESSOR = "esb.uddi.processor";
    /**
     * uddi、inqueryURL
     */
    public static final String ESB_UDDI_INQUIRYURL = "esb.uddi.inquiryurl";
    /**
     * These are further property keys under the same esb.uddi prefix, for the publish URL, the
     * credentials and the container timeout.
     */
    public static final String ESB_UDDI_PUBLISHURL = "esb.uddi.publishurl";
    public static final String ESB_UDDI_USERNAME = "esb.uddi.username";
    public static final String ESB_UDDI_PASSWORD = "esb.uddi.password";
    public static final String ESB_UDDI_CONTAINER_TIMEOUT = "esb.uddi.container.timeout";
    /**
     * GUID names the parameter key and the GUIDTYPE_ strings are its values. The GUIDTYPE enum
     * lists four of them and has no member matching "clear".
     */
    public static final String GUID = "guidtype";
    public static final String GUIDTYPE_SELECT = "select";
    public static final String GUIDTYPE_INSERT = "insert";
    public static final String GUIDTYPE_UPDATE = "update";
    public static final String GUIDTYPE_DELETE = "delete";
    public static final String GUIDTYPE_CLEAR = "clear";

    public enum GUIDTYPE {
        SELECT, INSERT, UPDATE, DELETE
    }

    /**
     * String lookups are case-sensitive, so the mixed casing of these keys must be kept exactly:
     * for example, REVSERVICENAME is "RevServiceId" while SERVICENAME is "servicename".
     */
    public static final String DEPLOYUNITNAME = "deployunitname";
    public static final String FROMID = "fromId";
    public static final String SERVICETYPE = "serviceType";
    public static final String SERVICENAME = "servicename";
    public static final String REVSERVICENAME = "RevServiceId";
    public static final String METHODNAME = "methodname";
    public static final String WEBSERVICEURL = "webserviceurl";
    public static final String CONTAINERNAME = "containername";
    public static final String MESSAGE = "MESSAGE";
    public static final String MESSAGECODE = "MessageCode";
    public static final String MESSAGECONTENT = "MessageContent";
    /**
     * Keys for reversal and journal log settings, followed by keys for flow numbers and location.
     */
    public static final String REVERSAL_THREADNUMBER = "ReversalThreadNumber";
    public static final String REVERSAL_QUEUECAPACITY = "ReversalQueueCapacity";
    public static final String REVERSAL_TYPE = "ReversalType";
    public static final String REVERSAL_BINDATE = "RevBinDate";
    public static final String JOURNALLOG_THREADNUMBER = "JournallogThreadNumber";
    public static final String ESBFLOWNO = "ESBFlowNo";
    public static final String REQFLOWNO = "ReqFlowNo";
    public static final String RESPFLOWNO = "RespFlowNo";
    public static final String LOCATIONID = "LocationId";

    public static final String LOG4J_CONFIGCONTENT = "Log4jConfigContent";
    public static final String LOG4J_CONFIGTYPE = "Log4jConfigType";
    /**
     * Unlike the two keys above it, this value is a file name, not a lookup key.
     */
    public static final String LOG4J_FILENAME = "log4j.properties";
    /**
     * Declaration order gives each status its ordinal, from UNKNOWN at 0 to STOPPED at 5, so
     * inserting a member in the middle shifts every later ordinal.
     */
    public enum SERVICESTATUS {
        UNKNOWN,
        DEPLOYED,
        BEGINNING,
        RUNNING,
        STOPPING,
        STOPPED
    }


    /**
     * This enum shares its name with the string constant SERVICETYPE. Java keeps fields and nested
     * types apart, so MonitorConstants.SERVICETYPE means the string in an expression and this enum
     * where a type is expected.
     */
    public enum SERVICETYPE {
        CORE,
        NORMAL
    }
}
