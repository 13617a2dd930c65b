package com.dc.esb.monitor.dao.impl;

public class AdapterTypeDao {
}
