package com.dc.esb.container.protocol.udp;

public class AbstractRPConfig {
}
