package com.dc.esb.container.protocol.ws.server.utils;

public class MyExtensionRegistry {
}
