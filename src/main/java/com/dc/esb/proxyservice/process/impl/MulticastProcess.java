/*
 * Fans one message out to several sub-proxy branches and gathers their replies through a per-round
 * aggregation. On the first pass, process creates an aggregation keyed by id plus a random UUID
 * and pushes that key onto the message. It then starts one MulticastRunnable per branch name, on
 * the engine's multicast executor or on new threads. Each branch copy comes back through process
 * with the first-multicast flag cleared. The key popped from it finds the aggregation, and once
 * that aggregation reports completion the entry is removed from the shared map.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.utils.LocalMuticastAggregation;
import com.dc.esb.proxyservice.utils.MulticastRunnable;
import com.dc.esb.proxyservice.utils.MuticastAggregation;
import com.dc.esb.proxyservice.utils.MuticastAggregationFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class MulticastProcess extends BaseProcess {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			MulticastProcess.class);

	private String[] branchNames;

	/**
	 * Offset added to currentIndex to form the index the aggregated message resumes at; it is 1
	 * unless the four-argument constructor sets it.
	 */
	private int nextCount = 1;

	private Aggregation doAggregation;

	private CallSubProxy callsub;

	/**
	 * Open rounds by key; entries are read and removed by reply threads while other rounds are
	 * being created, hence the concurrent map.
	 */
	private Map<String, MuticastAggregation> aggregations = new ConcurrentHashMap<String, MuticastAggregation>();

	private int currentIndex = -1;
	/**
	 * Lock used only for non-local aggregations; it is per instance, so replies for every open
	 * round of this process serialize on it.
	 */
	private Object obj = new Object();

	private String returns = "";

	public String getAggregationModel() {
		return aggregationModel;
	}

	/**
	 * Set to LOCAL and not reassigned in this class, so the factory builds a
	 * LocalMuticastAggregation.
	 */
	private String aggregationModel = MuticastAggregation.LOCAL;

	public int getLength() {
		return 0;
	}

	public int getType() {
		return 1;
	}

	public Aggregation getDoAggregation() {
		return doAggregation;
	}

	public void setDoAggregation(Aggregation doAggregation) {
		this.doAggregation = doAggregation;
	}

	public CallSubProxy getCallsub() {
		return callsub;
	}

	public void setCallsub(CallSubProxy callsub) {
		this.callsub = callsub;
	}

	public MulticastProcess(String id, String[] branchNames, int currentIndex) {
		this.id = id;
		this.branchNames = branchNames;
		this.currentIndex = currentIndex;
	}

	public MulticastProcess(String id, String[] branchNames, int nextCount,
			int currentIndex) {
		this.id = id;
		this.branchNames = branchNames;
		this.nextCount = nextCount;
		this.currentIndex = currentIndex;

	}

	public long process(ExchangeMessage exchangeMessage) {
		String key = null;
		if (exchangeMessage.getFirstMulticast()) {
			key = id + "_" + UUID.randomUUID().toString();
			// The flag and the key must be set before the runnables are built, because each
			// MulticastRunnable deep-copies the message in its constructor; the copies therefore
			// come back as replies carrying this key.
			exchangeMessage.setFirstMulticast(false);
			MuticastAggregation aggregation = MuticastAggregationFactory.create(
					doAggregation, this, exchangeMessage, aggregationModel);
			aggregations.put(key, aggregation);
			exchangeMessage.pushMainId(key);

			// returns starts as an empty string, but the setter accepts null, in which case no
			// header is set.
			if (getReturns() != null) {
				exchangeMessage.setHeader("returns", getReturns());
			}
			for (int i = 0; i < branchNames.length; i++) {
				// 异步调用下级proxy，每个分支使用各自的exchangeMessage副本
				MulticastRunnable mr = new MulticastRunnable(exchangeMessage,
						branchNames[i], i, exchangeMessage.getIndex(), callsub);
				ExecutorService es = ProxyServiceEngin.getInstance()
						.getMuulticast_es();
				// Without an engine multicast executor, each branch gets its own thread.
				if (es == null) {
					Thread t = new Thread(mr);
					t.start();
				} else {
					es.execute(mr);
				}
			}
			return -1;
		} else {
			exchangeMessage.getMainIdSize();
			// Reply path: the top main id is the key pushed on the first pass.
			key = exchangeMessage.popMainId();
			int rs = -1;
			MuticastAggregation aggregation = null;

			aggregation = aggregations.get(key);

			try {

				// Local aggregations count replies atomically, so they run without the instance
				// lock.
				if (aggregation instanceof LocalMuticastAggregation) {
					rs = aggregation.run(exchangeMessage);
					// A result other than -1 means the round finished; the entry is dropped and -1
					// is still returned, so every path of process returns -1.
					if (rs != -1) {
						removeMars(key);
						rs = -1;
					}
				} else {

					synchronized (obj) {
						rs = aggregation.run(exchangeMessage);
						if (rs != -1) {
							removeMars(key);
							rs = -1;
						}
					}
				}
			} catch (Exception e) {
				// A failing aggregation is recorded on the message rather than thrown.
				exchangeMessage.setException(e);
				return -1;
			}
			return rs;
		}
	}

	public String[] getBranchNames() {
		return branchNames;
	}

	public void removeMars(String key) {
		MuticastAggregation ma = aggregations.remove(key);
		ma = null;
	}

	public int getNextCount() {
		return nextCount;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public String getReturns() {
		return returns;
	}

	public void setReturns(String returns) {
		this.returns = returns;
	}

	/**
	 * Needs doAggregation and callsub to be non-null, since getClass is called on both.
	 */
	public String toString() {
		return "multicast_" + id + "_" + branchNames.length + "_next:"
				+ nextCount + "[doAggregation:" + doAggregation.getClass()
				+ ";callsub:" + callsub.getClass() + ";returns:" + returns
				+ "]";
	}
}
