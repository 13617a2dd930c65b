package com.dc.esb.monitor.model;

public class PropertiesModel {
}
