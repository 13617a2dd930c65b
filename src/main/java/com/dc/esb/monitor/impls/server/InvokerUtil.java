package com.dc.esb.monitor.impls.server;

public class InvokerUtil {
}
