package com.dc.eai.adapter;

public interface Adapter {
}
