/*
 * Sends ESB messages through the shared DualAsynClientImpl and serves incoming requests for the
 * configured services. A user request gets a new correlation ID. It is optionally encrypted, and
 * the calling thread blocks on a per-call monitor kept in hWaitingReqs until ConsumerListener
 * swaps in the reply and notifies it, or the timeout ends. Incoming requests pass through
 * ProviderListener into recievedMessage. A dispatcher thread started by initListeners moves them
 * into a common buffer or per-priority-group buffers, and each buffer has a processing thread that
 * hands messages to an executor. _sendOne and reply run the IServiceHandler and send back the
 * result or an error under the request's correlation ID. setConfig must be called before any send,
 * close or listener start, since those all read config.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.interfaces.IExtMonitor;
import com.dc.esb.security.impls.KeyStoreFactory;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.MXSDMessage;
import com.renribex.impls.esb.client.util.ErrorHandler;
import com.renribex.impls.esb.router.SecurityConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IClientHandler;
import com.renribex.interfaces.esb.client.IDualAsynClient;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.security.IKeyManager;
import com.renribex.interfaces.esb.security.ISecurityConfig;
import com.renribex.interfaces.esb.security.ISecurityHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/***
 * 远程的客户端，与其他服务器通信用的时候用远程的客户端
 */
class ESBClient extends ConsumerClient implements IClientHandler {
	static private MyLog log = MyLogHelper.getFactory().getLog(ESBClient.class);
	/**
	 * Common pool for messages that belong to no priority group; when null, such messages are
	 * handled on the buffer thread itself.
	 */
	private Executor executor;
	/**
	 * When true, every reply carries the local node ID from KeyStoreFactory.
	 */
	private boolean securityFlag;
	/**
	 * Used by reply to dispatch each request, so it must be set before the first request arrives.
	 */
	private IServiceHandler handler;//通过startProviderListener设置
	private ConcurrentHashMap messageReceivers = new ConcurrentHashMap();
	/**
	 * While a caller waits, the value is that caller's lock object; ConsumerListener replaces it
	 * with the reply message, which send then reads and removes.
	 */
	private ConcurrentHashMap hWaitingReqs = new ConcurrentHashMap();//key 为 correlationID
	/**
	 * Shared by all instances and incremented only under the ESBClient.class lock in
	 * getCorrelationID.
	 */
	private static int clientCallID = 0;
	private IClientConfig config;
	private IDualAsynClient asynSender;
	/**
	 * Created at class load, so newInstance normally returns this object without building another.
	 */
	private static ESBClient client = new ESBClient();
	/**
	 * Queue of inbound requests, filled by ProviderListener and drained by the dispatcher thread;
	 * its monitor is also used for their wait/notify handshake.
	 */
	private LinkedList recievedMessage = new LinkedList();
	/**
	 * Loaded on first need by loadImpl; it stays null if no implementation is configured.
	 */
	private IClientMessageListener clientListener;
	/**
	 * Volatile so the unlocked first check in send sees a start done by another thread.
	 */
	private volatile boolean listenersStarted = false;

	/**
	 * Binds to the DualAsynClientImpl singleton; if setting the config fails, the error is only
	 * printed and the instance is still created.
	 */
	protected ESBClient() {
		this.asynSender = DualAsynClientImpl.getInstance();
		try {
			asynSender.setClientConfig(ClientConfig.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	static IClientHandler newInstance() {
		if (client == null) {
			client = new ESBClient();
		}
		return client;
	}

	//把该服务的监听器和发送者关掉，并重新启动。
	public void reset(String svname) throws JMSException, NamingException, UnknowServiceException {
		// Listeners and senders are closed first so start registers fresh ones; start's checked
		// exceptions come back as a JMSException carrying only the message text.
		close(svname);
		try {
			start(svname);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JMSException(e.getLocalizedMessage());
		}
	}

	/**
	 * Tears down one service: closes its cached receivers, unregisters its inbox URLs and closes
	 * and drops its outbox senders. If the service has no address entry, only the receivers are
	 * cleared.
	 */
	public void close(String svname) {
		//清掉缓存的消息接收者
		List receivers = (List) this.asynSender.getReceivers().get(svname);
		if (receivers != null) {
			for (Iterator iterator = receivers.iterator(); iterator.hasNext(); ) {
				IMessageReceiver receiver = (IMessageReceiver) iterator.next();
				if (receiver != null) {
					receiver.close();
				}
			}
			//清除注册
			receivers.clear();
		}
		IServiceAddress addresses = this.config.getServices().getIServiceAddress(svname);
		if (addresses == null) {
			return;
		}
		ArrayList inboxSet = addresses.getInboxSet();
		for (Iterator inboxIt = inboxSet.iterator(); inboxIt.hasNext(); ) {
			IAddress inbox = (IAddress) inboxIt.next();
			// The key removed is the provider URL with the service name appended directly, with no
			// separator.
			String url = inbox.getProviderURL() + svname;
			((DualAsynClientImpl) this.asynSender).removeUrl(url);
		}

		//关闭发送者。
		ArrayList outboxs = addresses.getOutboxSet();
		for (Iterator outboxIt = outboxs.iterator(); outboxIt.hasNext(); ) {
			IAddress outbox = (IAddress) outboxIt.next();
			String senderKey = outbox.valueOfString();
			// The sender is taken out of the shared map before it is closed, so no later send can
			// pick up a closed sender.
			IMessageSender sender = asynSender.getSenders().remove(senderKey);
			if (sender != null) {
				sender.close();
			}
		}
	}

	/**
	 * Picks inbox and selector for one service. The admin service at location "adminSrv" listens
	 * unfiltered; elsewhere it filters on its own location, e.g. location "nodeA" gives
	 * MXSD_DISTINCT_TO='nodeA'. The client's own service uses the default inbox, and any other
	 * service uses its configured inboxes.
	 */
	private void start(String svname) throws JMSException, IOException, SAXException, ParserConfigurationException {
		if (svname.equalsIgnoreCase("SystemAdminService")) {
			String location = ClientConfig.getInstance().getLocation();
			if (location != null && location.equalsIgnoreCase("adminSrv")) {
				initListener(svname, null);
			} else {
				String messageSelector = "MXSD_DISTINCT_TO='" + location + "'";
				initListener(svname, messageSelector);
			}
		} else if (svname != null && svname.equals(this.config.getServiceName())) {
			initListener(null, null);
		} else {
			initListener(svname, null);
		}
	}

	/**
	 * Closes the whole shared sender/receiver client, not a single service; a JMSException is
	 * printed, not thrown.
	 */
	public void close() {
		try {
			this.asynSender.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The overloads narrow down to the seven-argument send, filling in a null sending service, a
	 * null correlation ID and isOneWay false.
	 */
	public byte[] send(String serviceName, byte[] msg, long time, Properties appHeaders)
			throws JMSException, UnknowServiceException, NamingException,
			IllegalAppHeaderException {
		return this.send(null, serviceName, msg, time, appHeaders);
	}

	public byte[] send(String fromServiceName, String serviceName, byte[] msg, long time, Properties appHeaders)
			throws JMSException, UnknowServiceException, NamingException,
			IllegalAppHeaderException {
		return this.send(fromServiceName, serviceName, msg, time, appHeaders, null);
	}

	//RPC protocol is in here.
	//fromService:本服务器 发送次消息的服务名
	//serviceName：消息目的地的服务名
	//msg：消息内容
	//time：超时时间
	//appHeaders：附加属性
	//correlationID：关联ID，用于异步处理是返回值的查找
	protected byte[] send(String fromServiceName, String serviceName, byte[] msg, long time, Properties appHeaders, String correlationID)
			throws JMSException, UnknowServiceException, NamingException,
			IllegalAppHeaderException {
		// Two-way by default; only sendOneWay passes true.
		return send(fromServiceName, serviceName, msg, time, appHeaders, correlationID, false);
	}

	/**
	 * The reply-style overload without a sending service name.
	 */
	protected byte[] send(String serviceName, byte[] msg, long time, Properties appHeaders, String correlationID)
			throws JMSException, UnknowServiceException, NamingException,
			IllegalAppHeaderException {
		return send(null, serviceName, msg, time, appHeaders, correlationID);
	}

	//boolean isOneWay排除同步等到对方返回
	protected byte[] send(String fromServiceName, String serviceName, byte[] msg, long time, Properties appHeaders, String correlationID, boolean isOneWay)
			throws JMSException, UnknowServiceException, NamingException,
			IllegalAppHeaderException {
		// A null correlation ID marks a call from a user, which gets listener start-up, header
		// checks, a new ID and, unless one-way, waiting. reply passes the request's ID, so replies
		// skip all of that and return at once.
		boolean bConsumer = (correlationID == null);
		if (bConsumer) {
			// Double-checked start: the volatile flag avoids locking after the first call, and the
			// class lock makes sure only one thread starts the listeners.
			if (this.listenersStarted == false) {
				//从用户那儿得来的调用。
				//开启所有监听
				synchronized (ESBClient.class) {
					if (listenersStarted == false) {
						startAllListeners((String) null);
						listenersStarted = true;
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("is request recive :" + bConsumer);
		}
		if (bConsumer) {
			// Only user-supplied headers are checked; replies reuse the incoming message's
			// properties.
			IllegalAppHeaderException.checkAppHeaders(appHeaders);
		}
		if (log.isDebugEnabled()) {
			log.debug("send message start");
		}
		// A fresh monitor for each call, so each waiting caller is woken only by its own reply.
		Object synObj = new Object();
		if (bConsumer) {
			// Built by getCorrelationID as location_service_millis_counter.
			correlationID = this.getCorrelationID();
		}
		// appHeaders must not be null here. Admin and error messages go out in plain form, and all
		// others are encrypted with the key returned by km.getKey(null, 1, null); getResponse
		// decrypts with the same rule.
		if (ESBConfig.getConfig().isEncrypt()) {
			//管理消息和系统生成的错误消息不加密。
			if (appHeaders.getProperty("MXSD_MSG_TYPE") != null && (appHeaders.getProperty("MXSD_MSG_TYPE").equalsIgnoreCase("ADMIN_MESSAGE") || appHeaders.getProperty("MXSD_MSG_TYPE").equalsIgnoreCase("MXSD_TYPE_ERROR"))) {
				if (log.isDebugEnabled()) {
					log.debug("[Encrypt] Ignore Message Type : " + appHeaders.getProperty("MXSD_MSG_TYPE"));
				}
			} else {
				ISecurityConfig conf = SecurityConfig.getInstance();
				//取得密钥管理器
				IKeyManager km = conf.getKeyManager();
				//取得加解密器
				ISecurityHandler handler = conf.getSecurityHandler();
				byte[] keySelf = km.getKey(null, 1, null);
				msg = handler.encrypt(keySelf, msg);
			}
		}//加密结束

		// The entry is registered before the send so that a reply arriving very quickly still
		// finds its waiter.
		if (bConsumer && isOneWay == false) {
			//hWaitingReqs 一个容器，用户保存线程的状态
			this.hWaitingReqs.put(correlationID, synObj);
		}
		// The MXSD_DISTINCT_FROM header value is passed to the sender as its distinct-to argument.
		String distinctTo = appHeaders.getProperty("MXSD_DISTINCT_FROM");
		try {
			asynSender.send(fromServiceName, serviceName, msg, appHeaders, correlationID, distinctTo);
		} catch (Exception e) {
			// A failed send leaves no waiting entry behind.
			hWaitingReqs.remove(correlationID);
			throw e;
		}
		if (log.isDebugEnabled()) {
			log.debug("send message finishing");
		}

		//由主线程通知
		if (bConsumer && isOneWay == false) {
			//线程 由时间控制唤醒
			Object obj = null;
			// Checking and waiting under synObj pairs with ConsumerListener, which stores the
			// reply and notifies while holding the same lock. Either the reply is already in the
			// map or the wait is woken. With time of zero or less there is no wait at all.
			synchronized (synObj) {
				obj = hWaitingReqs.get(correlationID);
				if (!(obj instanceof IMXSDMessage)) {
					//如果接受者没有接受到返回值，则系统等待。
					//如果有返回值，则不再等待
					if (time > 0) {
						//等待该回调的返回值
						try {
							// wait returns on notify, on timeout or spuriously; the map lookup
							// below decides which case happened.
							synObj.wait(time);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			// The entry is removed in every case. After a timeout it still holds synObj, so the
			// method returns null; for example, with time 5000 and no reply within 5 s the caller
			// gets null.
			obj = hWaitingReqs.remove(correlationID);//查找返回值
			// Reply properties are copied into the caller's appHeaders, overwriting keys with the
			// same name, so the caller can read the reply headers.
			if (obj instanceof IMXSDMessage) {
				IMXSDMessage recMsg = (MXSDMessage) obj;
				Properties msgPro = recMsg.getProperties();
				Enumeration en = msgPro.keys();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					appHeaders.put(key, msgPro.getProperty(key));
				}
				return getResponse(recMsg);
			}
		}
		// Reached for one-way calls, replies and timeouts.
		return null;
	}

	/**
	 * Turns a reply into the caller's bytes. An error reply is logged, may be passed to the BVM
	 * processor, and is then thrown as a JMSException carrying MXSD_ERROR_MSG; any other reply is
	 * decrypted under the same type rule as send.
	 */
	private byte[] getResponse(IMXSDMessage msg) throws JMSException, NamingException {
		if (log.isWarnEnabled()) {
			// The timestamp is logged at warn level for each response.
			String timestamp = msg.getProperties().getProperty("MXSD_TIMESTAMP");
			if (timestamp != null) {
				log.warn("TimeStamp of the message is " + timestamp);
			} else {
				log.warn("no property [timestamp] in message  , please check log4j.properties");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("getResponse start");
		}
		if (msg == null) {
			throw new JMSException("Response time out!");
		}

		byte[] bytes = msg.readFromMessage();
		if (msg.isErrorMessage()) {
			if (log.isErrorEnabled()) {
				log.error(new String(bytes));
			}
			String bvmSwitch = ESBConfig.getConfig().getProperty("BVM_SWITCH");
			// The switch is on only for the value "on", in any letter case. The processor class
			// comes from bvm-processor-impl or the built-in default and is created anew on each
			// error. Its failures are printed, and the JMSException below is still thrown.
			if (bvmSwitch != null && bvmSwitch.equalsIgnoreCase("on")) {
				String bvmProcessorImpl = ESBConfig.getConfig().getProperty("bvm-processor-impl");
				if (bvmProcessorImpl == null) {
					bvmProcessorImpl = "com.dc.esb.util.IntergratorBVMProcess";
				}
				try {
					IExtMonitor processor = (IExtMonitor) Class.forName(bvmProcessorImpl).newInstance();
					processor.excute(msg.readFromMessage(), msg.getProperties(), "1");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			throw new JMSException(msg.getProperties().getProperty("MXSD_ERROR_MSG"));
		}
		if (ESBConfig.getConfig().isEncrypt()) {
			//管理消息和系统生成的错误消息不解密。
			Properties appHeaders = msg.getProperties();
			if (appHeaders.getProperty("MXSD_MSG_TYPE") != null && (appHeaders.getProperty("MXSD_MSG_TYPE").equalsIgnoreCase("ADMIN_MESSAGE") || appHeaders.getProperty("MXSD_MSG_TYPE").equalsIgnoreCase("MXSD_TYPE_ERROR"))) {
				if (log.isDebugEnabled()) {
					log.debug("[Encrypt] Ignore Message Type : " + appHeaders.getProperty("MXSD_MSG_TYPE"));
				}
			} else {
				ISecurityConfig conf = SecurityConfig.getInstance();
				//取得密钥管理器
				IKeyManager km = conf.getKeyManager();
				//取得加解密器
				ISecurityHandler handler = conf.getSecurityHandler();
				byte[] keySelf = km.getKey(null, 1, null);
				bytes = handler.decrypt(keySelf, bytes);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("recevie message return");
		}
		return bytes;
	}

	/**
	 * Starts listeners for one service, or for the client's own service when serviceName is null.
	 * Services listed as asynchronous get no listener; if that lookup fails, it is logged and
	 * start-up continues. A named service listens on every inbox it has, while the default inbox
	 * is used only when it is bound to no service and no selector is given.
	 */
	private void initListener(String serviceName, String selector)
			throws JMSException {
		String theServiceName = serviceName == null ? config.getServiceName() : serviceName;
		try {
			if (AsynServiceAssemble.getInstance().isAsynService(theServiceName)) {
				return;
			}
		} catch (Exception e) {
			log.error("review configuration mxsd_client_asynService.xml...");
		}
		ArrayList inboxs = null;
		if (serviceName != null) {
			inboxs = config.getServices().getIServiceAddress(serviceName).getInboxSet();
			for (Iterator iter = inboxs.iterator(); iter.hasNext(); ) {
				Address inbox = (Address) iter.next();
				_initInbox(serviceName, selector, theServiceName, inbox);
			}
		} else {
			Address inbox = null;
			inbox = (Address) config.getInbox();
			if (null == inbox)
				return;
			if ((null == inbox.getServiceName()) && (null == selector)) {
				_initInbox(serviceName, selector, theServiceName, inbox);
			}
		}

	}

	/**
	 * Chooses the listener type for one inbox. An admin inbox with a selector gets a
	 * ProviderListener using that selector. A location-dependent inbox gets a ConsumerListener for
	 * replies, and any other inbox gets an unfiltered ProviderListener for requests.
	 */
	private void _initInbox(String serviceName, String selector,
							String theServiceName, Address inbox)
			throws JMSException {
		//对admin监听队列进行初始化。
		if (serviceName != null && serviceName.equalsIgnoreCase("SystemAdminService")) {
			if (selector != null) {
				asynSender.startListener(inbox, serviceName, selector, new ProviderListener());
				return;
			}
		}
		if (inbox == null)
			return;
		if (inbox.isLocationDepend()) {
			asynSender.startListener(inbox, theServiceName, selector, new ConsumerListener());
		} else {
			asynSender.startListener(inbox, theServiceName, (String)null, new ProviderListener());
		}
	}

	/**
	 * Goes through the user path, so listeners start and headers are checked, but no waiter is
	 * registered and the method does not block.
	 */
	public void sendOneWay(String toSvcName, byte[] msg, long time,
						   Properties appHeaders) throws JMSException, UnknowServiceException,
			NamingException, IllegalAppHeaderException {
		this.send(null, toSvcName, msg, time, appHeaders, null, true);
	}

	/**
	 * Needed before any other call, because send, close, start and getCorrelationID all read this
	 * config.
	 */
	public void setConfig(IClientConfig cfg) {
		this.config = cfg;
	}

	/**
	 * Handler and executor are stored before listeners start, so the first dispatched request sees
	 * them. Unlike setExecutor, a null executor is accepted here and means inline handling.
	 */
	public void startProviderListener(IServiceHandler handler, Executor executor, String messageSelector)
			throws JMSException, UnknowServiceException, NamingException {

		this.handler = handler;
		this.executor = executor;
		initListeners(messageSelector);
	}

	/**
	 * Starts all listeners, then a dispatcher thread that runs forever, sorting received requests
	 * into buffers with their own processing threads.
	 */
	private void initListeners(final String selector) {
		startAllListeners(selector);
		final ServicePriorityConfig priorityInstance = ServicePriorityConfig.getInstance();

		new Thread(new Runnable() {
			// Keyed by priority group name; each list gets its own processing thread when it is
			// first created.
			Map service_buffer = new ConcurrentHashMap();//存放为某些服务单独存放的缓冲队列
			LinkedList messages = new LinkedList();//存放所有服务的缓冲队列

			public void run() {
				// The common buffer's processing thread starts first and uses a null group name.
				startBufferProcess(null, messages);
				while (true) {
					LinkedList messaegBuffer = new LinkedList();
					String serviceName = "";
					synchronized (recievedMessage) {
						// The thread waits only when the queue is empty; a spurious wake-up just
						// gives an empty batch and the loop runs again.
						if (recievedMessage.size() == 0) {
							try {
								recievedMessage.wait();
							} catch (Exception e) {
							}
						}
						// The whole queue is drained in one locked step; routing happens outside
						// the lock, so ProviderListener is not held up.
						while (recievedMessage.size() > 0) {
							messaegBuffer.add(recievedMessage.removeFirst());
						}
					}

					while (messaegBuffer.size() > 0) {
						IMXSDMessage msg = (IMXSDMessage) messaegBuffer.removeFirst();
						LinkedList list = null;
						try {
							serviceName = msg.getProperties().getProperty("MXSD_TO");
						} catch (JMSException e) {
							//ignore
						}

						//为指定的服务使用单独的缓冲区域
						if (null != priorityInstance && priorityInstance.containsService(serviceName)) {
							String groupName = priorityInstance.getServiceGroupName(serviceName);
							list = (LinkedList) (service_buffer.get(groupName));
							if (list == null) {
								final LinkedList buffer = new LinkedList();
								list = buffer;
								startBufferProcess(groupName, buffer);
								service_buffer.put(groupName, list);
							}
							synchronized (list) {
								list.add(msg);
								// Wakes a thread waiting on this list's monitor; adding and
								// notifying happen under the same lock.
								list.notify();
							}
						} else {
							//为一般的服务使用统一的缓冲区域。
							synchronized (messages) {
								messages.add(msg);
								messages.notify();
							}
						}
					}
				}
			}

			// Each buffer gets one thread, named after its group ("null" for the common buffer),
			// whose process callback runs dealMessages on that buffer.
			private void startBufferProcess(final String groupName, final LinkedList buffer) {
				BufferProcess bp = new BufferProcess(groupName, buffer);
				bp.setProcess(new IProcess() {
					public void process() {
						dealMessages(buffer, groupName);
					}
				});
				Thread bt_thread = new Thread(bp, "message buffer process of " + groupName);
				bt_thread.start();
			}

			// One processing pass. If the pool has no idle thread and the buffer is at its limit,
			// the oldest message is dropped and answered with an error. If only the pool is full,
			// the pass sleeps 50 ms. Otherwise it takes as many messages as there are idle threads
			// and submits them.
			private void dealMessages(LinkedList messageList, String groupName) {
				ArrayList tempList = new ArrayList();
				if (true == checkExecutorSize(groupName)) {
					if (true == checkBufferSize(groupName)) {
						log.error("Both thread pool and message buffer are full...");
						//删除最早的一条消息，防止缓冲队列死锁。
						if (messageList.size() > 0) {
							IMXSDMessage oldMessage = null;
							synchronized (messageList) {
								if (messageList.size() > 0) {
									oldMessage = (IMXSDMessage) messageList.removeFirst();
								}
							}
							if (oldMessage != null) {
								// The requester receives an error reply rather than waiting out
								// its own timeout.
								Throwable error = new Throwable("Special timeout error produced by provider");
								replyError(oldMessage, error);
							}
						}
					} else {
						//如果缓冲队列没有全满，则等待。
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					//判断还有多少空闲线程。取出与空闲线程数相等的消息。
					int idelThreadCount = getIdleThreadCount(groupName);
					synchronized (messageList) {
						if (idelThreadCount == -1) {
							idelThreadCount = messageList.size();
						}
						for (int j = 0; j < idelThreadCount; j++) {
							if (messageList.size() > 0) {
								tempList.add(messageList.removeFirst());
							}
						}
					}
					final String poolGroup = groupName;
					// A null group uses the common executor and any other group its own; without
					// an executor each message runs inline on this buffer thread.
					Executor poolExecutor = null == groupName ? ESBClient.this.executor : priorityInstance.getExecutor(groupName);
					for (int i = 0; i < tempList.size(); i++) {
						final IMXSDMessage poolMsg = (IMXSDMessage) tempList.get(i);
						if (poolExecutor != null) {
							poolExecutor.execute(new Runnable() {
								public void run() {
									_sendOne(poolMsg, poolGroup);
								}
							});
						} else {
							_sendOne(poolMsg, groupName);
						}
					}
					tempList.clear();
				}
			}

			// Tells whether a buffer has reached its configured size. A null or empty setting
			// means no limit, so the result is false; for example, a setting of "100" with 100
			// queued messages gives true. A non-numeric setting makes Integer.valueOf throw
			// NumberFormatException.
			private boolean checkBufferSize(String groupName) {
				String messageBufferPro = priorityInstance.getMsgBufferSize(groupName);

				if (null == groupName) {
					if (log.isDebugEnabled())
						log.debug("using common messagebuffer , the message buffer size is " + messageBufferPro);
				} else {
					if (log.isDebugEnabled())
						log.debug("using messagebuffer of service group [" + groupName + "] the message buffer size is " + messageBufferPro);
				}
				int messageBufferSize = 0;
				if (null != messageBufferPro && !messageBufferPro.equalsIgnoreCase("")) {
					messageBufferSize = Integer.valueOf(messageBufferPro).intValue();
					if (log.isDebugEnabled()) {
						log.debug("MessageBuffer size has been set to :" + messageBufferSize);
					}

					if (null == groupName) {
						return messages.size() >= messageBufferSize;
					} else {
						LinkedList linkedList = (LinkedList) service_buffer.get(groupName);
						return linkedList.size() >= messageBufferSize;
					}

				} else {
					//不设置缓冲队列大小，则为不限制数量。
					return false;
				}
			}

			//根据线程池中是否还有空闲的线程，来判断是否可以向线程池提交任务。
			protected boolean checkExecutorSize(String groupName) {
				Executor serviceExecutor = null;
				if (null == groupName) {
					serviceExecutor = executor;
					if (log.isDebugEnabled())
						log.debug("using common exeutor");
				} else {
					serviceExecutor = priorityInstance.getExecutor(groupName);
					if (log.isDebugEnabled())
						log.debug("using exeutor of service group [" + groupName + "]");
				}
				if (serviceExecutor instanceof ThreadPoolExecutor) {

					int activeThreadCount = ((ThreadPoolExecutor) serviceExecutor).getActiveCount();
					String threadConf = priorityInstance.getThreadPoolSize(groupName);
					int totalThreadCount = 20;
					if (null != threadConf && !threadConf.equals("")) {
						totalThreadCount = Integer.valueOf(threadConf).intValue();
					}
					if (log.isDebugEnabled()) {
						log.debug("Active thread count is " + activeThreadCount + "; Total thread count is " + totalThreadCount);
					}
					if (activeThreadCount == totalThreadCount) {
						return true;//没有空闲线程
					}
				}
				return false;//有空闲线程

			}

			// The idle count is the configured size (default 20) minus the active threads, or -1
			// when the executor is not a ThreadPoolExecutor.
			private int getIdleThreadCount(String groupName) {
				Executor executor = null;
				if (null == groupName) {
					executor = ESBClient.this.executor;
				} else {
					executor = priorityInstance.getExecutor(groupName);
				}

				if (executor instanceof ThreadPoolExecutor) {
					String threadConf = priorityInstance.getThreadPoolSize(groupName);
					int total = 20;
					if (null != threadConf && !threadConf.equals("")) {
						total = Integer.valueOf(threadConf).intValue();
					}
					int active = ((ThreadPoolExecutor) executor).getActiveCount();
					return total - active;
				}
				return -1;
			}
		}).start();
	}

	/**
	 * The default inbox starts first, then every configured service. A failure is printed and
	 * skipped so the other services still start, and the flag is set either way.
	 */
	private void startAllListeners(String selector) {
		try {
			this.initListener(null, selector);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		IServices services = this.config.getServices();
		Map allService = services.getAllService();
		if (null != allService && allService.size() != 0) {
			Set serviceNameSet = allService.keySet();
			String serviceName;
			for (Iterator iterator = serviceNameSet.iterator(); iterator.hasNext(); ) {
				serviceName = (String) iterator.next();
				try {
					this.initListener(serviceName, selector);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		listenersStarted = true;
	}

	/**
	 * Runs one request on a pool or buffer thread; any Throwable, including one from dispatch,
	 * becomes an error reply to the requester.
	 */
	private final void _sendOne(IMXSDMessage msg, String groupName) {

		try {
			IMXSDMessage mxmsg = msg;
			if (log.isInfoEnabled()) {
				log.info("ESBJmsListener [" + this.config.getServiceName() + "] has recieved a request message [" + mxmsg.getJMSCorrelationID() + "] from ESB...");
			}

			byte[] m = mxmsg.readFromMessage();
			reply(mxmsg, m);///回发给请求者.
		} catch (Throwable jmsex) {
			replyError(msg, jmsex);
		}
	}

	/**
	 * Failures while sending the error reply are only logged, so they never escape to the pool
	 * thread.
	 */
	private void replyError(IMXSDMessage mxmsg, Throwable e) {
		try {
			//如果错误，则往远端发送异常信息。
			reply(mxmsg, e);
		} catch (Throwable ex) {
			if (log.isErrorEnabled())
				log.error("Error handler fail:", ex);
		}

	}

	/**
	 * A byte[] object means a request to dispatch; a Throwable means an error to report. An
	 * incoming error message that is not in PMODE goes to the client listener and gets no reply.
	 * Every reply reuses the request's properties and correlation ID and swaps sender and
	 * receiver, so send treats it as a reply and does not wait.
	 */
	private final void reply(IMXSDMessage msg2, Object obj) throws JMSException,
			UnknowServiceException, NamingException, IOException, SAXException,
			ParserConfigurationException, IllegalAppHeaderException {
		byte[] bytes = null;
		Properties appHeaders = null;
		if (obj instanceof byte[]) {
			bytes = (byte[]) obj;
			if (null != msg2.getProperties().getProperty("MXSD_MSG_TYPE")) {
				if (msg2.getProperties().getProperty("MXSD_MSG_TYPE").equalsIgnoreCase("MXSD_TYPE_ERROR")
						&& msg2.getProperties().getProperty("MXSD_IN_PMODE") == null) {
					byte[] body = msg2.readFromMessage();
					byte[] errorMsg = msg2.getProperties().getProperty("MXSD_ERROR_MSG").getBytes();
					loadImpl();
					if (clientListener != null) {
						clientListener.notify(body, errorMsg);
					}
					return;
				}
			}
			appHeaders = msg2.getProperties();
			bytes = handler.dispatch(msg2.getFirstTo(), bytes, appHeaders);
		} else {
			//出错了则，把错误信息回发。
			Throwable e = (Throwable) obj;
			if (log.isDebugEnabled())
				e.printStackTrace();
			byte[] bout =  ErrorHandler.getStackInfo(e);
			// For example, location L1, first To svcA and sender svcB give "Error: LocationL1,
			// From:svcA, to: svcB" followed by a newline and the stack text.
			String sError = "Error: Location" + this.config.getLocation() + ", From:" + msg2.getFirstTo() + ", to: " + msg2.getFrom() + "\n" + new String(bout);
			bytes = sError.getBytes();
			appHeaders = msg2.getProperties();
			appHeaders.setProperty("MXSD_MSG_TYPE", "MXSD_TYPE_ERROR");
		}

		if (securityFlag) {
			//要求进行安全认证时，设置本地节点ID
			String localNodeid = getLocalNodeID();
			appHeaders.put("MXSD_LOCAL_NODEID", localNodeid);
		}

		// The receiving listeners use this tag to tell replies from new requests.
		appHeaders.put("MXSD_REPLY_TAG", "true");
		// If the handler returns null, no reply is sent.
		if (null != bytes) {
			this.send(msg2.getFirstTo() , msg2.getFrom() , bytes, 0L , appHeaders , msg2.getJMSCorrelationID());
		}
	}

	public void setSecurityFlag(boolean flag) {
		this.securityFlag = flag;
	}

	/**
	 * The empty initial value is always replaced by the KeyStoreFactory result.
	 */
	private static String getLocalNodeID() {
		String localNodeID = "";
		localNodeID = KeyStoreFactory.getInstance().getLocalNodeID();
		return localNodeID;
	}


	/**
	 * Handles messages on location-dependent inboxes. A message whose correlation ID has a waiter
	 * replaces that waiter's lock in the map and wakes it. Without a waiter, a reply goes to the
	 * client listener and an untagged message is handled as a request; a tag with any other value
	 * is only logged.
	 */
	public class ConsumerListener implements IMessageListener {

		public void onMessage(IMXSDMessage msg) throws JMSException {
			if (log.isDebugEnabled()) {
				log.debug(config.getLocation() + " received a message....");
			}
			String corID = msg.getJMSCorrelationID();
			Object synObj = null;
			synObj = ESBClient.this.hWaitingReqs.get(corID);
			if (log.isDebugEnabled()) {
				log.debug(synObj + "in corID is : " + msg.getJMSCorrelationID());
				log.debug("corID is : " + corID);
			}
			if (null != synObj) {

				//返回值提交接受者.
				//应由消息接受者来通知
				synchronized (synObj) {
					if (corID != null) {
						ESBClient.this.hWaitingReqs.put(corID, msg);
					}
					try {
						synObj.notify();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				//没有等待者时：应答消息交给客户端监听器，其他消息当做请求接受。
				String repy_tag = null;
				try {
					repy_tag = msg.getProperties().getProperty("MXSD_REPLY_TAG");
				} catch (JMSException e) {
				}
				if (repy_tag != null && repy_tag.equalsIgnoreCase("true")) {
					byte[] body = msg.readFromMessage();
					loadImpl();
					if (clientListener != null) {
						clientListener.notify(body);
					}
				} else if (repy_tag == null) {
					new ProviderListener().onMessage(msg);
					return;
				}

				if (log.isDebugEnabled()) {
					log.debug(config.getLocation() + " recevie message finishing");
				}
			}
		}

	}

	/**
	 * Queues requests for the dispatcher thread. Reply-tagged messages outside PMODE go to
	 * ConsumerListener instead. Because ConsumerListener sends back only untagged messages, a
	 * message never bounces between the two listeners.
	 */
	public class ProviderListener implements IMessageListener {

		public void onMessage(IMXSDMessage msg) throws JMSException {
			if (log.isDebugEnabled()) {
				log.debug("received a message...");
			}
			String reply_tag = "";
			try {
				reply_tag = msg.getProperties().getProperty("MXSD_REPLY_TAG");
			} catch (JMSException e) {
			}
			if (reply_tag != null && reply_tag.equalsIgnoreCase("true") && null == msg.getProperties().getProperty("MXSD_IN_PMODE")) {
				new ConsumerListener().onMessage(msg);
				return;
			}
			synchronized (recievedMessage) {
				recievedMessage.addLast(msg);
				try {
					recievedMessage.notify();
				} catch (Exception e) {
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("recevie message finishing");
			}
		}
	}

	/**
	 * A null pool is ignored, so an existing executor is never cleared through this method.
	 */
	public void setExecutor(Executor createThreadPool) {
		if (createThreadPool != null) {
			this.executor = createThreadPool;
		}
	}

	public Executor getExecutor() {
		return executor;
	}

	public IServiceHandler getHandler() {
		return handler;
	}

	public byte[] send(String fromServiceName,String serviceName, Object msg, long time, Properties appHeaders) throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException {
		return null;

	}

	/**
	 * 生成关联ID
	 */
	public String getCorrelationID() {
		final String s =  this.config.getLocation() + "_" + this.config.getServiceName() + "_" + System.currentTimeMillis() + "_";
		int c ;
		synchronized (ESBClient.class) {
			c = clientCallID ++ ;
		}
		return s + c;
	}

	/**
	 * Builds the listener once, by reflection, from the class named in the config. If no name is
	 * set it stays null and is looked up again on the next call; creation failures are printed.
	 */
	private void loadImpl() {
		if (clientListener == null) {
			String listenerImpl = ESBConfig.getConfig().getProperty(
					"com.renribex.impls.esb.client.IClientMessageListener.impl");
			try {
				if (listenerImpl == null || listenerImpl.length() == 0) {
					return;
				}
				if (log.isDebugEnabled()) {
					log.debug("the value of com.renribex.impls.esb.client.IClientMessageListener.impl is [" + listenerImpl + "]");
				}
				clientListener = (IClientMessageListener) Class.forName(listenerImpl).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
