package com.dc.esb.monitor.impls.util;

public class Bzip2Util {
}
