package com.dc.esb.monitor.impls.metadata.model;

public class MetadataNode {
}
