package com.dc.esb.monitor.impls.metadata.manager;

public class ZipFileMetadataImport {
}
