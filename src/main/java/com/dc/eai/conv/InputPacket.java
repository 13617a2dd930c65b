package com.dc.eai.conv;

public class InputPacket {
}
