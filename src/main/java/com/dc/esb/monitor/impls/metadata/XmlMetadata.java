package com.dc.esb.monitor.impls.metadata;

public class XmlMetadata {
}
