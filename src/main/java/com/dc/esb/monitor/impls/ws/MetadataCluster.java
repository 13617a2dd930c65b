package com.dc.esb.monitor.impls.ws;

public class MetadataCluster {
}
