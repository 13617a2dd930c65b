package com.dc.esb.container.protocol.ws.server.http;

public class JettyServer {
}
