/*
 * Bridges messages into in-memory queues. When the request/response judge returns 2 for the
 * context, the original protocol object is wrapped in an InnerMessage, added to the next queue of
 * the shared list, and the frame is terminated through AdaptorHelper. Any other judge result
 * passes the data through unchanged. The queue list is fetched once, at construction, from
 * SharedQueueManager.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.bridge.impl.ReqOrResJudgeFactory;
import com.dc.esb.container.protocol.bridge.interfaces.IMessageReqOrResJudge;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;

public class ProtocolBridgeBaseService implements IBaseService {

	/**
	 * Obtained once in the constructor; each case-2 message goes to whichever queue agent next
	 * returns.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> memoryQlist;
	private boolean isstarted = true;

	public ProtocolBridgeBaseService() {
		this.memoryQlist = SharedQueueManager.getInstance().getMemoryQueue();
	}

	public boolean isStarted() {
		return this.isstarted;
	}

	public void start() throws ServiceMaintainException {
		this.isstarted = true;
	}

	public void stop() throws ServiceMaintainException {
		this.isstarted = false;
	}

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		IMessageReqOrResJudge judge = ReqOrResJudgeFactory.getInstance().getJudge();
		switch (judge.judge(context)) {
		// Only result 2 is handled and there is no default branch, so every other value goes
		// straight to returning data.
		case 2:
			BlockingQueueAgent<InnerMessage> queue = this.memoryQlist.next();
			Object obj = ContextDataHelper.drawOriginalObject(context);
			// The message is built with an empty first argument and a null third argument; only
			// the drawn original object carries the payload.
			InnerMessage innerMsg = new InnerMessage("", obj, null);
			try {
				// A failed add is reported to the caller, and the frame is not terminated.
				queue.getQueue().add(innerMsg);
			} catch (Throwable e) {
				e.printStackTrace();
				throw new IllegalStateException("Failed to add message to the memory queue", e);
			}
			// Termination runs only after a successful add. The cast requires the context to also
			// implement ITransferableContext, and a ClassCastException follows otherwise.
			AdaptorHelper.terminateFrame((ITransferableContext) context);
			break;
		}
		return data;
	}
}
