/*
 * A timer task that expires cached contexts whose reply never came. The static marker map holds a
 * send time and timeout per key, and LocalCtxDispatcher adds and removes entries in it. Each run
 * scans that map under its own lock. For every expired entry it takes the wrapped context out of
 * LocalCtxDispatcherConfig's cache, marks it as an error reply and hands it to the adaptor frame.
 * It then deletes the expired markers in a second locked pass.
 */
package com.dc.esb.container.protocol.asynctx.impls.local;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class CtxTimeoutMarcher extends TimerTask {

	private static final MyLog log = MyLogHelper.getFactory().getLog(CtxTimeoutMarcher.class);

	/**
	 * A plain HashMap, so every reader and writer must synchronize on this map, as the dispatcher
	 * does.
	 */
	private static Map<String, CtxTimeoutMarkable> contexts = new HashMap<String, CtxTimeoutMarkable>();


	public static Map<String, CtxTimeoutMarkable> getContexts() {
		return contexts;
	}

	protected void marchElement(CtxTimeoutMarkable element) {
		WrappedContext _ctx = null;
		// Removing from the cache decides the race with LocalCtxDispatcher.get: whichever removes
		// the entry first handles it, and the loser sees null here and only logs a warning.
		if ((_ctx = LocalCtxDispatcherConfig.getCachedContexts().remove(element.getKey())) != null) { 
			if (log.isInfoEnabled()) {
				log.info("Start a timeout journey for key=" + element.getKey());
		    }
			IBaseContext ctx = _ctx.getContext();

			// 对于超时的请求，将错误信息回复给请求方
			ctx.setLocalizedValue("isReply", true);
			ctx.setLocalizedValue("isFromRouter", false);
			AdaptorHelper.setError(ctx, "ESB-E-000052",
                    "Cached Context is timeout, key=" + element.getKey());
			// The cached SDO is taken off the context as it is passed, so it is not left on the
			// reply context.
			AdaptorFactory.getAdaptorFrame().incomming(ctx, (IServiceDataObject)ctx.removeLocalizedValue(
                    "cachedSDO"), 1);
		} else {
		    if (log.isWarnEnabled()) {
		        log.warn("The martch element with key=" + element.getKey() + " is already out of date!");
		    }
		}		
	}

	@Override
	public void run() {
		try {
			// Keys are collected and removed after the scan, because removing through the map
			// while its iterator is live would throw ConcurrentModificationException.
			List<String> keys = new ArrayList<String>();
			synchronized (contexts) {
				Set     entry = contexts.entrySet();
				Iterator its = entry.iterator();
				while (its.hasNext()) {
					Map.Entry it = (Map.Entry) its.next();
					CtxTimeoutMarkable next = (CtxTimeoutMarkable) it.getValue();
					long sendTime = next.getSendTime();
					long nowTime = System.currentTimeMillis();
					long timeout = next.getTimeout();
					// With sendTime 1000 and timeout 3000, the entry expires at now 4001 but not
					// at 4000, since the test is strictly greater.
					if (nowTime - sendTime > timeout) {
						// This runs while holding the map lock, so dispatcher calls that touch the
						// markers wait until the adaptor call returns.
						marchElement(next);
						// 放入过期的KEY集合
						keys.add(next.getKey());
					}
				}
			}
			//进行超时元素的删除操作
			synchronized (contexts) {
				for (int i=0 ; i < keys.size() ; i++) {
					// Removal holds the lock, since HashMap.remove here can race with put or remove
					// from the dispatcher.
					contexts.remove(keys.get(i));
				}
			}
		} catch (Exception e) {
			// Catching here keeps one failing run from ending the java.util.Timer thread, which an
			// uncaught exception would stop.
			if (log.isErrorEnabled()) { log.error(e.getMessage(), e); }
		}
	}
}
