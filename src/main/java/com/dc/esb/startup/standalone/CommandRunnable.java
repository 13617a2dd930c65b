package com.dc.esb.startup.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the command port (esb.command.port) on 127.0.0.1. "STOP" ends the running
 * applications and the JVM; their shutdown hooks run on the way out.
 */
public class CommandRunnable implements Runnable {

	private final ServerSocket server;

	public CommandRunnable(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Start command server on port:" + port);
	}

	private void processCommand(String cmd) throws IOException {
		// Case and surrounding whitespace are ignored, so "stop\n" works too.
		if ("STOP".equalsIgnoreCase(cmd.trim())) {
			System.out.println("Received STOP, stopping ESB applications...");
			// Closing the socket first ends the run loop; System.exit then runs the shutdown
			// hooks.
			server.close();
			System.exit(0);
		} else {
			System.err.println("Unsupported command: " + cmd);
		}
	}

	public void run() {
		while (!server.isClosed()) {
			Socket socket = null;
			try {
				socket = server.accept();
				InputStream is = socket.getInputStream();
				// One read of at most 100 bytes per connection; a command split over several reads
				// is seen only in part.
				byte[] cache = new byte[100];
				int readLen = is.read(cache);
				if (readLen != -1) {
					processCommand(new String(cache, 0, readLen));
				}
			} catch (IOException e) {
				// accept fails once the server is closed on STOP; that failure is not printed.
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
