package com.dc.eai.config;

public class IOConfig {
}
