package com.dc.esb.monitor.dao.model;

public class AbstractObject {
}
