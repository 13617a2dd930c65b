package com.dc.esb.monitor.impls.ws.test;

public class MetadataWebServiceStub {
}
