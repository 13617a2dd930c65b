package com.dc.esb.monitor.impls.metadata.description;

public class BaseElement {
}
