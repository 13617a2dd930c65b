/*
 * Gathers multicast replies by delegating to ProxyInvoker.doInvoke. Once that returns a list, it
 * strips one MAINID level from each reply, sorts and aggregates them into the original message,
 * and continues the flow.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.process.impl.MulticastProcess;

import java.util.Collections;
import java.util.List;

public class SocketMuticastAggregation implements MuticastAggregation {

	private Aggregation aggregation;
	private MulticastProcess mp;
	private ExchangeMessage oldExchangeMessage;
	int size = 0;
	int curr = 0;

	List<ExchangeMessage> newems;

	public SocketMuticastAggregation(Aggregation aggregation,
			MulticastProcess mp, ExchangeMessage oldExchangeMessage) {
		this.aggregation = aggregation;
		this.mp = mp;
		this.oldExchangeMessage = oldExchangeMessage;
	}

	public int run(ExchangeMessage exchangeMessage) throws Exception {
		Object result = null;
		// doInvoke runs under a class-wide lock, so across all instances only one call is inside
		// it at a time.
		synchronized(SocketMuticastAggregation.class){
			result = ProxyInvoker.doInvoke(exchangeMessage);
		}

		// Any result that is not a list, including null, means the gather is not complete and
		// yields -1.
		if (result instanceof List) {
			newems = (List) result;
			for (int i = 0; i < newems.size(); i++) {
				String currkey = (String) newems.get(i).getHeader(
						Constant.MAINID);
				// Example: a MAINID of "a;b" removes the header named "b" and leaves MAINID as
				// "a"; a single key "a" removes both header "a" and MAINID.
				String[] keys = currkey.split(";");
				newems.get(i).getHeaders().remove(keys[keys.length - 1]);
				if (keys.length > 1) {
					String lastkey = currkey.substring(0, currkey
							.lastIndexOf(";"));
					newems.get(i).setHeader(Constant.MAINID, lastkey);
				} else {
					newems.get(i).getHeaders().remove(Constant.MAINID);
				}
			}
			Collections.sort(newems);
			oldExchangeMessage = aggregation.aggregationList(newems,
					oldExchangeMessage);
			oldExchangeMessage.setFirstMulticast(true);
			String serviceId = oldExchangeMessage.getServiceId();
			ProcessStack<com.dc.esb.proxyservice.process.Process> currStack = ProcessManager
					.getProxyService(serviceId);
			String pName = currStack.getParentName();
			// With no parent, the caller gets the next step count. Otherwise the aggregated
			// message is processed on a new thread, without the parent-key strip that
			// ShareFileMuticastAggregation does, and the stack size is returned.
			if (pName == null) {
				return mp.getNextCount();
			} else {
				final ExchangeMessage resumedMessage = oldExchangeMessage;
				Thread t = new Thread(new Runnable() {
					public void run() {
						ProxyServiceEngin.getInstance().process(resumedMessage);
					}
				});
				t.start();
				return currStack.size();
			}
		} else {
			return -1;
		}
	}

}
