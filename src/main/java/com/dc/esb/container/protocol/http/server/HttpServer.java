package com.dc.esb.container.protocol.http.server;

public class HttpServer {
}
