/*
 * In-memory aggregation for one multicast round. Each branch reply is counted and stored, and the
 * reply that brings the count to the branch total merges all replies into the original message and
 * resumes it on the engine. Earlier replies return -1; the completing reply returns a step value
 * instead, which makes MulticastProcess drop the round.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.process.impl.MulticastProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 负责本地内存形式
 */
public class LocalMuticastAggregation implements MuticastAggregation {

	private Aggregation aggregation;

	private MulticastProcess mp;

	private ExchangeMessage oldExchangeMessage;

	int size = 0;

	AtomicInteger curr = new AtomicInteger();

	Object obj = new Object();
	
	List<ExchangeMessage> newems = new ArrayList<ExchangeMessage>();
	
	public LocalMuticastAggregation(Aggregation aggregation,
			MulticastProcess mp, ExchangeMessage oldExchangeMessage) {
		this.aggregation = aggregation;
		this.mp = mp;
		this.oldExchangeMessage = oldExchangeMessage;
		size = mp.getBranchNames().length;
	}

	@Override
	public int run(ExchangeMessage exchangeMessage) throws Exception {
		int currTemp = 0;
		synchronized (obj) {
			currTemp = curr.addAndGet(1);
			// newems is a plain ArrayList, so it is filled under the same lock as the count.
			newems.add(exchangeMessage);
		}
		// Each increment happened together with its add under obj, so once the count reaches size
		// all size replies are in newems; sorting puts them in ExchangeMessage's natural order
		// before merging.
		if (currTemp >= size) {
			Collections.sort(newems);
			// Resume point after the multicast; for example, currentIndex 3 and nextCount 1 give
			// 4.
			int index = mp.getCurrentIndex() + mp.getNextCount();
			ExchangeMessage aggregated = null;
			ProcessStack<com.dc.esb.proxyservice.process.Process> currStack=null;
			
			synchronized (oldExchangeMessage) {
				oldExchangeMessage = aggregation
						.aggregationList(newems, oldExchangeMessage);
				
				// Re-arms the flag so a later multicast on this message starts a new round; the
				// popMainId below removes the key that MulticastProcess pushed.
				oldExchangeMessage.setFirstMulticast(true);
				
				String serviceId=oldExchangeMessage.getServiceId();

				currStack= ProcessManager.getProxyService(serviceId);
				
				oldExchangeMessage.setIndex(index);
				oldExchangeMessage.popMainId();
				
				aggregated = oldExchangeMessage;
			}
			final ExchangeMessage resumedMessage=aggregated;
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ProxyServiceEngin.getInstance().process(resumedMessage);
				}
			};
			
			
			// The resumed message runs on the engine's executor, or on a new thread if none is
			// configured, so this reply thread returns at once.
			ExecutorService es = ProxyServiceEngin.getInstance()
			.getEs();
			if (es == null) {
				Thread t = new Thread(r);
				t.start();
			} else {
				es.execute(r);
			}
			// With no parent name, nextCount is returned; otherwise the size of the service's
			// process stack is returned.
			String pName=currStack.getParentName();
			if(pName==null){
				return mp.getNextCount();
			}else{
				return currStack.size();
			}
		} else {
			return -1;
		}

	}

}
