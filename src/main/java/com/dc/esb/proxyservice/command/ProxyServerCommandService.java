/*
 * Collects multicast replies that share one transaction id and reports progress or the full result
 * set back through the send service. Each call deserializes one exchange message from the second
 * parameter and finds its transaction id and expected reply count in the headers. A shared map
 * from id to aggregation data holds the partial state across calls, and map access is guarded by
 * locking the map. Updates to one id are guarded by locking its own entry.
 */
package com.dc.esb.proxyservice.command;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.utils.Constant;
import com.dc.esb.proxyservice.utils.MulticastAggregationData;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyServerCommandService implements CommandProcessor {

	boolean test = true;
	private Map<String, MulticastAggregationData> mads = new HashMap<String, MulticastAggregationData>();

	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {
		try {
			byte[] bs = (byte[]) params.get(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(bs);
			ObjectInputStream ois = new ObjectInputStream(bais);

			ExchangeMessage exchangeMessage = (ExchangeMessage) ois
					.readObject();

			ois.close();
			bais.close();

			Object[] objs = new Object[2];
			String key = (String) exchangeMessage.getHeader(Constant.MAINID);
			// The id is the last semicolon-separated segment of the MAINID header, so "a;b;c"
			// gives "c".
			String[] keys = key.split(";");
			String mainId = keys[keys.length - 1];
			// The expected count sits in a header named by the id itself; if that header is
			// missing, unboxing throws and the catch below only prints it.
			int maxCount = (Integer) exchangeMessage.getHeader(mainId);
			// 同步放置交易id的数据
			MulticastAggregationData mad;
			synchronized (mads) {
				if (mads.containsKey(mainId)) {
					mad = mads.get(mainId);
				} else {
					mad = new MulticastAggregationData();
					mads.put(mainId, mad);
				}
			}
			synchronized (mad) {
				// Only the first message for an id sets the maximum; later messages cannot change
				// it.
				if(mad.getMaxCount()==0){
					mad.setMaxCount(maxCount);
				}
				mad.setCurrentCount(mad.getCurrentCount() + 1);
				objs[0] = "MuticastAggregationComplete";
				if (mad.getCurrentCount() <= mad.getMaxCount()) {
					mad.add(exchangeMessage);
				}
				// With a maximum of 3, the first two calls send the counts 1 and 2, and the third
				// sends the collected results and drops the id from the map.
				if (mad.getCurrentCount() < mad.getMaxCount()) {
					objs[1] = mad.getCurrentCount();
				} else {
					objs[1] = mad.getResults();
					synchronized (mads) {
						mads.remove(mainId);
					}
				}
			}
			sendservice.asynSendMessage(objs);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object executeService(SendService sendservice, String command,
			List params) {
		return null;
	}

}
