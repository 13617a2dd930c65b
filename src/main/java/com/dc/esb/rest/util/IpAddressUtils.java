package com.dc.esb.rest.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * The address of this machine: the console's own (com.dc.esb.tomcat_address, where its connector
 * listens) where one is set, else the first IPv4 address of an interface that is up and not a
 * loopback, else the local host's address.
 */
public class IpAddressUtils {

	public static String getIp() throws UnknownHostException, SocketException {
		// The property wins over any interface lookup.
		if (System.getProperty("com.dc.esb.tomcat_address") != null) {
			return System.getProperty("com.dc.esb.tomcat_address");
		}
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		// Also ends cleanly when no interfaces are returned at all.
		while (nis != null && nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			// Interfaces that are down and loopback interfaces are skipped.
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			Enumeration<InetAddress> addrs = ni.getInetAddresses();
			while (addrs.hasMoreElements()) {
				InetAddress a = addrs.nextElement();
				// IPv6 addresses are skipped; the first IPv4 address in enumeration order wins.
				if (a instanceof Inet4Address) {
					return a.getHostAddress();
				}
			}
		}
		// The fallback may itself be a loopback address.
		return InetAddress.getLocalHost().getHostAddress();
	}
}
