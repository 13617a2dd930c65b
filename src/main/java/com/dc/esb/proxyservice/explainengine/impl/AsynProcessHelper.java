/*
 * Runs one step of a proxy service asynchronously, using shared in-memory queues, and resumes the
 * proxy service when the reply comes back. send saves the caller's data, delocalized properties,
 * proxy node and stack frame in contextCach under the caller's UniqueFlowNo. It then builds a new
 * context whose preFlowNo holds that number and puts an InnerMessage on the next request queue.
 * One QueueListener thread per response queue passes each reply to the executor as an
 * EnterProxyEngine. That task removes the saved entry by the reply's preFlowNo, rebuilds the
 * context, merges stack variables and data, and invokes the proxy service again.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.proxyservice.TransformToSDO;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.journallog.SequenceGenerator;
import com.dc.esb.proxyservice.explainengine.impl.proxyengines.DefaultStackVaiableMerge;
import com.dc.esb.proxyservice.explainengine.impl.proxyengines.IStackVariableMerge;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;
import com.dc.esb.proxyservice.explainengine.interfaces.ISDOMerge;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class AsynProcessHelper {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(
			AsynProcessHelper.class);

	/**
	 * Created eagerly, so loading the class builds the executor and starts the listener threads.
	 */
	private static AsynProcessHelper instance = new AsynProcessHelper();
	/**
	 * Read once per instance; any value other than "true" (case-insensitive) turns merging off in
	 * mergSdo, whatever the node's own settings are.
	 */
	private String mergeSdo = ESBConfig.getConfig().getProperty("proxyservice.mergesdo", "true");
	/**
	 * Runs EnterProxyEngine tasks; it is the consumer client's executor when that exists,
	 * otherwise a fixed pool.
	 */
	private Executor pool = null;
	/**
	 * Each send takes the next request queue from this ring.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> reqProxyMQ = SharedQueueManager
			.getInstance().getPublicServiceMQ();
	private CircleLinked<BlockingQueueAgent<InnerMessage>> respProxyMQ = SharedQueueManager
			.getInstance().getProxyServiceMQ();
	private QueueListener[] listenerThreads;
	/**
	 * Pending calls keyed by the caller's UniqueFlowNo. send adds the entry; a reply or a failed
	 * enqueue removes it. A second send with the same flow number before the reply replaces the
	 * first entry.
	 */
	private Map<String, ServiceUnitData> contextCach = new ConcurrentHashMap<String, ServiceUnitData>();

	private AsynProcessHelper() {
		pool = ConsumerClientFactory.getConsumerClient().getExecutor();
		if(pool==null){
			// thread_pool_size must be set and numeric, or parseInt throws while the singleton is
			// being built.
			pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(Integer.parseInt(ESBConfig.getConfig().getProperty("thread_pool_size")), 
							new ThreadFactory() {

								ThreadGroup tg = new ThreadGroup("pool-AsynProxyServiceCallback-out");

								// Gives each thread a rising suffix, e.g.
								// pool-AsynProxyServiceCallback-out0, then ...out1.
								int count = 0;

								public Thread newThread(Runnable r) {
									return new Thread(tg, r, "pool-AsynProxyServiceCallback-out" + count++);
								}
							} );
		}
		// Runs last, so pool is already set when the first reply is dispatched.
		startMemoryQueueListener();
	}

	public static AsynProcessHelper getInstance() {
		return instance;
	}

	/**
	 * Always returns null; the result comes back later through a QueueListener and
	 * EnterProxyEngine, which invoke the proxy service again with the merged data. The context
	 * must be an ITransferableContext, or the cast throws.
	 */
	public Object send(StackFrame stackFrame, IServiceDataObject data,
			IBaseContext context) {

		BlockingQueueAgent<InnerMessage> queue = this.reqProxyMQ.next();
		String flowName = context.getDelocalizedValue("flowname");
		// Through flows forward the original raw payload instead of the SDO.
		boolean isThrough = AdaptorHelper.checkThrough(flowName);

		Object originalData = ContextDataHelper.drawOriginalObject(context);
		ServiceUnitData unitData = new ServiceUnitData(data, context);
		Object msg = isThrough ? originalData : data;

		String uniqueFlowNo = context
				.getDelocalizedValue("UniqueFlowNo");
		ITransferableContext newContext = (ITransferableContext) context;
		Map<String, PropertyBean> delocalizedBeans = newContext
				.getDelocalizedBeans();

		// 缓存原有的delocalized 值
		unitData.setDelocalized(deepCopy(delocalizedBeans));

		// The node and frame are kept so the reply can pick the merge implementation and map stack
		// variables back into this frame.
		IProxyNode proxyNode = stackFrame.getProxyNode();
		unitData.setProxyNode(proxyNode);
		unitData.setFrame(stackFrame);

		// 缓存原有的Data 值
		this.contextCach.put(uniqueFlowNo, unitData);

		// The atomic call gets its own context; only the values set below travel with the message.
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext asynContext = (ITransferableContext) frame
				.createContext();

		// 将消息状态属性设置为request状态
		asynContext.setLocalizedValue("isReply", false);
		// 设置异步超时时间
		asynContext.setLocalizedValue("asynTimeout", ESBConfig.getConfig().getSleepTime());
		// 记录前置流水号
		asynContext.setDelocalizedValue("preFlowNo", uniqueFlowNo,
				PropertyType.CONSTANT);
		// 重置流水号
		resetFlowNo(asynContext, uniqueFlowNo);

		// The target is the service of the proxy node being executed.
		AdaptorHelper.setServiceid(asynContext, proxyNode.getServiceID());

		// The caller's immuneServiceid travels as CURRENT_PROXYSERVICE, so the reply side can name
		// the proxy service in its logs.
		String proxyServiceID = context
				.getDelocalizedValue("immuneServiceid");

		asynContext.setDelocalizedValue("CURRENT_PROXYSERVICE",
				proxyServiceID, PropertyType.RGLOBALVAR);
		asynContext.setDelocalizedValue("publicServiceType", "proxy",
				PropertyType.CONSTANT);
		
		// Loop counters and parameters are carried only when the caller has them.
		String callcount = context
				.getDelocalizedValue("proxy.loop.callcount");
		if (callcount != null)
			asynContext.setDelocalizedValue("proxy.loop.callcount", callcount,
					PropertyType.PGLOBALVAR);

		String params = context
				.getDelocalizedValue("proxy.loop.params");
		if (params != null)
			asynContext.setDelocalizedValue("proxy.loop.params", params,
					PropertyType.PGLOBALVAR);
		
		// Stored as a string of epoch milliseconds; the reply side adds proxy.endtime in the same
		// form.
		Long pbegintime = System.currentTimeMillis();
		asynContext.setDelocalizedValue("proxy.begintime", "" + pbegintime,
				PropertyType.CONSTANT);
		
		// The beans are copied before close, so the message has its own PropertyBean objects.
		InnerMessage innerMessage = new InnerMessage(proxyNode.getServiceID(),
				msg, null, deepCopy(asynContext.getDelocalizedBeans()));

		asynContext.close();
		try {
			// A failed enqueue drops the cache entry and is reported to the caller.
			queue.getQueue().add(innerMessage);
		} catch (Throwable e) {
			e.printStackTrace();
			this.contextCach.remove(uniqueFlowNo);
			throw new RuntimeException("代理服务请求入队失败: " + uniqueFlowNo, e);
		}

		// The caller gets no result here; see the listener path.
		return null;
	}

	/**
	 * The child flow number is the parent, a space, then a new sequence value, e.g. parent "P1"
	 * and sequence "42" give "P1 42". The parent number is also stored as Flow_CurrParNum.
	 */
	private void resetFlowNo(IBaseContext context, String parentFlowNo) {
		String currNum = parentFlowNo;
		String subNum = SequenceGenerator.getInstance().generate();
		currNum += " " + subNum;
		((ITransferableContext) context).setDelocalizedValue("UniqueFlowNo",
				currNum, PropertyType.CONSTANT);
		((ITransferableContext) context).setDelocalizedValue("Flow_CurrParNum",
				parentFlowNo, PropertyType.PARAMVAR);
	}

	/**
	 * Builds as many listeners as the ring reports, calling next() once for each, and starts each
	 * on its own thread.
	 */
	private void startMemoryQueueListener() {
		int qCount = respProxyMQ.getSize();
		listenerThreads = new QueueListener[qCount];
		for (int i = 0; i < qCount; i++) {
			BlockingQueueAgent<InnerMessage> queue = respProxyMQ.next();
			listenerThreads[i] = new QueueListener(queue);
			new Thread(listenerThreads[i]).start();
		}
	}

	/**
	 * Builds a new map with a new PropertyBean for each entry, copying name, value, type and
	 * depth. Replacing or changing beans in the result leaves the source map's beans as they were.
	 */
	private static Map<String, PropertyBean> deepCopy(
			Map<String, PropertyBean> source) {
		Map<String, PropertyBean> des = new HashMap<String, PropertyBean>();
		Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
		for (Map.Entry<String, PropertyBean> entry : entrySet) {
			String key = entry.getKey();
			PropertyBean bean = entry.getValue();
			PropertyBean newBean = new PropertyBean(bean.getName(),
					bean.getValue(), bean.getType(), bean.getDepth());
			des.put(key, newBean);
		}
		return des;
	}

	/**
	 * Takes messages from one response queue and passes each to the executor, so this thread only
	 * moves messages on.
	 */
	class QueueListener implements Runnable {

		private boolean started = true;
		private BlockingQueueAgent<InnerMessage> queue;

		public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
			this.queue = queue;
		}

		public void run() {
			while (started) {
				InnerMessage innerMsg;
				try {
					// Any exception while taking or dispatching is printed, and the loop goes on
					// with the next message.
					innerMsg = (InnerMessage) queue.getQueue().remove();
					pool.execute(new EnterProxyEngine(innerMsg));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void stop() {
			this.started = false;
		}
	}

	/**
	 * Resumes a suspended proxy service from one reply message.
	 */
	class EnterProxyEngine implements Runnable {

		InnerMessage innerMsg;

		public EnterProxyEngine(InnerMessage innerMsg) {
			this.innerMsg = innerMsg;

		}

		public void run() {
			Map<String, PropertyBean> delocalized = innerMsg.getDelocalized();
			// The reply must carry immuneServiceid (here the atomic service), preFlowNo and
			// UniqueFlowNo, or getValue throws on null.
			String subServiceid = delocalized.get("immuneServiceid").getValue();

			String proxyServiceFlowNo = delocalized.get("preFlowNo").getValue();

			String flowno = delocalized.get("UniqueFlowNo").getValue();
			// Binds the reply's flow number to this worker thread for logging.
			UniqueFlowNoGetter.setUniqueFlowNo(flowno);

			if (log.isDebugEnabled()) {
				String proxyServiceID = delocalized.get("CURRENT_PROXYSERVICE")
						.getValue();
				log.debug("代理服务 [" + proxyServiceID + "] 的原子服务  ： "
								+ subServiceid + " 调用完毕！");
			}

			if (log.isDebugEnabled()) {
				String proxyServiceID = delocalized.get("CURRENT_PROXYSERVICE")
						.getValue();
				log.debug("代理服务 [" + proxyServiceID + " 的流水号是： "
								+ proxyServiceFlowNo);
			}

			// remove rather than get, so a second reply for the same flow finds nothing and only
			// logs an error.
			ServiceUnitData unitData = contextCach
					.remove(proxyServiceFlowNo);

			if (unitData == null) {
				String proxyServiceID = delocalized.get("CURRENT_PROXYSERVICE")
						.getValue();
				log.error("代理服务 [" + proxyServiceID
						+ " 上下文和SDO 恢复失败！");
				return;
			}
			Map<String, PropertyBean> delocalizedBean = unitData
					.getDelocalized();

			IServiceDataObject srcData = unitData.getData();

			// A new context id: a random UUID with each '-' replaced by '0'.
			ITransferableContext context = new PoolableBaseContext(UUID
					.randomUUID().toString().replace('-', '0'));

			// Restores the caller's saved properties, so the proxy service continues with its own
			// values from before the call.
			context.setDelocalizedBeans(delocalizedBean);

			Long endtime = System.currentTimeMillis();
			PropertyBean pb = new PropertyBean("proxy.endtime", ""+endtime, PropertyType.CONSTANT, 0);
			delocalized.put("proxy.endtime", pb);
			
			IServiceDataObject data = null;

			PropertyBean code = delocalized.get("code");
			PropertyBean message = delocalized.get("message");

			// mapping stack variables
			IStackVariableMerge svm = new DefaultStackVaiableMerge();
			// Copies values from the reply's properties into the saved stack frame.
			svm.merge(delocalized, unitData.getFrame());

			// A non-empty code marks an error reply: code and message go to the context, the raw
			// reply is injected, and the caller's own SDO is passed on unmerged. A message bean
			// must be present whenever code is.
			if (code != null && code.getValue().length() != 0) {
				context.setDelocalizedValue("code", code.getValue(),
						PropertyType.RGLOBALVAR);
				context.setDelocalizedValue("message", message.getValue(),
						PropertyType.RGLOBALVAR);
				Object msg = innerMsg.getMsg();
				ContextDataHelper.injectOriginalData(context, msg);
				data = srcData;
			} else {
				// On success an SDO reply becomes the data. Any other payload is injected as
				// original data and data stays null, so mergSdo returns null.
				Object msg = innerMsg.getMsg();
				if (msg instanceof IServiceDataObject)
					data = (IServiceDataObject) msg;
				else
					ContextDataHelper.injectOriginalData(context, msg);
				data = mergSdo(unitData.getProxyNode(), srcData, data);
			}
			// Read from the restored beans, so this is the calling proxy service's id, not the
			// atomic service's.
			String proxyServiceId = context
					.getDelocalizedValue("immuneServiceid");

			IService impl;
			try {
				impl = ServiceContainer.getInstance().getService(
						proxyServiceId);
				impl.invoke(data, context);
			} catch (ServiceMaintainException e) {
				e.printStackTrace();
			} catch (InvokeException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Merges only when both SDOs exist and differ, the global switch is "true", and the node's
		 * MERGESDO is absent or "true" (Boolean.valueOf treats any other text as false). It uses
		 * the node's custom merger if one loads, else TransformToSDO.margeSDO. Otherwise it
		 * returns ret unchanged.
		 */
		private IServiceDataObject mergSdo(IProxyNode proxyNode,
				IServiceDataObject data, IServiceDataObject ret) {
			if (data != null && ret != null && ret != data && "true".equalsIgnoreCase(mergeSdo)) {
				log.debug("开始MergeSDO");
				String merge = proxyNode.getProperty(ProxyNode.MERGESDO);
				boolean toMerge = merge == null ? true : Boolean
						.valueOf(merge);
				if (toMerge) {
					ISDOMerge mergeImpl = getMergeImpl(proxyNode);
					if (mergeImpl != null) {
						ret = mergeImpl.mergeSDO(data, ret);
					}else{
						ret = TransformToSDO.margeSDO(null, data, ret);
					}
				}
			}
			return ret;
		}

		/**
		 * Loads the class named by SDOMERGE_IMPL through the thread's context class loader and
		 * creates a new instance on each call. A missing property or any load failure returns
		 * null, so the default merge is used.
		 */
		private ISDOMerge getMergeImpl(IProxyNode proxyNode) {
			String mergeClassName = proxyNode
					.getProperty(ProxyNode.SDOMERGE_IMPL);
			ISDOMerge mergeImpl = null;
			if (mergeClassName != null) {
				try {
					Class classes = Thread.currentThread()
							.getContextClassLoader().loadClass(mergeClassName);
					mergeImpl = (ISDOMerge) classes.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return null;
			}
			return mergeImpl;
		}

	}
}
