package com.dc.esb.monitor.impls.metadata.parse;

public class ParseFactory {
}
