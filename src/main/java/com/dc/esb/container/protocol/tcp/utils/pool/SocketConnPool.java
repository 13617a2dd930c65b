/*
 * Keeps a deque of SocketBean client connections to one host and port. Core connections open at
 * construction, extra ones are created on demand up to maxSize, and a background checker closes
 * idle extras. Borrowing takes from the head and returning pushes onto the head, so the tail holds
 * the least recently used bean, which TimeOutCheck compares against liveTime. An optional advanced
 * localAddress, mapped through HostMappingManager, and portScope make connections bind to that
 * address and the first free port in range.
 */
package com.dc.esb.container.protocol.tcp.utils.pool;

import com.dc.esb.container.hostmapping.HostMappingManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketConnPool {
	private static final MyLog log = MyLogHelper.getFactory().getLog(SocketConnPool.class);
	/**
	 * 连接池
	 */
	private LinkedBlockingDeque<SocketBean> socketPool = new LinkedBlockingDeque<SocketBean>();

	/**
	 * 最小连接数
	 */
	private int coreSize;

	/**
	 * 当前连接数
	 */
	private volatile AtomicInteger currentSize = new AtomicInteger(0);

	/**
	 * 最大连接数
	 */
	private int maxSize;

	/**
	 * 活动时间
	 */
	private long liveTime;

	/**
	 * tcp下行的配置config
	 */
	private TCPBaseConfig config;

	/**
	 * tcp的config
	 */
	private TCPProtocolConfig tcpConfig;

	/**
	 * 是否活动
	 */
	private boolean isRun = true;
	private int port;
	private String localAddress;

	public SocketConnPool(int coreSize, int maxSize, long liveTime, TCPProtocolConfig tcpConfig, int port) {
		this.tcpConfig = tcpConfig;
		this.config = tcpConfig.getReqConfig();
		this.coreSize = coreSize;
		this.maxSize = maxSize;
		this.liveTime = liveTime;
		this.port = port;

		/*
		 * 配置源IP和端口
		 */
		String srcHost = tcpConfig.getAdvancedParam("localAddress");
		String destHost = null;
		if (srcHost != null && srcHost.trim().length() > 0) {// 先映射host，在配置本机地址
			destHost = HostMappingManager.getInstance().mapping(srcHost);
		}
		// If the mapping is null or blank the raw configured value is kept; with no localAddress
		// parameter the field stays null.
		localAddress = (destHost == null || destHost.trim().length() == 0) ? srcHost : destHost;
		initPool(coreSize, config, port);
		new Thread(new TimeOutCheck()).start();
	}
	
	

	/**
	 * Returns null when no local address is set. A portScope such as "20000~20100" limits the
	 * probe to ports 20000 up to 20099; a missing scope, or a 0 at either end, widens that end to
	 * 1024 or 65535.
	 */
	public InetSocketAddress initLocalAddress() {
		String portScope = tcpConfig.getAdvancedParam("portScope");
		if (localAddress != null && localAddress.trim().length() > 0) {
			int beginPort = 0, endPort = 0;
			if (portScope != null && portScope.trim().length() > 0) {
				String[] split = portScope.split("~");
				beginPort = Integer.parseInt(split[0]);
				endPort = Integer.parseInt(split[1]);
			}
			return new InetSocketAddress(localAddress, getUnUsedPort(beginPort == 0 ? 1024 : beginPort, endPort == 0 ? 65535
					: endPort));
		}
		return null;
	}

	private int getUnUsedPort(int beginPort, int endPort) {
		int port = beginPort;
		// Probes each port by binding and closing a ServerSocket; the first one that binds wins.
		// If none below endPort bind, endPort itself is returned unprobed.
		while (port < endPort) {
			try {
				@SuppressWarnings({ "resource", "resource" })
				ServerSocket server = new ServerSocket(port);
				server.close();
				return port;
			} catch (IOException e) {
				port ++;
			}
		}
		return endPort;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	/**
	 * 创建连接池
	 * 
	 * @param coreSize
	 * @param req
	 * @param port
	 */
	private void initPool(int coreSize, TCPBaseConfig req, int port) {
		for (int i = 0; i < coreSize; i++) {
			Socket clientSocket = null;
			InetSocketAddress bindAddress = initLocalAddress();
			try {
				if (localAddress == null) {
					clientSocket = TCPSourceHandler.createClientSocket(req.getHost(), port, req.getReadTimeout(), req.getConnectTimeout());
				} else {
					bindAddress = initLocalAddress();
					clientSocket = TCPSourceHandler.createClientSocket(req.getHost(), port, req.getReadTimeout(), req.getConnectTimeout(), bindAddress);
				}
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					StringBuilder builder = new StringBuilder();
					builder.append(("connectTo:" + req.getHost() + ":" + port + "," + e.getMessage()));
					if (bindAddress != null) {
						builder.append(",localAddress=" + bindAddress);
					}
					log.debug(builder.toString());
				}
				// The failed slot is handed to a ReConn thread, which counts the connection only
				// once it succeeds, so currentSize can start below coreSize.
				new ReConn(req, port).start();// 异步连接，失败立即重连
				continue;
			}
			SocketBean bean = new SocketBean(this, clientSocket, tcpConfig, port);
			socketPool.offerFirst(bean);
			currentSize.incrementAndGet();
		}
	}

	/**
	 * 发送给客户端消息
	 * 
	 * @param msg
	 * @param handler
	 */
	public void send(Object msg, TCPDataHandler handler) {
		// On an IOException the bean is not returned here; it goes back to the pool only through
		// its detection thread's reconnect path.
		SocketBean bean = getConnect();
		try {
			bean.send(msg, handler);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		reStoreConnect(bean);
	}

	/**
	 * 重新存储socket
	 * 
	 * @param bean
	 */
	@Deprecated
	void reStoreConnect(SocketBean bean) {
		// Refreshing the time keeps TimeOutCheck from treating a just-used bean as idle.
		bean.setLastUseTime(System.currentTimeMillis());
		socketPool.offerFirst(bean);
	}

	/**
	 * 获取连接，如果没有获取上并且连接池没有满，则创建连接，否则等待
	 * 
	 * @return
	 */
	private SocketBean getConnect() {
		// pollFirst does not block. When the deque is empty and currentSize is below maxSize a new
		// bean is built; otherwise take blocks while holding the pool lock. For example, with
		// maxSize 10 and currentSize 10 the caller waits for a reStoreConnect, which takes no
		// lock.
		SocketBean bean = socketPool.pollFirst();
		if (bean == null) {// 连接池中没有，创建新的
			synchronized (this) {
				if (maxSize > currentSize.get()) {
					bean = createSocketBean();
				} else {// 等待其他的关闭了，能获取到连接
					try {
						bean = socketPool.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bean;
	}

	/**
	 * 创建连接
	 * 
	 * @return
	 */
	private SocketBean createSocketBean() {
		// Connects without binding the configured local address, unlike initPool and ReConn, and
		// counts the new bean in currentSize.
		Socket clientSocket = null;
		SocketBean bean = null;
		try {
			clientSocket = TCPSourceHandler.createClientSocket(config.getHost(), port, config.getReadTimeout(),
					config.getConnectTimeout());
		} catch (IOException e) {
			e.printStackTrace();
		}
		bean = new SocketBean(this, clientSocket, tcpConfig, port);
		currentSize.incrementAndGet();
		return bean;
	}

	/**
	 * 停止后台检测和重连
	 */
	public void close() {
		isRun = false;
	}

	/**
	 * 空闲时间检测
	 * 
	 * 
	 */
	class TimeOutCheck implements Runnable {
		public void run() {
			while (isRun) {
				try {
					// Only beans beyond coreSize are trimmed. Another thread may take or return
					// beans between peekLast and pollLast, so the polled bean is closed only if
					// its hash matches; otherwise it goes back to the tail. With liveTime 10000, a
					// tail bean idle for 12 seconds is closed.
					if (currentSize.get() - coreSize > 0) { // 大于 ，说明中间有多余的创建的连接
						SocketBean bean = socketPool.peekLast();// 弹出最空闲的链接
						if (bean != null && (System.currentTimeMillis() - bean.getLastUseTime() > liveTime)) {// 时间大于了最大值
							SocketBean bean2 = socketPool.pollLast();
							if (bean2 != null) {
								if (bean2.hashCode() == bean.hashCode()) { // 两个是同一个连接
									bean2.close();
									currentSize.decrementAndGet();
								} else { // 不是同一个连接，再放回去
									socketPool.offerLast(bean2);
								}
							}
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 后台开启，失败后立即重连
	 * 
	 * 
	 */
	class ReConn extends Thread {

		private String host;
		private int port;
		private int readTimeout;
		private int connTimeout;
		TCPBaseConfig config;

		public ReConn(TCPBaseConfig config, int port) {
			this.config = tcpConfig.getReqConfig();
			this.host = config.getHost();
			this.port = port;
			this.readTimeout = config.getReadTimeout();
			this.connTimeout = config.getConnectTimeout();
		}

		public void run() { // 循环连接
			// Retries every 3 seconds until a connect succeeds or isRun is cleared; currentSize is
			// incremented once after the loop.
			while (isRun) {
				Socket clientSocket = null;
				InetSocketAddress bindAddress = null;
				try {
					if (localAddress == null) {
						clientSocket = TCPSourceHandler.createClientSocket(host, port, readTimeout, connTimeout);
					} else {
						bindAddress = initLocalAddress();
						clientSocket = TCPSourceHandler.createClientSocket(host, port, readTimeout, connTimeout, bindAddress);
					}
					SocketBean bean = new SocketBean(SocketConnPool.this, clientSocket, tcpConfig, port);
					socketPool.offerFirst(bean);
				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug(("connectTo:" + host + ":" + port + "," + e.getMessage()));
					}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				break;
			}
			currentSize.incrementAndGet();
		}
	}

	/**
	 * 关闭并清空已存在的客户端
	 */
	public void clear() {
		// Stops the background loops and closes only the beans currently in the deque; beans that
		// are borrowed at that moment stay open.
		isRun = false;
		for (SocketBean bean : socketPool) {
			bean.close();
		}
	}
}
