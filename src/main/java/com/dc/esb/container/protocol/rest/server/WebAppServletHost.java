package com.dc.esb.container.protocol.rest.server;

public class WebAppServletHost {
}
