package com.dc.eai.adapter;

public interface Connector {
}
