package com.dc.eai.load.support;

public class LoadHelper {
}
