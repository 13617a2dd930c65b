package com.dc.esb.util;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;

/**
 * The Derby network server of the log console on this machine's port, its log written to the
 * given writer.
 */
public class NetworkServerUtil {

	private final int port;

	private final PrintWriter pw;

	public NetworkServerUtil(int port, PrintWriter pw) {
		this.port = port;
		this.pw = pw;
	}

	public void start() {
		try {
			// Listens on the address that localhost resolves to, on the given port. Any failure to
			// start is rethrown as IllegalStateException.
			new NetworkServerControl(InetAddress.getByName("localhost"), port).start(pw);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the derby network server on port " + port, e);
		}
	}
}
