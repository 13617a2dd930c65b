/*
 * Runs a local control listener: start spawns one thread that accepts loopback connections on the
 * command port, reads each connection to end of stream, and calls LogLauncher.stop when the whole
 * payload equals "stop", ignoring case. The isStarted flag is shared by the caller and the
 * listener thread. It gates start and stop so each runs its body once per transition, and stop
 * closes the shared server socket to break the blocking accept.
 */
package com.dc.esb.log.component;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.component.ComponentException;
import com.dc.esb.dualasyn.component.IComponent;
import com.dc.esb.log.launcher.LogLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandServer implements IComponent {
	private static int port = 9876;
	private static MyLog log = MyLogHelper.getFactory().getLog(CommandServer.class);
	Properties pro = new Properties();
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private ServerSocket ss;
	@Override
	public Properties getAttributes() {
		return pro;
	}

	@Override
	public void setAttributes(Properties attrs) {
		this.pro = attrs;
	}

	@Override
	public void start() throws ComponentException {
		if (isStarted.compareAndSet(false, true)) {
			this.startCommandServer();
			if (log.isDebugEnabled())
				log.debug("start command server finish.");
		}
	}

	@Override
	public void stop() throws ComponentException {
		if (isStarted.compareAndSet(true, false)) {
			if(ss!=null){
				try {
					ss.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (log.isDebugEnabled())
				log.debug("stop command server finish.");
		}
	}

	private void startCommandServer() {
		// The command.port system property overrides the default 9876; a non-numeric value throws
		// NumberFormatException out of start.
		String _port = System.getProperty("command.port");
		if (_port != null && _port.trim().length() > 0)
			this.port = Integer.parseInt(_port.trim());
		if (log.isDebugEnabled())
			log.debug("command.port is >>" + this.port);
		Thread s = new Thread(new Runnable() {
			public void run() {
				try {
					ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
					while (
							isStarted.get()) {
						Socket s = ss.accept();
						try {
							InputStream in = s.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte buffer[] = new byte[10];
							int count = 0;
							// Reads until the client closes its side, so an open connection keeps
							// this loop waiting; a payload such as "stop\n" does not match the
							// check below.
							while ((count = in.read(buffer)) != -1)
								out.write(buffer, 0, count);
							out.flush();
							out.close();
							in.close();
							byte[] command = out.toByteArray();
							String _command = new String(command);
							if (_command.equalsIgnoreCase("stop"))
								LogLauncher.stop();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Throwable e) {
					// When stop closed the socket, the flag is already false, so the resulting
					// accept failure is not printed; otherwise this path clears the flag and
					// closes the socket itself.
					if (isStarted.compareAndSet(true, false)) {
						e.printStackTrace();
						if (ss != null) {
							try {
								ss.close();
							} catch (IOException ex) {
							}
						}
					}
				}
			}
		});
		s.start();
	}
}
