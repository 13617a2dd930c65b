/*
 * Lists the HTTP request method names that the reader and writer factories compare against.
 */
package com.dc.esb.container.protocol.http;

public enum HttpMethods {
    GET,
    POST,
    DELETE,
    PUT,
    HEAD,
    TRACE,
    OPTIONS;

}
