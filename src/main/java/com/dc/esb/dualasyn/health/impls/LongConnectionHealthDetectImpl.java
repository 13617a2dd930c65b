/*
 * Probes one server over a persistent TCP connection at a fixed rate. Starting the thread
 * schedules a DetectTask on a new Timer, and the thread then ends while the Timer's own thread
 * runs every probe. Each probe writes the shared message, classifies the one-byte reply, and after
 * a failure reconnects on the next tick.
 */
package com.dc.esb.dualasyn.health.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.health.interfaces.HealthDetect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class LongConnectionHealthDetectImpl extends Thread implements HealthDetect {
	private static MyLog log = MyLogHelper.getFactory().getLog(LongConnectionHealthDetectImpl.class);
	private String ip = null;
	private int port = 0;
	private String message = null;
	private int delay = 0;
	private int period = 0;
	private String name = null;
	private int request_begin = 0;
	private int request_end = 0;
	private int reponse_begin = 0;
	private int reponse_end = 0;

	// 构造函数
	public LongConnectionHealthDetectImpl(ServerNode serverNode, String message) {
		this.ip = serverNode.getIp();
		this.port = serverNode.getPort();
		this.message = message;
		this.delay = serverNode.getDelay();
		this.period = serverNode.getPeriod();
		this.name = serverNode.getName();
		this.request_begin = serverNode.getBegin_request();
		this.request_end = serverNode.getEnd_request();
		this.reponse_begin = serverNode.getBegin_response();
		this.reponse_end = serverNode.getEnd_response();
	}

	@Override
	public void run() {
		Timer timer = new Timer();
		// delay and period are milliseconds; Timer rejects a negative delay or a period of zero or
		// less with IllegalArgumentException, which ends this thread with nothing scheduled. The
		// task connects while it is being constructed, on this thread.
		timer.schedule(new DetectTask(), this.delay, this.period);
	}

	// 连接
	public Socket connect(String ip, int port) {
		// Returns null instead of throwing when the host is unknown or the connection fails.
		Socket socket = null;
		try {
			socket = new Socket(ip, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return socket;
	}

	/**
	 * socket, is and os persist between ticks, so one connection serves every probe until an
	 * IOException closes it.
	 */
	class DetectTask extends TimerTask {
		private Socket socket = null;
		private InputStream is = null;
		private OutputStream os = null;

		public DetectTask() {
			socket = connect(ip, port);
			// a failed connection is retried in run()
			if (socket != null) {
				try {
					is = socket.getInputStream();
					os = socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			if (socket == null) {
				socket = connect(ip, port);
				if (socket != null) {
					try {
						is = socket.getInputStream();
						os = socket.getOutputStream();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			try {
				// If reconnecting also failed, os is null, so the write throws
				// NullPointerException and the tick ends in the last catch. The message is encoded
				// in the platform default charset.
				os.write(message.getBytes());
				byte[] result = new byte[1];
				// If the peer has closed the stream, read returns -1, the byte stays 0 and the
				// reply falls into the last branch.
				is.read(result);
				String reply = new String(result);
				if ("S".equalsIgnoreCase(reply)) {
					if (log.isDebugEnabled()) {
						log.debug(name + "正常");
					}
					// The bytes that follow, 8 after S or 5 after F, are read and discarded so the
					// next probe starts at a fresh reply; a single read may return fewer.
					byte[] temp = new byte[8];
					is.read(temp);
				} else if ("F".equalsIgnoreCase(reply)) {
					if (log.isDebugEnabled()) {
						log.debug(name + "异常!");
					}
					byte[] temp = new byte[5];
					is.read(temp);
				} else {
					if (log.isDebugEnabled()) {
						log.debug(name + "返回结果出错!");
					}
				}
			} catch (IOException e) {
				if (socket != null) {
					try {
						socket.close();
						// Clearing socket makes the next tick reconnect and fetch fresh streams.
						socket = null;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("长连接出错");
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
