/*
 * Holds one unit of a batch message: an application header map and the raw body bytes, with the
 * correlation ID kept as an entry in that same map under a fixed key.
 */
package com.renribex.impls.esb.client.batch;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MessageUnit {
    private byte[] msgBody;
    private Map appHeader;
    private static final String CORRELATIONID = "correlationid";

    public MessageUnit(Map pro, byte[] msgBody) {
        appHeader = pro;
        this.msgBody = msgBody;
    }
    
    /**
     * The ID is put into the map passed in, so the caller's map gains the entry as well; a null
     * map fails here with a NullPointerException.
     */
    public MessageUnit(Map pro, byte[] msgBody, String correlationID) {
        this(pro, msgBody);
        appHeader.put(CORRELATIONID, correlationID);
    }

    public String getCorrelationID() {
        // Returns null when no ID entry exists, and the cast fails if something other than a
        // String was stored under the key.
        return (String)appHeader.get(CORRELATIONID);
    }
    
    public Map getAppHeader() {
        return appHeader;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }
    
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("\n");
    	buffer.append("**************message unit in batmessage is**************");
    	buffer.append("\n");
    	buffer.append("Header is [");
    	buffer.append(appHeader);
    	buffer.append("];");
    	buffer.append("\n");
    	buffer.append("Body is [");
        try {
        	// The body is decoded as UTF-8 only for display and is left unchanged.
        	buffer.append(new String(msgBody,"utf8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    	buffer.append("]");
    	buffer.append("\n");
    	buffer.append("**************message unit in batmessage****************");
    	buffer.append("\n");
    	return buffer.toString();
    }
}
