package com.dc.esb.rest.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address of this machine.
 */
public class IpAddressUtils {

	public static String getIp() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}
}
