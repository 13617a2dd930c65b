/*
 * Multithreaded TCP demo server. run binds PORT on all interfaces and accepts connections in an
 * endless loop. It hands each socket to a pool worker (Ha), which reads the whole request until
 * the client closes its output, logs it as UTF-8 and writes back MessageBean.tcpResp. The request
 * never affects the reply. run returns only if binding or accepting throws.
 */
package com.dc.esb.monitor.demo.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.demo.utils.MessageBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TCP_Server implements Runnable {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			TCP_Server.class);
	private Executor executor = null;
	/**
	 * PORT is static, so the port constructor changes it for all instances; it takes effect only
	 * if set before run binds.
	 */
	public static int PORT = 10013;
	public static String ADDRESS = "localhost";
	private static ServerSocket myServer = null;


	public TCP_Server() {
		// Fixed pool of 1000 worker threads; the factory names each thread with a running counter.
		executor = Executors.newFixedThreadPool(1000, new ThreadFactory() {
			String poolName = this.getClass().getName();
			ThreadGroup tg = new ThreadGroup("pool-" + poolName);
			int count = 0;

			public Thread newThread(Runnable r) {
				return new Thread(tg, r, "pool-" + poolName + (count ++));
			}
		});
		
	}
	
	public TCP_Server(int port) {
		this();		
		PORT = port;		
	}

	@Override
	public void run() {
		try {
			myServer = new ServerSocket();
			// An InetSocketAddress given only a port binds the wildcard address.
			SocketAddress socketAddress = new InetSocketAddress(PORT);
			myServer.bind(socketAddress);
			log.debug("[ CallSocketService ]  Socket Server started on port: " + PORT);

			while (true) {
				// listen for a client to connect
				Socket mySocket = myServer.accept();
				executor.execute(new Ha(mySocket));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	private class Ha implements Runnable {

		private Socket mySocket;

		public Ha(Socket mSocket) {
			mySocket = mSocket;
		}

		public void run() {
			try {
				InputStream in = mySocket.getInputStream();
				OutputStream out = mySocket.getOutputStream();

				log.debug("Connect a new Socket: <<<" + mySocket + ">>>");

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] cache = new byte[4 * 1024];
				int len = -1;
				// Reads until end of stream, so the client must shut down or close its output, as
				// TCPClient does in short mode, before a reply is sent. A client that keeps its
				// output open blocks this worker.
				while ((len = in.read(cache)) != -1) {
					baos.write(cache, 0, len);
				}
				byte[] fromClientBytes = baos.toByteArray();
				
				log.debug("TCPServer received request message: \n" + new String(fromClientBytes, "UTF-8"));
				
				log.debug("TCPServer send back the message: \n" + MessageBean.tcpResp);
				
				// The reply is always encoded as UTF-8.
				out.write(MessageBean.tcpResp.getBytes("utf-8"));
				out.flush();
				
				
				in.close();
				out.close();

				mySocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
