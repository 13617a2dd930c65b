package com.dc.esb.monitor.impls.notifycenter;

public class NotifyCenterConfig {
}
