/*
 * Sends each message over a new TCP connection to the ipaddress and port in the address's sender
 * properties, read on every call, so init only stores the address. The socket is opened, written,
 * flushed, shut for output and closed within one sendMessage call. Connect and write failures are
 * rethrown, while flush, shutdown and close failures are only logged.
 */
package com.dc.esb.container.service.forward.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.service.forward.LoopAddress;
import com.dc.esb.container.service.forward.interfaces.IForwardSender;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class TcpForwardSender implements IForwardSender {
	private final static MyLog log = MyLogHelper.getFactory().getLog(TcpForwardSender.class);
	private int readTimeout = 10000;
	private int connectTimeout = 10000;
	private LoopAddress address;

	public void sendMessage(byte[] message) throws Exception {
		String ipAddress = address.getSenderConf().getProperty("ipaddress");
		String port = address.getSenderConf().getProperty("port");
		Socket socket = null;
		try {
			// If the connect fails the error is printed and passed on to the caller.
			socket = TCPSourceHandler.createClientSocket(ipAddress, Integer.valueOf(port), readTimeout, connectTimeout);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		OutputStream os = null;
		try {
			os = socket.getOutputStream();
			os.write(message);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			// Flush and shutdown run only if the output stream was obtained; the socket is closed
			// in either case.
			if (os != null)
				try {
					os.flush();
					// Shutting down output signals end of message to the peer; the socket itself
					// is closed below.
					socket.shutdownOutput();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			try {
				socket.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	public void init(LoopAddress address) {
		this.address = address;
	}

	public LoopAddress getAddress() {
		return address;
	}

}
