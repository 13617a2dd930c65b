/*
 * Holds the HTTP settings for one side of an exchange: URI, method, content type, server type,
 * encoding, read action code and headers, each defaulting to a value from HTTPConstants. setURI
 * rewrites the host through HostMappingManager before storing, so getURI returns the mapped
 * address rather than the configured one. HTTPProtocolConfig keeps three instances (common,
 * request, response), and HTTPDataHandler reads them when sending and parsing messages.
 */
package com.dc.esb.container.protocol.http;

import com.dc.esb.container.hostmapping.HostMappingManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HTTPBaseConfig implements Serializable {
    private String uri = null;
    private String method = HTTPConstants.DEFAULT_POST_MOETHOD;
    private String contentType = HTTPConstants.DEFAULT_CONTENT_TYPE;
    private String serverType = HTTPConstants.DEFAULT_JETTY_SERVER;
    private String encoding = HTTPConstants.DEFAULT_ENCODING;
    private int action = HTTPConstants.DEFAULT_ACTION_TOSTRING;
    private Map<String, String> headers = new HashMap<String, String>(16);

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getEncoding() {

        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {

        // 将URI中的主机名按主机映射替换
        StringBuffer buffer = new StringBuffer();
        // The uri must be non-null, since split is called on it directly. Exactly one "//" must be
        // present: a URI with no "//", or with another "//" later in it, splits into a length
        // other than 2 and is stored unchanged.
        String[] profixStrs = uri.split("//");
        if (profixStrs.length == 2) {
            String prefix = profixStrs[0];
            buffer.append(prefix).append("//");
            String postfix = profixStrs[1];
            String[] postStrs = postfix.split(":");
            String sourceHost = postStrs[0];
            String hostRest = "";
            int slash = sourceHost.indexOf('/');
            if (slash >= 0) {
                hostRest = sourceHost.substring(slash);
                sourceHost = sourceHost.substring(0, slash);
            }
            buffer.append(HostMappingManager.getInstance().mapping(sourceHost)).append(hostRest);
            int index = 0;
            for (String s : postStrs) {
                if (index != 0) {
                    buffer.append(":").append(s);
                } else {
                    index++;
                    continue;
                }
            }
            this.uri = buffer.toString();
        } else {
            this.uri = uri;
        }

    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }


    /**
     * Replaces the map reference itself, so later addHeader calls write into the caller's map.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    /**
     * Registers a host mapping, then prints the URI rewritten for a sample address that has a
     * port.
     */
    public static void main(String args[]) {
        HostMappingManager.getInstance().setPoperValue("10.126.252.31", "10.126.252.32");
        HTTPBaseConfig c = new HTTPBaseConfig();
        String uri = "http://10.126.252.31:8081";
        c.setURI(uri);
        System.out.println(c.getURI());
    }

}
