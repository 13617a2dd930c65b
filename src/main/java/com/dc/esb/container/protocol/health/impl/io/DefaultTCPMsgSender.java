package com.dc.esb.container.protocol.health.impl.io;

public class DefaultTCPMsgSender {
}
