/*
 * Base class for the UDP handlers, sharing one config and one socket between the packet helpers.
 * The constructor stores the config and calls init, which asks the subclass to open the socket.
 * createAndSendPacket encodes the context's outgoing data and sends it. On the server side it
 * replies either to the sender of the received packet or to the configured response address; on
 * the client side it sends to the request address and, in mode 0, waits on the same socket for one
 * reply. stop closes the shared socket and clears the field.
 */
package com.dc.esb.container.protocol.udp.connector.workmode;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * 
 * 功能描述: 
 * 抽象服务器端接入点，负责bind IP和端口，监听客户端连接并负责接收请求
 * 
 *
 */
public abstract class AbstractWorkModeHandler implements WorkModeHandler{
	
	/**
	 * 日志记录器
	 */
	private static MyLog LOG = MyLogHelper.getFactory().getLog(AbstractWorkModeHandler.class);
	
	/**
	 * UDP配置信息
	 */
	protected UDPProtocolConfig config = null;
	
	/**
	 * UDP套接字
	 */
	protected DatagramSocket socket = null;
	
	protected AbstractWorkModeHandler(UDPProtocolConfig config) {
		// The config must be set before init, because subclass createSocket reads ports, addresses
		// and modes from it.
		this.config = config;
		this.init();
	}
	
	/**
	 * 初始化套接字
	 */
	protected void init(){
		// Socket creation errors are only logged, so the handler is still built and its socket
		// field stays null.
		try{
			createSocket();
		}catch(Exception e){
			LOG.error(e.getMessage(),e);
		}
	}
	
	/**
	 * 创建发送数据包
	 * @param context 中间对象上下文
	 * @return
	 * @throws Exception
	 */
	protected DatagramPacket createAndSendPacket(IBaseContext context) throws Exception {
		// The outgoing payload is read from the context under the key originalData.
		Object message = context.getLocalizedValue("originalData");
		byte[] sendMsg = null;
		boolean needDecode = false;
		// A byte array is sent as it is; any other value is turned into bytes through toString,
		// using the encoding of the side being written.
		if (message instanceof byte[]) {
			sendMsg = (byte[]) message;
			needDecode = false;
		} else {
			needDecode = true;
		}
		DatagramPacket sendPacket = null;
		int mode = getConfig().getMode();
		if (getConfig().getServerSide()) {//由服务器发送响应
			if (needDecode) {
				// The server writes responses, so it uses the response encoding.
				sendMsg = message.toString().getBytes(getConfig().getResponse().getEncoding());
			}
			sendPacket = new DatagramPacket(sendMsg, sendMsg.length);
			switch (mode) {
			case 0://同步
				// In mode 0 the server answers whoever sent the request: the address and port come
				// from the packet stored in the context under Udp_Structure.
				DatagramPacket received = (DatagramPacket)context.getLocalizedValue("Udp_Structure");
				InetAddress clientAddr = received.getAddress();
				sendPacket.setAddress(clientAddr);
				sendPacket.setPort(received.getPort());
				break;
			case 1:
			case 2:
				// Modes 1 and 2 send to the configured response address and port, not to the
				// requester.
				sendPacket.setSocketAddress(new InetSocketAddress(getConfig().getResponse().getAddress(), getConfig().getResponse().getPort()));
				break;
			}
			getSocket().send(sendPacket);
			if (LOG.isInfoEnabled()) {
				LOG.info("The UDP Packet has been send.");
			}
			// The server path never waits for an answer and always returns null.
			return null;
		}
		if (needDecode) {
				// The client writes requests, so it uses the request encoding.
				sendMsg = message.toString().getBytes(getConfig().getRequest().getEncoding());
		}
		sendPacket = new DatagramPacket(sendMsg, sendMsg.length);
		sendPacket.setSocketAddress(new InetSocketAddress(getConfig().getRequest().getAddress(), getConfig().getRequest().getPort()));
		getSocket().send(sendPacket);
		if (LOG.isInfoEnabled()) {
			LOG.info("The UDP Packet has been send.");
		}
		// Only mode 0 blocks for a reply on the same socket and returns that packet; every other
		// mode returns null.
		switch (mode) {
		case 0:
			DatagramPacket receivedPacket = createReceivePacket();
			getSocket().receive(receivedPacket);
			sendPacket = receivedPacket;
			break;
		default:
			sendPacket = null;
			break;
		}
		return sendPacket;
	}
	
	/**
	 * 创建接收数据包
	 * @return 接收数据包
	 * @throws Exception
	 */
	protected DatagramPacket createReceivePacket() throws Exception{
		byte[] receiveBuff = null;
		// The buffer is sized from the request config on the server side and from the response
		// config on the client side; any longer datagram is truncated by DatagramSocket.receive.
		if(getConfig().getServerSide()){//由服务器接收请求
			receiveBuff = new byte[getConfig().getRequest().getBufferSize()];
		}else{//由客户端接收响应
			receiveBuff = new byte[getConfig().getResponse().getBufferSize()];
		}
		return new DatagramPacket(receiveBuff,receiveBuff.length);
	}

	@Override
	public void stop() {
		//关闭套接字
		if (this.getSocket() != null) {
			getSocket().close();
			// Clearing the field makes a second call to stop do nothing.
			setSocket(null);
		}
	}
	
	/**
	 * 创建套接字
	 * @throws Exception
	 */
	protected abstract void createSocket() throws Exception;

	/**
	 * @return the config
	 */
	public UDPProtocolConfig getConfig() {
		return config;
	}

	/**
	 * @return the socket
	 */
	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * @param socket the socket to set
	 */
	protected void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}
}
