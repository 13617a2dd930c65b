package com.dc.esb.monitor.components;

public class ListDataObject {
}
