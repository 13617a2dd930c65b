/*
 * Checked server exception that can build its message from a numeric error code. It looks up the
 * code's description in a static table filled once at class load. String constructors bypass the
 * table and carry no code.
 */
package com.dc.esb.dualasyn.interfaces.exception;

import java.util.Hashtable;

public class ServerException extends Exception {


    public static final int TIMEOUT = 1000;

    public static final int CONFIG_ERROR = 1001;
    //communicate error will happen in any communications(cs or ms) scene.
    public static final int COMMUNICATION_ERROR = 1003;
    //internal error happen when invalidate logic occur or any other failures.
    public static final int INTERNAL_ERROR = 1004;

    public static final String TIMEOUT_DESC = "timeout";
    
    public static final int SERVERPROTOCOLADAPTER_ERROR = 1002;

    public static final int ILLEGAL_HEADER_ERROR = 1005;

    private static final String CONFIG_ERROR_DESC = "dual asynApp config error";

    private static final String COMMUNICATION_ERROR_DESC = "communication error";

    private static final String INTERVAL_ERROR_DESC = "interval_error";

    private static final String ILLEGAL_HEADER_ERROR_DESC = "illegal_header_error";

    private static final String SERVERPROTOCOLADAPTER_ERROR_DESC = "serverprotocoladapter_error";
    
    private static final String INNER_SERVER_EXCEPTION_DESC = "inner_server_exception";

    public static final int INNER_SERVER_EXCEPTION = 1009;

    /**
     * Keys are autoboxed Integer codes, so an int code passed to get matches the stored entries.
     */
    private static final Hashtable table = new Hashtable();

    static {
        table.put(TIMEOUT, TIMEOUT_DESC);
        table.put(CONFIG_ERROR, CONFIG_ERROR_DESC);
        table.put(COMMUNICATION_ERROR, COMMUNICATION_ERROR_DESC);
        table.put(INTERNAL_ERROR, INTERVAL_ERROR_DESC);
        table.put(ILLEGAL_HEADER_ERROR, ILLEGAL_HEADER_ERROR_DESC);
        table.put(SERVERPROTOCOLADAPTER_ERROR,SERVERPROTOCOLADAPTER_ERROR_DESC);
        table.put(INNER_SERVER_EXCEPTION,INNER_SERVER_EXCEPTION_DESC);
    }


    /**
     * Builds "\nerror_code: <code> ; error desc: <desc>\ndetail: <cause>". For example, code 1000
     * with cause null gives desc "timeout" and detail "null". An unmapped code gives desc "null"
     * because Hashtable.get returns null.
     */
    public ServerException(int errorCode, Throwable cause) {
        super("\nerror_code: " + errorCode + " ; error desc: " + table.get(errorCode)
                + "\n" + "detail: " + cause, cause);

    }
    public ServerException(String desc){
    	super(desc);
    }
    
    public ServerException(String desc,Exception cause){
    	super(desc,cause);
    }
}
