package com.dc.esb.container.protocol.tcp.newtcp;

public class ServerListener {
}
