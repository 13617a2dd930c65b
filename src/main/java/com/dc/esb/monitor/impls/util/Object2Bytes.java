package com.dc.esb.monitor.impls.util;

public class Object2Bytes {
}
