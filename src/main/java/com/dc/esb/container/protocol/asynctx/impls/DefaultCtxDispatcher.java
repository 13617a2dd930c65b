/*
 * Moves context stack data between this node and MOM queues: put sends a context through a session
 * borrowed from the sender pool, and get or recycle fill a context from sessions borrowed from the
 * listener pools. Starting spawns one thread for the sender and one per configured listener queue,
 * and each thread builds a Reconnectable that retries the connection every 3 seconds until it
 * first succeeds and then creates its session pool in MOMSessionPool. The threads publish their
 * pool keys into shared fields, putKey for the sender and getKeys for the listeners, and put and
 * get read those fields on every call. destroy tears down the sender first, then each listener,
 * and each listener removes its key from getKeys as it goes.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.Reconnectable;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcher;
import com.dc.esb.container.protocol.jms.MOMExceptionListener;
import com.dc.esb.container.protocol.jms.util.MOMContext;
import com.dc.esb.container.protocol.jms.util.MOMDataSource;
import com.dc.esb.container.protocol.jms.util.MOMSessionPool;
import com.dc.messageclient.interfaces.Receiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultCtxDispatcher implements CtxDispatcher {

	/**
	 * Sender pool key, built as "put" + provider URL + queue name; it stays null until the sender
	 * thread constructs a SenderReconnectable, which happens only when the config has put info.
	 */
	private String putKey = null;

	/**
	 * Handed to each Reconnectable and returned by getInterval; the retry loops themselves wait a
	 * fixed 3000 ms.
	 */
	private long interval = 3000;

	// 各监听队列在MOMContext连接池中的key集合
	private List<String> getKeys = new CopyOnWriteArrayList<String>();
	/**
	 * Message selector that every listener pool is created with, matching messages whose CTX_KEY
	 * property is 'NULL'.
	 */
	private String nullSelector = "CTX_KEY='NULL'";

	private boolean started = false;

	private SenderReconnectable sr = null;

	/**
	 * Filled by the listener threads, one entry per configured queue, and walked by destroy.
	 */
	private List<ListenerReconnectable> lrs = new ArrayList<ListenerReconnectable>();;

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			DefaultCtxDispatcher.class);

	/**
	 * Construction starts the dispatcher at once; start logs connection failures instead of
	 * throwing them.
	 */
	public DefaultCtxDispatcher() throws CtxDispatchException {
		this.start();
	}

	@Override
	public synchronized void start() throws CtxDispatchException {
		if (started)
			return;
		try {
			// establish only starts threads, so started becomes true before any connection exists;
			// failures inside those threads are printed there and never reach this catch.
			this.establish();
		} catch (ConnectException e) {
			e.printStackTrace();
			log.error("启动Context监听失败", e);
			// Returning before the flag is set leaves started false, so a later start() call tries
			// again.
			return;
		}
		started = true;
	}

	@Override
	public void stop() throws CtxDispatchException {
		if (!started)
			return;
		try {
			// started is reset only when destroy succeeds; a ConnectException is rethrown wrapped,
			// and the dispatcher stays marked as started.
			this.destroy();
		} catch (ConnectException e) {
			throw new CtxDispatchException(e);
		}
		started = false;
	}

	private void initListener() throws ConnectException {//为所有的监听队列（来自配置）建立MOM连接 
		for (Iterator<CtxDispatchInfo> it = CtxDispatchConfig.getConfig()
				.getGetInfo().iterator(); it.hasNext();) {//依次为每个监听队列建立一个并行连接线程  
			// The final local lets each anonymous Runnable capture its own queue info.
			final CtxDispatchInfo getInfo = it.next();
			new Thread(new Runnable() {
				public void run() {
					ListenerReconnectable lr = new ListenerReconnectable(
							interval, getInfo);
					try {
						lr.establish();//ListenerReconnectable.establish()
					} catch (ConnectException e) {
						e.printStackTrace();
					}
					// The listener is recorded even when establish threw; its destroy does nothing
					// unless it reached the established state.
					lrs.add(lr);
				}
			},"thread-DefaultCtxDispatcher-Listener").start();
		}
	}

	private void initSender() {
		// 发送MOMContext连接池（）
		new Thread(new Runnable() {
			public void run() {
				// The put info is read on the background thread; when it is absent, sr and putKey
				// both stay null.
				CtxDispatchInfo putInfo = CtxDispatchConfig.getConfig()
						.getPutInfo();
				if (putInfo != null) {
					sr = new SenderReconnectable(interval, putInfo);
					try {
						sr.establish();//SenderReconnectable.establish()
					} catch (ConnectException e) {
						e.printStackTrace();
					}
				}
			}
		},"thread-DefaultCtxDispatcher-Sender").start();
	}

	/**
	 * 通过发送队列发送context数据，并维护异步调用stack数据
	 */
	public void put(String key, IBaseContext context)
			throws CtxDispatchException {
		MOMContext momctx = null;
		try {
			// Reads putKey as the sender thread left it, so a put that runs before the sender is
			// set up looks up the pool with a null key.
			momctx = MOMSessionPool.getInstance().get(this.putKey);
			try {
				if (momctx == null)
					throw new CtxPutException(
							"No avaiable put-momcontext, put context failed!");
				CtxDispatchDataHandler.sendContext(momctx.getSender(), key,context);
			} catch (CtxPutException e) {
				e.printStackTrace();
				// A missing session and a send failure both reach the caller as a
				// CtxDispatchException.
				throw new CtxDispatchException(e);
			}
		} finally {
			// Only a borrowed session is released, so a null lookup skips the pool.
			if (momctx != null)
				MOMSessionPool.getInstance().releaseSession(putKey, momctx);
		}
	}

	/**
	 * 根据contextKey将context状态恢复到服务调用前状态，获取异步服务调用数据（可能较大）
	 */
	public void get(String key, IBaseContext context)
			throws CtxDispatchException {
		get(key, context, false);
	}

	public void recycle(String key) throws CtxDispatchException {//返回超时回收
		// A fresh context is built here and filled only from the first listener queue; it is
		// marked as a reply before being passed back to the frame.
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		IBaseContext context = frame.createContext();//只需取出stack
		get(key, context, true);
		context.setLocalizedValue("isReply", true);
		frame.incomming(context, null, 1);
	}

	private void get(String key, IBaseContext context, boolean isTimeout)
			throws CtxDispatchException {
		MOMContext momctx = null;
		List<MOMContext> momctxs = new ArrayList<MOMContext>();
		List<Receiver> receivers = new ArrayList<Receiver>();
		// A snapshot is taken because listener threads add keys and destroy removes them; the
		// finally block pairs sessions with this same list.
		List<String> keys = new ArrayList<String>(getKeys);
		try {
			if (isTimeout) {//超时回收时只使用第一个监听队列
				// keys.get(0) throws if no listener has registered yet, for example while
				// listener threads are still connecting.
				momctx = MOMSessionPool.getInstance().get(keys.get(0));
				// When this throws, momctxs is still empty and the finally block releases nothing.
				if (momctx == null)
					throw new CtxDispatchException(
							"Can not acheive any MOMContext from pool by key="
									+ keys.get(0));
				momctxs.add(momctx);
				receivers.add(momctx.getReceiver());
			} else {
				// One session is borrowed from every listener pool; if a pool yields null, the
				// sessions already taken are still released in finally. Example: keys [A, B, C]
				// where B yields null gives momctxs = [ctxA], which is released under A.
				for (String getKey : keys) {
					momctx = MOMSessionPool.getInstance().get(getKey);
					if (momctx == null)
						throw new CtxDispatchException(
								"Can not acheive any MOMContext from pool by key="
										+ getKey);
					momctxs.add(momctx);
					receivers.add(momctx.getReceiver());
					if (log.isDebugEnabled())
						log.debug("Push receiver " + momctx.getReceiver()
								+ " to selector-modify list from " + momctx);
				}
			}

			try {
				CtxDispatchDataHandler.receiveContext(receivers, key, context);//根据context key获取context stack
			} catch (CtxGetException e) {
				throw new CtxDispatchException(e);
			}

			// The error is set only on the timeout path and only after the stack has been
			// received, so it is stored on top of the restored context.
			if (isTimeout)
				AdaptorHelper.setError(context, "ESB-E-000042", "异步调用服务超时");

		} finally {
			// Release pairs momctxs with the keys snapshot by position, taken once before borrowing.
			int index = 0;
			if (isTimeout) {
				// The size check covers a failed borrow, where nothing was added.
				if (momctxs.size() > 0)
					MOMSessionPool.getInstance().releaseSession(keys.get(0),momctxs.get(0));
			} else {
				for (Iterator<MOMContext> it = momctxs.iterator(); it.hasNext();) {
					MOMContext mc = it.next();
					// The position matches because momctxs was filled in the order of keys and
					// stops at the first failure.
					String getKey = keys.get(index++);
					MOMSessionPool.getInstance().releaseSession(getKey, mc);
					if (log.isDebugEnabled())
						log.debug("Release MOMContext " + mc
								+ " to pool! Key="+getKey);
				}
			}
		}
	}

	public void destroy() throws ConnectException {
		// Each teardown catches its own exception, so a failing sender or listener does not stop
		// the rest from being destroyed.
		try {
			if (sr != null)
				sr.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Iterator<ListenerReconnectable> it = lrs.iterator(); it.hasNext();) {
			ListenerReconnectable lr = it.next();
			try {
				// Clearing the flag first makes isStarted report false to anything that checks it
				// during teardown.
				lr.started = false;
				lr.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void establish() throws ConnectException {
		try {
			// Both init methods only start threads, so these catches see only failures to start
			// them; the sender and listener threads then run in no fixed order.
			initSender();
		} catch (Exception e) {
			throw new ConnectException("初始化Context发送连接池失败", e);
		}
		try {
			initListener();
		} catch (Exception e) {
			throw new ConnectException("初始化Context监听池失败", e);
		}

	}

	/**
	 * Reconnectable for the single put queue; its constructor also sets the outer putKey.
	 */
	private class SenderReconnectable implements Reconnectable {

		private long interval = 3000;
		private String providerURL = "";
		private String queueName = "";
		private int sessionCount = 5;
		private boolean started = true;
		private MOMDataSource ds = null;
		private boolean established = false;
		/**
		 * Stays true until the first data source is built. While it is true, a failure waits 3 s
		 * and loops; once it is false, a later establish call on this object rethrows its first
		 * failure.
		 */
		private boolean initializing = true;

		SenderReconnectable(long interval, CtxDispatchInfo putInfo) {
			this.providerURL = putInfo.getProviderURL();
			this.queueName = putInfo.getQueueName();
			this.sessionCount = putInfo.getSessionCount();
			this.interval = interval;
			// Example: provider URL U and queue Q give the key "putUQ".
			DefaultCtxDispatcher.this.putKey = "put" + providerURL + queueName;
		}

		public synchronized void destroy() throws ConnectException {
			// Only an established sender has a pool and data source to release; established is
			// cleared first, so a repeated call does nothing.
			if (established) {
				established = false;
				if (DefaultCtxDispatcher.this.putKey != null)
					MOMSessionPool.getInstance().destroy(putKey, sessionCount);
				if (ds != null)
					ds.close();
			}
		}

		public synchronized void establish() throws ConnectException {//采用同步锁synchronized模式，防止多次multiple establishing
			try {
				if (log.isDebugEnabled()) {
					log.debug("**************************************");
					log.debug("Start to create MOM sender...");
					log.debug("ProviderURL = " + providerURL);
					log.debug("QueueName = " + queueName);
					log.debug("SessionCount = " + sessionCount);
					log.debug("**************************************");
				}
				while (true) {
					try {
						ds = new MOMDataSource(providerURL, 10000);
						initializing = false;
					} catch (Exception e) {
						if (initializing) {
							if (log.isErrorEnabled()) {
								log
										.debug("Initializing MOM connection with "
												+ providerURL
												+ " failed, try to reconnect after 3 seconds");
							}
							synchronized (this) {
								// wait releases this object's monitor while it sleeps, so a
								// synchronized destroy can run during the retry pause.
								wait(3000);
							}
							continue;
						}
						// After the first success, failures propagate and reach the caller wrapped
						// in a ConnectException.
						throw e;
					}
					// A second MOMDataSource is created here, after closing the one built in the
					// retry loop.
					ds.close();
					ds = new MOMDataSource(providerURL, 10000);
					ds.getConnection().getTransport()
							.setTransportExceptionListener(
									new MOMExceptionListener(this));
					// The sender pool receives queueName in the argument position that the
					// listener pool leaves null, and the other way round.
					MOMSessionPool.getInstance().create(ds, sessionCount,
							DefaultCtxDispatcher.this.putKey, queueName, null,
							null);
					// established is set only after the pool exists, so destroy never tears down a
					// pool that was not created.
					established = true;
					break;
				}
			} catch (Exception e) {
				throw new ConnectException(e);
			}
		}

		public long getInterval() {
			return interval;
		}

		public boolean isStarted() {
			return started;
		}

		public void setInterval(long interval) {
			this.interval = interval;
		}

	}

	/**
	 * Reconnectable for one listener queue; its pool key is "get" + provider URL + queue name.
	 */
	private class ListenerReconnectable implements Reconnectable {

		private long interval = 3000;
		private String providerURL = "";
		private String queueName = "";
		private int sessionCount = 5;
		private String key = "";
		private boolean started = true;
		private MOMDataSource ds = null;
		private boolean established = false;
		private boolean initializing = true;

		ListenerReconnectable(long interval, CtxDispatchInfo getInfo) {
			this.interval = interval;
			providerURL = getInfo.getProviderURL();
			queueName = getInfo.getQueueName();
			sessionCount = getInfo.getSessionCount();
			key = "get" + providerURL + queueName;
		}

		public synchronized void destroy() throws ConnectException {
			if (established) {
				// The key is removed before the pool is destroyed, so later get calls stop
				// borrowing from it.
				DefaultCtxDispatcher.this.getKeys.remove(key);
				MOMSessionPool.getInstance().destroy(key, sessionCount);
				if (ds != null)
					ds.close();
				established = false;
			}
		}

		public synchronized void establish() throws ConnectException {//采用同步锁synchronized模式，防止多次multiple establishing
			try {
				while (true) {
					try {
						ds = new MOMDataSource(providerURL, 10000);
						initializing = false;
					} catch (Exception e) {
						if (initializing) {
							if (log.isErrorEnabled()) {
								log
										.debug("Initializing MOM connection with "
												+ providerURL
												+ " failed, try to reconnect after 3 seconds");
							}
							synchronized (this) {
								wait(3000);
							}
							continue;
						}
						throw e;
					}
					ds.getConnection().getTransport()
							.setTransportExceptionListener(
									new MOMExceptionListener(this));
					String selector = DefaultCtxDispatcher.this.nullSelector;//队列启动阶段设置selector为NULL
					if (log.isDebugEnabled()) {
						log.debug("**************************************");
						log.debug("Start to register MOM Listener...");
						log.debug("ProviderURL = " + providerURL);
						log.debug("QueueName = " + queueName);
						log.debug("SessionCount = " + sessionCount);
						log.debug("Selector = " + selector);
						log.debug("**************************************");
					}
					MOMSessionPool.getInstance().create(ds, sessionCount, key,null, queueName, selector);
					// The key is published only after its pool exists, so get never looks up a key
					// that has no pool yet.
					DefaultCtxDispatcher.this.getKeys.add(key);
					established = true;
					// All sessionCount sessions are held at once, so each pooled session is taken
					// in turn rather than one session being returned and taken again. Each gets
					// its receiver replaced by a ReceiverProxy whose listener is a CtxListener.
					MOMContext[] ctxArray = new MOMContext[sessionCount];
					for (int i = 0; i < sessionCount; i++) {
						MOMContext ctx = MOMSessionPool.getInstance().get(key);
						ReceiverProxy rp = new ReceiverProxy(ctx.getReceiver());
						rp.setListener(new CtxListener());
						ctx.setReceiver(rp);
						ctxArray[i] = ctx;
					}
					for (MOMContext ctx : ctxArray) {
						if (log.isDebugEnabled())
							log.debug("Release MOMContext (Receiver="
									+ ctx.getReceiver().getClass()
											.getSimpleName()
									+ ") to pool, key="+key);
						// The wrapped sessions go back to the pool, where later get calls borrow
						// them.
						MOMSessionPool.getInstance().releaseSession(key, ctx);
					}
					break;
				}
			} catch (Exception e) {
				throw new ConnectException(e);
			}
		}

		public long getInterval() {
			return interval;
		}

		public boolean isStarted() {
			return started;
		}

		public void setInterval(long interval) {
			this.interval = interval;
		}

	}

}
