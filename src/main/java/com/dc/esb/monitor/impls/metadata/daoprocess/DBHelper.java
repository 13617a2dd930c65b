package com.dc.esb.monitor.impls.metadata.daoprocess;

public class DBHelper {
}
