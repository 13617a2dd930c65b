package com.dc.esb.monitor.impls.metadata.utils;

public class MetadataUtils {
}
