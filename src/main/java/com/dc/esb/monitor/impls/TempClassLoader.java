package com.dc.esb.monitor.impls;

public class TempClassLoader {
}
