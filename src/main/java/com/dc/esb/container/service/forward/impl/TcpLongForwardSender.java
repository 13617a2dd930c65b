/*
 * Keeps a pool of open TCP connections to the configured ipaddress and port and writes each
 * message to one of them behind a four-byte length header, leaving the connection open. init opens
 * sessioncount sockets. sendMessage borrows one for up to five seconds and always returns it. An
 * IOException sets the block flag once and starts a thread that takes back and closes every pooled
 * socket, then reruns init; sends are refused while the flag is set.
 */
package com.dc.esb.container.service.forward.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.service.forward.LoopAddress;
import com.dc.esb.container.service.forward.interfaces.IForwardSender;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpLongForwardSender implements IForwardSender {
	private final static MyLog log = MyLogHelper.getFactory().getLog(TcpLongForwardSender.class);
	private int readTimeout = 10000;
	private int connectTimeout = 10000;
	private BlockingQueue<Socket> pool = new LinkedBlockingQueue<Socket>();
	/**
	 * Set while resetPool rebuilds the sockets; compareAndSet lets only the first failing send
	 * start a rebuild.
	 */
	private AtomicBoolean block = new AtomicBoolean(false);
	private LoopAddress address;
	private int poolsize;

	public LoopAddress getAddress() {
		return address;
	}

	public void init(LoopAddress address) throws Exception {
		this.address = address;
		String count = address.getSenderConf().getProperty("sessioncount", "1");
		poolsize = Integer.valueOf(count);

		String ipAddress = address.getSenderConf().getProperty("ipaddress");
		String port = address.getSenderConf().getProperty("port");
		Socket socket = null;
		for (int i = 0; i < poolsize; i++) {
			socket = TCPSourceHandler.createClientSocket(ipAddress, Integer.valueOf(port), readTimeout, connectTimeout);
			pool.offer(socket);
		}

	}

	public void sendMessage(byte[] message) throws Exception {
		// 检测是否正在恢复链接
		if (block.get()) {
			log.error("method send is blocked because of sender resource error,recovering now...");
			throw new IOException("System on reconnecting TCPForward Server, can not accessing service!");
		}

		int length = message.length;

		byte[] lengthBs = new byte[4];// lengthBs为4位长度标识
		// ProtocolUtil.int2Byte fills all four header bytes from offset 0, so a 300-byte message
		// goes out as a 304-byte frame.
		ProtocolUtil.int2Byte(length, lengthBs, 0);

		Socket socket = null;

		try {
			socket = pool.poll(5000, TimeUnit.MILLISECONDS);
			if (socket == null) {
				throw new Exception("没有可用链接");
			}

			OutputStream outputStream = socket.getOutputStream();
			byte[] allmessage = new byte[4 + length];
			System.arraycopy(lengthBs, 0, allmessage, 0, 4);
			System.arraycopy(message, 0, allmessage, 4, message.length);
			outputStream.write(allmessage);
			outputStream.flush();// 无需关闭通道
		} catch (IOException e) {// 对socket中的链接进行重新链接
			if (block.compareAndSet(false, true)) {// 重新链接
				resetPool();
			}
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			if (socket != null) {
				pool.offer(socket);
			}
		}
	}

	private void resetPool() {
		new Thread() {
			@Override
			public void run() {
				Socket socket = null;
				for (int i = 0; i < poolsize; i++) {
					try {
						socket = pool.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				try {
					init(address);
					// If init throws, the flag stays set and later sends keep being refused.
					block.set(false);
				} catch (Exception e) {
					log.error("连接恢复失败！[" + address + "]", e);
					e.printStackTrace();
					block.set(true);
				}
			}
		}.start();
	}

	/**
	 * Shows the framing copy on its own: "1234" followed by "aaaaaa" in a ten-byte array, printed
	 * as 1234aaaaaa.
	 */
	public static void main(String[] args) {
		byte[] a = "aaaaaa".getBytes();
		byte[] b = "1234".getBytes();
		byte[] c = new byte[10];
		System.arraycopy(b, 0, c, 0, 4);
		System.arraycopy(a, 0, c, 4, a.length);
		System.out.println(new String(c));
	}
}
