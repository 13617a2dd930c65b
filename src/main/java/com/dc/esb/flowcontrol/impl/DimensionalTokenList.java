/*
 * Keeps a fixed pool of tokens for one dimension and keyword set. maxNum tokens are created up
 * front into a free queue. getFreeToken lends them out, stamping each and recording it in usedMap
 * by ID. A token comes back through restoreToken, or through checkRecover once it has been out
 * longer than the callback time. Both collections are concurrent, so lending and returning can run
 * from several threads. An optional TokenPeriod becomes a ServicePeriod built from whichever date
 * fields it sets.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.serviceperiod.impl.DateIntervalStrategy;
import com.dc.esb.container.serviceperiod.impl.DayStrategy;
import com.dc.esb.container.serviceperiod.impl.MonthStrategy;
import com.dc.esb.container.serviceperiod.impl.WeekStrategy;
import com.dc.esb.container.serviceperiod.impl.YearStrategy;
import com.dc.esb.flowcontrol.impl.util.DimensionalAliasMng;
import com.dc.esb.flowcontrol.impl.util.KeyWordAliasMng;
import com.dc.esb.flowcontrol.interfaces.ITokenBean;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DimensionalTokenList{

	private static MyLog log = MyLogHelper.getFactory().getLog(DimensionalTokenList.class);
	private String localName;
	private String keyWords;
	private String dimension;
	private int maxNum = 0;

	/**
	 * A default only; checkRecover overwrites it from configuration each time it runs.
	 */
	private long callbackTime = 3600;

	private Queue<ITokenBean> freeTokens = new ConcurrentLinkedQueue<ITokenBean>();
	private Map<String, ITokenBean> usedMap = new ConcurrentHashMap<String, ITokenBean>();
	private AtomicInteger num = new AtomicInteger();
	private ServicePeriod period;
	private TokenPeriod tokenPeriod;

	public DimensionalTokenList(String dimension, String keyWords,
			int maxNum, long callback, TokenPeriod tokenPeriod) {
		this.dimension = dimension;
		this.keyWords = keyWords;
		this.maxNum = maxNum;
		this.callbackTime = callback;
		this.tokenPeriod = tokenPeriod;
		try {
			// A missing flow.location gives an empty prefix for token IDs; an exception while
			// reading configuration leaves localName null.
			localName = ESBConfig.getConfig().getProperty(
					"flow.location") == null ? "" : ESBConfig.getConfig()
					.getProperty("flow.location");

		} catch (Exception e) {
			e.printStackTrace();
		}
		this.createTokens();
		// 服务周期
		if (this.tokenPeriod != null) {
			this.createServicePeriod();
		}

	}

	public ITokenBean getFreeToken(String cluster) {
		ITokenBean token = null;
		token = freeTokens.poll();
		// An empty pool returns null after logging an error, so the caller must handle a null
		// token.
		if (token != null) {
			// 设置申请时间
			token.setRequisitionTime(System.currentTimeMillis());
			// 设置cluster
			token.setCluster(cluster);
			usedMap.put(token.getTokenID(), token);
		} else {
			log.error("Dimensional " + keyWords
					+ " token server do not have free token!");

		}

		return token;
	}

	public void restoreToken(ITokenBean tokenBean) {
		// Only a token still recorded as used goes back to the free queue, so restoring twice, or
		// restoring an unknown token, never grows the pool beyond maxNum.
		ITokenBean usedToken = usedMap.remove(tokenBean.getTokenID());
		
		if (usedToken != null) {
			freeTokens.offer(usedToken);
		}
	}

	private void createTokens() {
		//createtoken maximum value.
		for (int i = 0; i < maxNum; i++) {
			String id = this.getID();
			ITokenBean token = new TokenBeanImp(id);
			freeTokens.offer(token);
		}

		if (log.isDebugEnabled()) {
			log.debug("current token number is: " + freeTokens.size());
			log.debug("used token number is " + usedMap.size());
		}
	}

	// 服务周期
	private void createServicePeriod() {
		List<PeriodStrategy> stra = new ArrayList<PeriodStrategy>();
		String inMultiDate = tokenPeriod.getMultiDate();
		String inDate = tokenPeriod.getDate();
		String inWeek = tokenPeriod.getWeek();
		String inMonth = tokenPeriod.getMonth();
		String inYear = tokenPeriod.getYear();
		if (inMultiDate != null && !"".equals(inMultiDate)) {
			stra.add(new DateIntervalStrategy(inMultiDate));
		}
		if (inDate != null && !"".equals(inDate)) {
			stra.add(new DayStrategy(inDate));
		}
		if (inWeek != null && !"".equals(inWeek)) {
			stra.add(new WeekStrategy(inWeek));
		}
		if (inMonth != null && !"".equals(inMonth)) {
			stra.add(new MonthStrategy(inMonth));
		}
		if (inYear != null && !"".equals(inYear)) {
			stra.add(new YearStrategy(inYear));
		}
		// With no field set, period stays null.
		if (stra.size() > 0) {
			period = new ServicePeriod(null, null, stra, false);
		}
	}

	/**
	 * The atomic counter makes IDs unique within this list; it is written in base 36, so index 35
	 * gives z and 36 gives 10, after the location and the two aliases, all joined with #.
	 */
	private String getID() {
		StringBuilder buffer = new StringBuilder();
		int index = num.getAndIncrement();
		buffer.append(localName).append("#").append(
				DimensionalAliasMng.alias(dimension)).append("#").append(
				KeyWordAliasMng.alias(dimension, keyWords)).append("#").append(
				Integer.toString(index, 36));
		return buffer.toString();
	}

	public String getKeyWords() {
		return keyWords;
	}

	public int getFreeTokenCount() {
		return freeTokens.size();
	}

	public int getUsedTokenCount() {
		return usedMap.size();
	}

	// 服务周期
	public ServicePeriod getPeriod() {
		return period;
	}

	public String getDimensionName() {
		return dimension;
	}

	public void checkRecover() {
		String backTime = ESBConfig.getConfig().getProperty("tokenCallbackTime");
		// The value is added to a millisecond timestamp below, so it acts as a duration in
		// milliseconds.
		callbackTime = Long.parseLong(backTime);
		try{
		// 遍历 usedMap, 检查每一个令牌
		Set<String> keySet = usedMap.keySet();
		// The keys are copied first, so removals during the loop do not disturb the iteration.
		List<String> keys = new ArrayList<String>(keySet);
		for (String tokenID : keys) {		//token ID
			ITokenBean token = usedMap.get(tokenID);
			long requisitionTime = 0;
			if (token != null) {
				requisitionTime = token.getRequisitionTime();
			}
			// Example: a token requested at 10000 with callbackTime 3600 is recovered once the
			// clock passes 13600. A token already restored elsewhere reads as time 0 and matches,
			// but remove then returns null and nothing is re-queued.
			long currTime = System.currentTimeMillis();
			
			//若token申请时间+超时时间<系统当前时间
			if ((requisitionTime + callbackTime) < currTime) {
				log.debug("Token " + tokenID + "timeout is recovered.");
				// 超时令牌回收
				token = usedMap.remove(tokenID);
				if (token != null) {
					freeTokens.offer(token);
				}
			}
		}
		}catch ( Exception e ){
			log.error("令牌自动回收出错!!!",e);
		}
	}

	public int getMaxNum() {
		return this.maxNum;
	}

	public TokenPeriod getTokenPeriod() {
		return tokenPeriod;
	}

	/**
	 * A snapshot, so callers can inspect it without affecting the live map.
	 */
	public Map<String, ITokenBean> getUsedMapCopy() {
		return new HashMap<String, ITokenBean>(usedMap);
	}
	
	@Override
	public String toString(){

		return "dimension="+dimension+" keywords="+keyWords+"| FreeTokenCount:"+getFreeTokenCount()+" maxNum:"+maxNum;
	}
}
