/*
 * Starts one listener thread per in-memory queue of a named shared queue set, and picks that set
 * by the node type. Each listener takes InnerMessage objects from its queue and passes admin-typed
 * payloads to the admin manager. It then posts a response carrying the result and the original
 * headers onto a queue of the AdminReciverMQ set. preload fills reqMQ and listenerThreads, so no
 * listener exists before it runs.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class MemoryQueueListerPreloader extends AbstractPreLoader {
	private static final String INSENDERMQ = "AdminInMQ";
	private static final String OUTSENDERMQ = "AdminOutMQ";	
	private static final String ADMINRECIVERMQ = "AdminReciverMQ";
	
	private CircleLinked<BlockingQueueAgent<InnerMessage>>    reqMQ;
	private QueueListener[] listenerThreads;
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(MemoryQueueListerPreloader.class);
	
	@Override
	public void preload() throws ConfigException {
		int nodeType = ESBConfig.getConfig().getNodeType();
		// Node type 1 listens on AdminInMQ; every other value, including unknown types, listens on
		// AdminOutMQ.
		switch (nodeType) {
		case 1:
			this.initListener(INSENDERMQ);
			break;
		default:
			this.initListener(OUTSENDERMQ);
			break;
		}
	}
	private void initListener(String Qname){
		this.reqMQ     = SharedQueueManager.getInstance().getMemoryQSetWithName(Qname);
		this.startMemoryQueueListener();
	}
	
	private void startMemoryQueueListener() {
		// One listener is created per entry: getSize() sets the count and next() is called that
		// many times, so a set of size 3 starts three threads in order.
		int qCount = this.reqMQ.getSize();
		listenerThreads = new QueueListener[qCount];
		for (int i = 0; i < qCount; i++) {
			BlockingQueueAgent<InnerMessage> queue = reqMQ.next();
			listenerThreads[i] = new QueueListener(queue);
			new Thread(listenerThreads[i]).start();
		}
	}
	/**
	 * Worker loop for a single queue; started stays true until stopListense clears it.
	 */
	class QueueListener extends Thread {
		private boolean started = true;
		private BlockingQueueAgent<InnerMessage> queue;
		
		public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
			this.queue = queue;
		}
		
		public void stopListense() {
			this.started = false;
			this.interrupt();
		}
		
		public void run() {
			while (started) {
				try {
					// The element is cast to InnerMessage; a failure here is printed, as is any
					// other Throwable in the body, and the loop runs its next iteration.
					InnerMessage innerMsg = (InnerMessage) queue.getQueue().remove();
					if (innerMsg != null) {
						Properties appHeaders = (Properties)innerMsg.getAppHeaders();
						// The result defaults to ICompInvoker.FAILED, so a message without headers
						// or with another MXSD_MSG_TYPE still gets a reply, just with the failure
						// payload.
						byte[] result = ICompInvoker.FAILED;
						// The type match ignores case, so admin_message also qualifies.
						if (appHeaders != null && "ADMIN_MESSAGE".equalsIgnoreCase(appHeaders.getProperty("MXSD_MSG_TYPE"))) {
							result = ManagerFactory.getManager().process((byte[])innerMsg.getMsg(), appHeaders);
						}
						// The response carries the request's own appHeaders object and uses the
						// result bytes as its message.
						InnerMessage innerMessageResp = new InnerMessage(null, result, appHeaders, null);
						if (log.isDebugEnabled()) {
							// new String(result) decodes with the platform default charset and is
							// only built when debug is on.
							log.debug("当前容器:"+ESBConfig.getConfig().getNodeType()+ "操作完成,结果为:" + new String(result));
						}
						// Replies always go to the AdminReciverMQ set, whichever set the request
						// came from, and next() picks the target queue for each reply.
						CircleLinked<BlockingQueueAgent<InnerMessage>> respMQ = SharedQueueManager.getInstance().getMemoryQSetWithName(ADMINRECIVERMQ);
						respMQ.next().getQueue().add(innerMessageResp);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
