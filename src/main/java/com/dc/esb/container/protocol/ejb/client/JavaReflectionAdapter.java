package com.dc.esb.container.protocol.ejb.client;

public class JavaReflectionAdapter {
}
