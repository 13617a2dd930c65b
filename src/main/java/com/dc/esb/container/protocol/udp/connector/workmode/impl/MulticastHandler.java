/*
 * UDP handler built on a MulticastSocket. Send and receive use the base class packet helpers,
 * createSocket decides whether to bind a port and join a group, and stop leaves that group before
 * the base class closes the socket. The server side listens on the request address and port, and
 * the client side on the response ones. An unbound socket is made in mode 1 on the server side
 * with direction 2, and on the client side in every case except mode 1 with direction 1.
 */
package com.dc.esb.container.protocol.udp.connector.workmode.impl;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.connector.workmode.AbstractWorkModeHandler;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * 
 * 功能描述: 
 * 多点广播服务器端接入点
 * 
 *
 */
public class MulticastHandler extends AbstractWorkModeHandler {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(MulticastHandler.class);
	
	/**
	 * 构造函数
	 * @param config
	 */
	public MulticastHandler(UDPProtocolConfig config) {
		super(config);
	}

	@Override
	public DatagramPacket send(IBaseContext context) throws Exception {
			return createAndSendPacket(context);
	}
	
	@Override
	public Object receive() throws Exception {
			DatagramPacket packet = createReceivePacket();
			// receive blocks until a datagram arrives and returns the raw packet, whose length
			// gives the bytes actually read.
			getSocket().receive(packet);
			return packet;
	}

	@Override
	protected void createSocket() throws Exception {
		if (getConfig().getServerSide()) {
			switch (config.getMode()) {
			case 1:
				// With direction 2 the server socket only sends, so it gets an ephemeral port and
				// joins no group.
				switch (config.getIODirection()) {
				case 2:
					socket = new MulticastSocket();
					break;
				default:
					// Binding the request port and joining the request group lets the server get
					// datagrams sent to that group.
					socket = new MulticastSocket(getConfig().getRequest().getPort());
					((MulticastSocket)socket).joinGroup(InetAddress.getByName(getConfig().getRequest().getAddress()));
					break;
				}
				break;
			default:
				socket = new MulticastSocket(getConfig().getRequest().getPort());
				((MulticastSocket)socket).joinGroup(InetAddress.getByName(getConfig().getRequest().getAddress()));
				break;
			}
		} else {
			switch (config.getMode()) {
			case 1:
				switch (config.getIODirection()) {
				case 1:
					// A client in mode 1 with direction 1 listens for responses, so it binds the
					// response port and joins the response group.
					socket = new MulticastSocket(getConfig().getResponse().getPort());
					((MulticastSocket)socket).joinGroup(InetAddress.getByName(getConfig().getResponse().getAddress()));
					break;
				default:
					socket = new MulticastSocket();
					break;
				}
				break;
			default:
				socket = new MulticastSocket();
				break;
			}
		}
	}
	
	/**
	 * 关闭与服务器的连接
	 */
	@Override
	public void stop() {
		try {
			// Failures here, such as leaving a group that was never joined, are only logged, so
			// super.stop still closes the socket.
			if (getConfig().getServerSide()) {
				((MulticastSocket)socket).leaveGroup(InetAddress.getByName(getConfig().getRequest().getAddress()));
			} else {
				((MulticastSocket)socket).leaveGroup(InetAddress.getByName(getConfig().getResponse().getAddress()));
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		super.stop();
	}
}
