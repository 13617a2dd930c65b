package com.dc.esb.monitor.demo.utils;

public class MessageBean {
}
