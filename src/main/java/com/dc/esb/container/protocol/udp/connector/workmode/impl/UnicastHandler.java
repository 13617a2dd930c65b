/*
 * Handler built on a plain DatagramSocket. Send and receive delegate to the base class helpers, so
 * the only logic is in createSocket, which chooses between a fixed port and an ephemeral one. The
 * server side binds the request port unless mode is 1 with direction 2. The client side binds the
 * response port only in mode 1 with direction 1.
 */
package com.dc.esb.container.protocol.udp.connector.workmode.impl;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.connector.workmode.AbstractWorkModeHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 
 * 功能描述: 
 * 单点接入服务器端
 * 
 *
 */
public class UnicastHandler extends AbstractWorkModeHandler {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(UnicastHandler.class);
	
	/**
	 * 构造函数
	 * @param config
	 */
	public UnicastHandler(UDPProtocolConfig config) {
		super(config);
	}
	
	@Override
	protected void createSocket() throws Exception {
		if (getConfig().getServerSide()) {
			switch (config.getMode()) {
			case 1:
				switch (config.getIODirection()) {
				case 2:
					// The no-argument constructor picks a free ephemeral port, which is enough for
					// a socket that only sends.
					socket = new DatagramSocket();
					break;
				default:
					socket = new DatagramSocket(getConfig().getRequest().getPort());
					break;
				}
				break;
			default:
				socket = new DatagramSocket(getConfig().getRequest().getPort());
				break;
			}
		} else {
			switch (config.getMode()) {
			case 1:
				switch (config.getIODirection()) {
				case 1:
					// A fixed response port lets the remote side send replies to a known port.
					socket = new DatagramSocket(getConfig().getResponse().getPort());
					break;
				default:
					socket = new DatagramSocket();
					break;
				}
				break;
			default:
				socket = new DatagramSocket();
				break;
			}
		}
	}
	
	@Override
	public DatagramPacket send(IBaseContext context) throws Exception {
			return createAndSendPacket(context);
	}
	
	@Override
	public Object receive() throws Exception {
		DatagramPacket packet = createReceivePacket();
		// receive blocks until a datagram arrives, and the returned packet's length gives the
		// bytes actually read.
		getSocket().receive(packet);
		return packet;
	}
}
