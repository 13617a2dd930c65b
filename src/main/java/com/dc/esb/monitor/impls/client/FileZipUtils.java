package com.dc.esb.monitor.impls.client;

public class FileZipUtils {
}
