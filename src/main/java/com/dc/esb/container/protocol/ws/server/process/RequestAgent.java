package com.dc.esb.container.protocol.ws.server.process;

public class RequestAgent {
}
