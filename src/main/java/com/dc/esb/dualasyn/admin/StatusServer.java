/*
 * Component that opens a server socket on a configurable port, 65534 by default, and serves it
 * from a background thread that accepts one connection at a time. A connection from a loopback
 * address that sends STOP shuts the JVM down; any other text is reported as unsupported. stop
 * closes the socket to end the loop.
 */
package com.dc.esb.dualasyn.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.component.ComponentException;
import com.dc.esb.dualasyn.component.IComponent;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class StatusServer implements IComponent {

	private static MyLog log = MyLogHelper.getFactory().getLog(StatusServer.class);

	private static final String PORT = "port";

	class CommandRunnable implements Runnable {
		ServerSocket server = null;

		boolean started = true;

		public CommandRunnable(int port) throws IOException {
			// Binding happens here, so a busy port fails inside start, which logs the error and
			// leaves isStarted false.
			server = new ServerSocket(port);
			System.out.println("Start command server on port:" + port);
		}

		public void abort() {
			// The flag is cleared before closing, so the exception that accept then throws is not
			// printed and the loop ends.
			started = false;
			try {
				server.close();
			} catch (IOException e) {

			}
		}

		private void processCommand(String cmd) {
			if ("STOP".equalsIgnoreCase(cmd)) {
				abort();
				System.exit(0);
			} else {
				System.err.println("Unsupported command: " + cmd);
			}
		}

		public void run() {
			while (started) {
				Socket socket = null;
				try {
					socket = server.accept();
					InputStream is = socket.getInputStream();
					byte[] cache = new byte[100];
					// A single read of at most 100 bytes forms the command, which is compared
					// whole, so "STOP\n" counts as unsupported. The bytes are decoded with the
					// platform charset.
					int readLen = is.read(cache);
					if (readLen != -1 && socket.getInetAddress().isLoopbackAddress()) {
						String cmd = new String(cache, 0, readLen);
						processCommand(cmd);
					}
				} catch (IOException e) {
					if (started) {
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

	private CommandRunnable commandThread;

	private boolean isStarted = false;

	// 默认监听端口  65534
	private int port = 65534;

	private Properties pro = new Properties();

	public Properties getAttributes() {
		return pro;
	}

	public void setAttributes(Properties attrs) {
		this.pro = attrs;

		String port = (String) pro.get(PORT);

		if (port != null && port.trim().length() > 0) {

			// A non-numeric value throws NumberFormatException; the port must be set before start,
			// which binds only once.
			this.port = Integer.parseInt(port.trim());
		}
		
		if(log.isInfoEnabled()){
			log.info("通讯机状态服务器监听端口为:"+port);
		}

	}

	public void start() throws ComponentException {
		if (!isStarted) {
			synchronized (this) {
				if (!isStarted) {
					try {

						commandThread = new CommandRunnable(this.port);
						Thread t = new Thread(commandThread);
						t.start();
						isStarted = true;
						
						if(log.isInfoEnabled()){
							log.info("通讯机启动状态服务器完成！");
						}
						
					} catch (IOException e) {
						e.printStackTrace();
						log.error("通讯机启动状态服务器失败！", e);
					}
				}
			}
		}
	}

	public void stop() throws ComponentException {
		if (isStarted) {
			synchronized (this) {
				if (isStarted) {
					commandThread.abort();
					isStarted = false;
					
					if(log.isInfoEnabled()){
						log.info("停止通讯机状态服务器完成！");
					}
				}
			}
		}
	}

}
