/*
 * Runs a periodic health probe against one server node over short-lived TCP connections. The
 * constructor copies the node's address, timing and name into fields. Starting the thread calls
 * run, which hands a DetectTask to a Timer. Each tick opens a new socket, writes the probe
 * message, half-closes output and reads a one-letter status. The result is only written to the
 * debug log.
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

public class ShortConnectionHealthDetectImpl extends Thread implements HealthDetect {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ShortConnectionHealthDetectImpl.class);
	private String ip = null;
	private int port = 0;
	private String message = null;
	private int delay = 0;
	private int period = 0;
	private String name = null;
	
	/**
	 * Copies everything it needs from the node up front, so later changes to the ServerNode are
	 * not seen.
	 */
	public ShortConnectionHealthDetectImpl(ServerNode serverNode, String message) {
		this.ip = serverNode.getIp();
		this.port = serverNode.getPort();
		this.message = message;
		this.delay = serverNode.getDelay();
		this.period = serverNode.getPeriod();
		this.name = serverNode.getName();
	}

	/**
	 * Timer runs DetectTask on its own thread after delay ms and then every period ms, so this
	 * thread ends right after scheduling.
	 */
	public void run () {
		Timer timer = new Timer();
		timer.schedule(new DetectTask() , this.delay, this.period);
	}
	
	
	
	/**
	 * Returns null instead of throwing when the host cannot be resolved or the connection fails.
	 */
	public Socket connect(String ip, int port) {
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
	
	class DetectTask extends TimerTask {
		private Socket socket = null;
		private InputStream is = null;
		private OutputStream os= null; 
		public DetectTask() {

		}
		
		
		@Override
		public void run() {
			try  {
				socket = connect(ip, port);
				if (socket == null) {
					if (log.isDebugEnabled()) {
						log.debug("短连接出错！");
					}
				}
				try {
					is = socket.getInputStream();
					os  = socket.getOutputStream();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				byte[] monitor_message = message.getBytes();
				os.write(monitor_message);
				// Half-closing the output marks the end of the probe so the peer can reply while
				// input stays open.
				socket.shutdownOutput();
				
				// The first byte is the status: "S" drains up to 8 more bytes and "F" up to 5,
				// both discarded; any other byte is logged as a bad reply.
				byte[] result = new byte[1];
				is.read(result);
				
				String reply = new String(result);
				if ("S".equalsIgnoreCase(reply)) {
					if (log.isDebugEnabled()) {
						log.debug(name + "正常");
					}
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
					
			}catch(Exception e) {
				e.printStackTrace();
			} finally {
				
				// Socket and streams are closed on every path, including when the connection
				// failed.
				try {
					if (socket != null) {
						socket.close();
					}
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
