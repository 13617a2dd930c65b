package com.dc.eai.component;

public interface Loader {
}
