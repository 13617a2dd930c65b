/*
 * Shared defaults for HTTP configuration. They cover encoding, transfer mode names, content type,
 * lowercase method names, server types, read and connect timeouts, and the codes that choose how a
 * body is handled as bytes, string or serialized object.
 */
package com.dc.esb.container.protocol.http;

import java.io.Serializable;

public class HTTPConstants implements Serializable {
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String DEFAULT_STREAM_TMODE = "byStream";
    public static final String DEFAULT_FORM_TMODE = "byForm";
    public static final String DEFAULT_CONTENT_TYPE = "text/html";
    public static final String DEFAULT_GET_METHOD = "get";
    public static final String DEFAULT_POST_MOETHOD = "post";
    public static final String DEFAULT_JETTY_SERVER = "jetty";
    public static final String DEFAULT_WEBAPP_SERVER = "webapp";
    // 超时时间：读和连接
    public static final int DEFAULT_READTIMEOUT = 10000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;

    /**
     * HTTPBaseConfig starts its action at 2, the string code.
     */
    public static final int DEFAULT_ACTION_TOBYTES = 1;
    public static final int DEFAULT_ACTION_TOSTRING = 2;
    public static final int DEFAULT_ACTION_TOSERIALIZE = 3;
}
