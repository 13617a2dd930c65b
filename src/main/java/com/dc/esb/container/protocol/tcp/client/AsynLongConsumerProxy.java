/*
 * Implements an asynchronous TCP connector over long-lived connections, with two modes chosen by
 * the configured I/O direction. For direction 1, start() launches a background thread that opens
 * one server socket per response port and hands each accepted connection to a LongServiceProvider.
 * For direction 2, start() builds one SocketConnPool per request port. send() turns the context's
 * payload into bytes and registers the context with the async context dispatcher under a put-key
 * unless it is a reply, then writes through one of those pools. start() and the server thread
 * share the lock object and the server array, and start() waits on lock for the sockets to be
 * opened.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.tcp.PoolableSocketOutputDetector;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.protocol.tcp.server.LongServiceProvider;
import com.dc.esb.container.protocol.tcp.utils.pool.SocketConnPool;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.ObjectHelper;

import edu.emory.mathcs.backport.java.util.LinkedList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

class AsynLongConsumerProxy implements ConnectorProxy {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AsynLongConsumerProxy.class);
	private TCPDataHandler handler = null;
	private TCPProtocolConfig config = null;
	private IClientConnector connector = null;
	/**
	 * Filled only by Detect and read by _post, which both work through the outer instance.
	 */
	private BlockingPool<Socket> socketPool = null;
	/**
	 * One server socket per response port; the server thread sets it to null when any port cannot
	 * be opened, and start() treats null as failure.
	 */
	private ServerSocket[] server = null;
	private StartServerRunnable startRunnable = null;
	/**
	 * Monitor that start() waits on and StartServerRunnable notifies once it has tried to open
	 * every server socket.
	 */
	private Object lock = new Object();
	/**
	 * Set at the end of start() and cleared at the end of stop(); send() refuses to run while it
	 * is false.
	 */
	private boolean isStarted = false;
	private PoolableSocketOutputDetector[] detector = null;

	/* One SocketConnPool per configured port */
	private List<SocketConnPool> list = new LinkedList();

	/**
	 * The connector's config must be a TCPProtocolConfig or the cast throws. One TCPDataHandler is
	 * built here and shared by every send.
	 */
	AsynLongConsumerProxy(IClientConnector connector) {
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
		handler = new TCPDataHandler(this.config);
	}

	/**
	 * Always returns null; this proxy offers no pull-style receive.
	 */
	public Object receive(IBaseContext context) throws IOException {

		return null;
	}

	/**
	 * Fails fast when not started. It then normalises the payload's encoding, picks a pool,
	 * registers the context unless it is a reply, and only then writes.
	 */
	public Object send(IBaseContext context) throws IOException {
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		String encoding = this.config.getReqConfig().getEncoding();
		Object obj = ContextDataHelper.drawOriginalObject(context);
		if (obj == null) {
			throw new IOException("The message to be send is null, send data failed!");
		}

		// In byte mode with advanced param transferEncoding set to "true" (any case), the payload
		// is read as UTF-8 bytes and re-encoded in the request encoding; e.g. "中" is 3 bytes in
		// UTF-8 and 2 bytes in GBK. If the encoding is unsupported, only the stack trace is
		// printed and obj is left as it was.
		if (this.config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES) {
			String isTransfer = this.config.getAdvancedParam("transferEncoding");
			isTransfer = isTransfer == null ? "false" : isTransfer;
			if (isTransfer.equalsIgnoreCase("true")) {
				try {
					obj = new String((byte[]) obj, "utf-8").getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			// In other modes, a byte array is decoded from UTF-8 into a String when the request
			// encoding is not UTF-8, so the getBytes(encoding) below re-encodes it. With a UTF-8
			// request encoding the bytes pass through untouched.
			if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")) {
				try {
					obj = new String((byte[]) obj, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		/* Pick a pool from the list at random */
		SocketConnPool pool = list.isEmpty() ? null : list.get(new Random().nextInt(list.size()));
		// Null only when the list is empty, which is the case in direction 1 or before start() has
		// built any pool.
		if (pool == null) {
			String msg = "No available socket in pool, TCP send failed!";
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}

		// msg is the byte form used for key parsing and debug logging; the pool is later given
		// obj, not msg.
		byte[] msg = null;
		if (obj instanceof byte[]) {
			msg = (byte[]) obj;
		} else if (obj instanceof String) {
			msg = ((String) obj).getBytes(encoding);
		} else {
			msg = ObjectHelper.objectToByteArray(obj);
		}
		// Stored in the context before the context is handed to the dispatcher below.
		context.setLocalizedValue("connector", this.connector);
		// If this is a reply, no put-key is parsed and no ctx is put to the
		// reply queue.
		boolean isReply = AdaptorHelper.checkIsReply(context);
		if (!isReply) {
			try {
				// An explicit "asynctx.key" value wins. A missing or blank key falls back to
				// parsing msg with the request key parser, and an empty result aborts the send.
				String putKey = context.getDelocalizedValue("asynctx.key");
				if (putKey == null || putKey.trim().length() == 0) {
					putKey = CtxDispatcherFactory.getReqKeyParser().parseKey(msg, context);
				}
				if (putKey == null || putKey.equals("")) {
					throw new CtxDispatchException("Parse put-key failed!");
				}

				// Sets ctxTimeout only if the caller did not. It uses the response read timeout,
				// falling back to the container-wide timeout when that is 0; e.g. a read timeout
				// of 0 with a container timeout of 30000 stores 30000.
				Object obj_readTimeout = context.getLocalizedValue("ctxTimeout");
				if (obj_readTimeout == null) {
					int readTimeout = 0;
					TCPProtocolConfig cfg = (TCPProtocolConfig) connector.getConfig();
					readTimeout = cfg == null ? readTimeout : cfg.getRespConfig().getReadTimeout();
					if (readTimeout == 0) {
						readTimeout = ContainerConfig.getInstance().getTimeout();
					}
					context.setLocalizedValue("ctxTimeout", readTimeout);
				}
				// The context is registered under putKey before pool.send runs, so it is already
				// queued when the write happens.
				CtxDispatcherFactory.getDispatcher().put(putKey, context);
			} catch (CtxDispatchException e) {
				throw new IOException(
						"Put context to mom-queue failed, caused by:\n" + ExceptionHelper.fullPrintException(e));
			}
		}

		// obj is passed here, so a String payload reaches the pool as a String together with the
		// shared handler.
		pool.send(obj, handler);
		if (log.isDebugEnabled()) {
			log.debug("Asynchronous TCP client connector send message successfully");
			// The debug copy decodes msg with the request encoding, or with utf-8 when that is
			// blank.
			encoding = encoding != null && encoding.trim().length() > 0 ? encoding : "utf-8";
			log.debug("[" + new String(msg, encoding) + "]");
		}
		return null;
	}

	/**
	 * Writes obj with writeAndKeepAlive. A SocketException is logged and the socket is closed, but
	 * the exception is not rethrown; other IOExceptions propagate. With isFirstTime set, the
	 * socket goes back into socketPool in the finally block even after a failure, and the same
	 * socket is always returned.
	 */
	private Socket _post(Socket socket, Object obj, boolean isFirstTime) throws IOException {
		try {
			this.handler.writeAndKeepAlive(socket, obj);
		} catch (SocketException e) {
			if (log.isErrorEnabled())
				log.error("SocketException is found when sending data", e);
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e1) {
					// ignore
				}
			}
		} finally {
			if (isFirstTime) {
				this.socketPool.put(socket);
				if (log.isDebugEnabled()) {
					log.debug("Pool starts to recycle socket " + socket + ", pool size is " + this.socketPool.getSize());
				}
			}
		}
		return socket;
	}

	/**
	 * Returns at once if already started. The whole method holds the instance monitor, as stop()
	 * does, so the two cannot interleave.
	 */
	@Override
	public synchronized void start() throws ConnectException {
		if (this.isStarted()) {
			// already started
			return;
		}
		if (log.isInfoEnabled()) {
			log.info("Start TCP client connector in aysnchronous mode....");
		}
		TCPBaseConfig req = this.config.getReqConfig();
		int[] ports = null;
		int threadCount = 0;
		int totalSize = 0;
		// Direction 1 waits at most 5000 ms for the server thread's notify. If server is null
		// afterwards, it stops and throws.
		if (this.config.getIODirection() == 1) {
			// Start TCP monitor
			this.startRunnable = new StartServerRunnable();
			new Thread(this.startRunnable, "thread-AsynLongConsumerProxy").start();
			synchronized (lock) {
				try {
					lock.wait(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (this.server == null) {
				this.stop();
				throw new ConnectException("ServerSocket is null, start failed");
			}
		}

		// Direction 2 reads a comma-separated port list; totalSize becomes nThreads times the port
		// count, e.g. nThreads 4 and "9001,9002" give ports {9001, 9002} and totalSize 8. A
		// non-numeric entry throws NumberFormatException.
		if (this.config.getIODirection() == 2) {
			// Create pool
			threadCount = req.getNThreads();

			/* Multi-port support */
			String multiPort = req.getMultiPort();
			totalSize = threadCount;
			if (multiPort.indexOf(",") != -1) {
				if (log.isDebugEnabled()) {
					log.debug("MultiPort=" + multiPort);

				}
				String[] _ports = multiPort.split(",");
				ports = new int[_ports.length];
				for (int i = 0; i < _ports.length; i++) {
					ports[i] = Integer.parseInt(_ports[i]);
				}
				totalSize = totalSize * ports.length;
			} else {
				int port = Integer.parseInt(multiPort);
				ports = new int[] { port };
			}

			// Advanced param threadCount overrides the per-pool maximum, which defaults to
			// nThreads. liveTime is in the same unit as the 20 * 1000 default.
			String sizeStr = this.config.getAdvancedParam("threadCount");
			String liveTime = this.config.getAdvancedParam("liveTime");

			/* 多端口 视 每个端口maxSize */
			int aliveTime = 0;
			int maxSize = 0;
			if (sizeStr == null) {
				maxSize = threadCount;
			} else {
				maxSize = Integer.parseInt(sizeStr);
			}
			if (liveTime == null) {
				aliveTime = 20 * 1000;
			} else {
				aliveTime = Integer.parseInt(liveTime);
			}

			// Each port gets its own pool built with the same sizes, so with two ports there are
			// two independent pools.
			for (int k = 0; k < ports.length; k++) {
				SocketConnPool pool = new SocketConnPool(threadCount, maxSize, aliveTime, config, ports[k]);
				list.add(pool);
			}
		}

		// Reached for any direction, including values other than 1 and 2, where nothing was
		// opened.
		this.isStarted = true;
	}

	/**
	 * First closes every socket left in socketPool. It then retries until it has opened
	 * threadCount client sockets per port into a fresh pool sized totalSize, closing all of them
	 * and sleeping 3000 ms after any failure. Afterwards it starts one output detector per port on
	 * that pool.
	 */
	private class Detect implements Runnable {
		private int totalSize = 0;
		private int[] ports = null;
		private int threadCount = 0;
		private TCPBaseConfig req;

		public Detect(int totalSize, int[] ports, int threadCount, TCPBaseConfig req) {
			this.totalSize = totalSize;
			this.ports = ports;
			this.threadCount = threadCount;
			this.req = req;
		}

		@Override
		public void run() {
			if (socketPool != null) {
				for (Object obj : socketPool.clear()) {
					Socket s = (Socket) obj;
					if (!s.isClosed()) {
						try {
							s.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			while (true) {
				// Declared outside the inner loops so the catch block can log the port whose
				// connection failed.
				int k = 0;
				try {
					// A new pool on every attempt, so sockets from a failed attempt are never
					// mixed with a later one.
					socketPool = BlockingPool.open(totalSize);
					for (k = 0; k < ports.length; k++) {
						for (int i = 0; i < threadCount; i++) {
							Socket clientSocket = TCPSourceHandler.createClientSocket(this.req.getHost(), ports[k],
									this.req.getReadTimeout(), this.req.getConnectTimeout());
							socketPool.put(clientSocket);
						}
					}
				} catch (Exception e) {
					if (socketPool != null) {
						for (Object obj : socketPool.clear()) {
							Socket s = (Socket) obj;
							if (!s.isClosed()) {
								try {
									s.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
					if (log.isErrorEnabled()) {
						log.error(e.getMessage(), e);
						log.error("reconnect failed,sleep for 3000 ms, ip is:"
								+ this.req.getHost() + ", port is:" + ports[k]);
					}
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						if (log.isErrorEnabled()) {
							log.error(e1.getMessage(), e1);
						}
					}
					continue;
				}
				break;
			}
			if (log.isDebugEnabled()) {
				log.debug("Established long socket connection with remote server [" + this.req.getHost() + "/"
						+ this.req.getMultiPort() + "], connection number is [" + threadCount + "]");
			}
			// All detectors share the single socketPool but each watches its own port.
			detector = new PoolableSocketOutputDetector[ports.length];
			for (int i = 0; i < ports.length; i++) {
				detector[i] = new PoolableSocketOutputDetector(socketPool, this.req.getHost(), ports[i],
						3000, 3000,
						this.req.getConnectTimeout(), this.req.getReadTimeout());
				DateFormat df = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss SSS");
				Date date = new Date();
				date.setTime(System.currentTimeMillis());

				detector[i].setName("Detection-" + this.req.getHost() + "-" + ports[i] + "-" + df.format(date));
				detector[i].start();

				if (log.isDebugEnabled()) {
					log.debug("Start detection thread!");
				}
			}
		}
	}

	/*
	 * <p>StartServerRunnable start a server socket and pass socket to
	 * LongServiceProvider.</p>
	 */
	private class StartServerRunnable implements Runnable {

		/**
		 * Read by every accept loop; stop() clears it so each loop exits after its current accept
		 * returns or throws.
		 */
		private boolean started = true;
		private BlockingPool<LongServiceProvider> providerPool = null;

		/**
		 * Drains the provider pool and closes each provider. The server sockets themselves are
		 * closed by the outer stop().
		 */
		void stop() {
			this.started = false;
			if (this.providerPool != null) {
				if (log.isDebugEnabled()) {
					log.debug("Start to clear pool and close LongServiceProvider,the size of pool is: "
							+ providerPool.getSize());
				}
				for (Object provider : providerPool.clear()) {
					((LongServiceProvider) provider).close();
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Shut down thread pool.");
			}
		}

		/**
		 * Parses the response ports the same way start() parses request ports and opens one server
		 * socket per port. Any failure closes those already opened and sets server to null before
		 * start() is woken.
		 */
		public void run() {
			ThreadGroup tg = new ThreadGroup("ThreadGroup-AsynLongConsumerProxy");
			TCPBaseConfig resp = config.getRespConfig();

			String multiPort = resp.getMultiPort();
			int[] ports = null;
			/* 若配置单端口 */
			if (multiPort.indexOf(",") == -1) {
				int port = Integer.parseInt(multiPort);
				ports = new int[] { port };
			}
			/* 配置多端口 */
			else {
				String[] _ports = multiPort.split(",");
				ports = new int[_ports.length];
				for (int i = 0; i < ports.length; i++) {
					ports[i] = Integer.parseInt(_ports[i]);
				}
			}
			server = new ServerSocket[ports.length];
			for (int i = 0; i < ports.length; i++) {
				try {
					server[i] = TCPSourceHandler.createServerSocket(ports[i]);
					if (log.isDebugEnabled()) {
						log.debug("Start TCP server on port " + ports[i] + "sucessfully!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (server != null) {
						for (final ServerSocket ss : server) {
							if (ss != null) {
								try {
									if (log.isDebugEnabled()) {
										log.debug("Close ServerSocket " + ss);
									}
									ss.close();
								} catch (Exception e1) {
									// ignore
								}
							}
						}
					}
					server = null;
				}
			}

			// Wakes start() whether or not opening succeeded; start() then checks server.
			synchronized (lock) {
				lock.notify();
			}
			// return otherwise
			if (server == null) {
				return;
			}
			/* Create provider pool */
			int maxSize = 20;
			if (config.getServerSide()) {
				if (config.getIODirection() == 1) {
					maxSize = config.getReqConfig().getNThreads();
				} else if (config.getIODirection() == 2) {
					maxSize = config.getRespConfig().getNThreads();
				}
			} else {
				if (config.getIODirection() == 2) {
					maxSize = config.getReqConfig().getNThreads();
				} else if (config.getIODirection() == 1) {
					maxSize = config.getRespConfig().getNThreads();
				}
			}
			final int totalSize = maxSize * server.length;
			this.providerPool = BlockingPool.open(totalSize);

			if (log.isDebugEnabled()) {
				log.debug("Initialize long server socket pool，total size = " + totalSize);
			}
			for (int i = 0; i < ports.length; i++) {
				/* start threads to accept sockets and pass them to LongServiceProvider */
				final ServerSocket ss = server[i];
				final int port = ports[i];
				// One accept thread per port; all of them share providerPool and totalSize.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						while (started) {
							try {
								Socket client = TCPSourceHandler.acceptSocket(ss, port);
								if (client != null) {
									if (log.isDebugEnabled()) {
										log.debug("Accept a new socket connection: " + client);
									}
									// Below capacity, the new provider is pooled and runs on its
									// own thread in tg. The thread name carries the pool size
									// after the put.
									if (providerPool.getSize() < totalSize) {
										LongServiceProvider provider = new LongServiceProvider(client, connector,
												providerPool);
										providerPool.put(provider);
										// start a new thread for this empty
										// provider
										new Thread(tg, provider,
												"Thread-AsynLongConsumerProxy-" + providerPool.getSize()).start();

										if (log.isDebugEnabled()) {
											log.debug(
													"Create a new LongServiceProvider and pushed into pool, the pool size is: "
															+ providerPool.getSize() + "/" + totalSize);
										}
									} else {
										// With a capacity of exactly 1, a provider taken from the
										// pool is closed and replaced by one serving the newest
										// client.
										if (totalSize == 1) {
											LongServiceProvider provider = providerPool.get();
											if (provider != null) {
												provider.close();

												provider = new LongServiceProvider(client, connector, providerPool);
												providerPool.put(provider);
												// start a new thread for this
												// empty
												new Thread(tg, provider,
														"Thread-AsynLongConsumerProxy-" + providerPool.getSize())
																.start();
												if (log.isDebugEnabled()) {
													log.debug("Close the old LongServiceProvider");
													log.debug(
															"Create a new LongServiceProvider and pushed into pool, the pool size is: "
																	+ providerPool.getSize() + "/" + totalSize);
												}
											}
										} else {
											// refuse connection
											if (log.isWarnEnabled()) {
												log.warn(
														"Long server pool has rearch its max size, new connection is refused and closed.");
											}
											// With a larger capacity, connections beyond the limit
											// are closed right away.
											client.close();
										}
									}
								} else {
									log.error("Accept socket failed!");
								}
							} catch (Exception e) {
								// Exceptions are printed only while running, so those caused by
								// closing server sockets during stop() stay quiet.
								if (started) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				t.start();
			}
		}
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	/**
	 * Order matters: clearing the runnable's flag first means the accept failures caused by
	 * closing the server sockets next are ignored. Every SocketConnPool is then cleared and
	 * removed.
	 */
	public synchronized void stop() throws ConnectException {
		if (log.isInfoEnabled()) {
			log.info("Stop asynchronous client connector.");
		}
		if (this.startRunnable != null) {
			this.startRunnable.stop();
		}
		if (this.server != null) {
			for (final ServerSocket ss : server) {
				if (ss != null) {
					try {
						ss.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/* 根据 端口个数 maxSize 需要 clear list 中的 SocketConnPool */
		int listSize = list.size();
		// The size is captured before the loop because each remove(0) shrinks the list.
		for (int i = 0; i < listSize; i++) {
			list.remove(0).clear();
		}

		this.isStarted = false;
	}

	/**
	 * Prints 1000 random integers from 0 to 8; it does not touch the connector.
	 */
	public static void main(String[] args) {
		for (int j = 0; j < 1000; j++) {
			System.out.println(new Random().nextInt(9));
		}
	}
}
