/*
 * Keeps the flow-control token buckets in a map keyed by consumer, service, five service-period
 * fields and a real-channel flag, all joined with '&'. A request gets a token through
 * getFreeToken, which finds a bucket with getTokenList and takes a token from it. The token is
 * later given back through setToken with the same consumer and service. Lookups fall back from the
 * exact pair to ALL wildcards, and they keep only a bucket whose period fields accept the current
 * date. As a TimerTask, run walks every bucket and lets each one reclaim tokens held too long.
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
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenBean;
import com.dc.esb.flowcontrol.interfaces.ITokenServerContainer;
import com.dc.esb.flowcontrol.interfaces.ITokenServerList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;

public class TokenServerContainerImp extends TimerTask implements ITokenServerContainer {
	private static MyLog log = MyLogHelper.getFactory().getLog(TokenServerContainerImp.class);
	private static Object object = new Object();
	private static ITokenServerContainer tokenContainer;

	// 渠道号&服务号&服务期限参数&是否真实渠道 ---> TokenServerList
	private Map tokensMap = new HashMap<String, ITokenServerList>();

	/**
	 * 源发方申请令牌桶中的一个令牌(从空闲队列出到使用队列)
	 *
	 * @param prop consumerID serviceID 消息上下文
	 * @return ITokenBean 令牌对象
	 */
	public ITokenBean getFreeToken(Properties prop) {
		// Both IDs come from the message context, and the whole prop is passed on so the bucket
		// can also read its cluster value from it.
		String consumerID = prop.getProperty(TokenKeywords.CONSUMERID);
		String serviceID = prop.getProperty(TokenKeywords.SERVICEID);
		ITokenServerList serviceObject = getTokenList(consumerID, serviceID);
		// No bucket matched, even after the three ALL fallbacks.
		if (serviceObject == null) {
			if (log.isErrorEnabled()) {
				log.error("没有找到与该服务和渠道对应的流控配置");
			}
			return null;
		}

		// The cast assumes every stored bucket is a TokenServerListImp; run makes the same cast on
		// every value in the map.
		TokenServerListImp list = (TokenServerListImp) serviceObject;
		ITokenBean token = list.getToken(prop);
		if (token == null) {
			if (log.isErrorEnabled()) {
				log.error("channel:" + consumerID + ","
						+ "service:" + serviceID + ",do not have free token!");
			}
		}
		// A null here means the bucket exists but all its tokens are in use, so the caller gets
		// the same null as for a missing configuration and can tell the two apart only from the
		// log.
		return token;
	}

	/**
	 * 查找对应的令牌桶,依次回退到ALL渠道、ALL服务及ALL&ALL的配置
	 *
	 * @param consumerID 源发方的消息通道号
	 * @param serviceID  服务号
	 * @return ITokenServerList 桶对象,找不到时为null
	 */
	public ITokenServerList getTokenList(String consumerID, String serviceID) {
		// Specific settings win over wildcards. For consumer C1 and service S1 it tries C1&S1,
		// then ALL&S1, then C1&ALL, then ALL&ALL, and stops at the first bucket whose period
		// accepts now. The literal ALL matches stored keys because the add methods turn any case
		// of all into upper-case ALL.
		ITokenServerList result = null;
		if ((result = getTokenServerList(consumerID, serviceID)) != null)
			return result;
		if ((result = getTokenServerList("ALL", serviceID)) != null)
			return result;
		if ((result = getTokenServerList(consumerID, "ALL")) != null)
			return result;
		if ((result = getTokenServerList("ALL", "ALL")) != null)
			return result;
		return result;
	}

	/**
	 * Returns the first bucket whose key starts with consumer&service& and whose period fields
	 * match the current date. A key with fewer than seven '&'-separated fields makes paras[2..6]
	 * throw ArrayIndexOutOfBoundsException; the four-argument addServerList stores empty period
	 * fields for this reason. HashMap order is unspecified, so with several matching periods the
	 * chosen bucket is not fixed.
	 */
	public ITokenServerList getTokenServerList(String consumerID, String serviceID) {
		Set entry = tokensMap.entrySet();
		Iterator its = entry.iterator();
		while (its.hasNext()) {
			Map.Entry it = (Map.Entry) its.next();
			String message = (String) it.getKey();
			// The trailing '&' keeps the match exact, so the prefix C1&S1& does not match a key
			// for service S10. The real-channel flag in the eighth field is never checked here.
			if (message.startsWith(consumerID + "&" + serviceID + "&")) {
				//到对应点服务期限策略
				List<PeriodStrategy> stra = new ArrayList<PeriodStrategy>();
				// Limit -1 keeps empty trailing fields, so an eight-field key always gives eight
				// entries even when its period fields are blank. Each non-empty field from index 2
				// to 6 becomes one strategy, in the order date interval, day, week, month, year.
				String[] paras = message.split("&", -1);
				if (!"".equals(paras[2]))
					stra.add(new DateIntervalStrategy(paras[2]));
				if (!"".equals(paras[3]))
					stra.add(new DayStrategy(paras[3]));
				if (!"".equals(paras[4]))
					stra.add(new WeekStrategy(paras[4]));
				if (!"".equals(paras[5]))
					stra.add(new MonthStrategy(paras[5]));
				if (!"".equals(paras[6]))
					stra.add(new YearStrategy(paras[6]));

				// The period is rebuilt and checked against the current time on every lookup, so
				// the same key can match at one moment and not at another.
				ServicePeriod period = new ServicePeriod(null, null, stra, false);
				boolean result = period.validate(new Date());
				if (result) {
					return (ITokenServerList) it.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * 处理完请求后释放令牌桶中的一个令牌(从使用队列进到空闲队列)
	 *
	 * @param consumerID 消息通道号
	 * @param serviceID  服务号
	 * @param token      令牌对象
	 */
	@Override
	public void setToken(String consumerID, String serviceID, ITokenBean token) {
		// Uses the same fallback as getFreeToken, so a token taken from a wildcard bucket goes
		// back to that bucket. If the periods now resolve to another bucket, that bucket ignores
		// the unknown token ID.
		ITokenServerList serviceObject = getTokenList(consumerID, serviceID);
		serviceObject.setToken(token);
	}

	/**
	 * 处理完请求后释放令牌桶中的一个令牌(从使用队列进到空闲队列)
	 *
	 * @param consumerID 消息通道号
	 * @param serviceID  服务号
	 * @param tokenID    令牌号
	 */
	public void setToken(String consumerID, String serviceID, String tokenID) {
		// Releases by ID only. Unlike the ITokenBean overload, the list's setTokenID leaves the
		// token's requisition time as it was.
		ITokenServerList list = getTokenList(consumerID, serviceID);
		list.setTokenID(tokenID);
	}

	public ITokenServerList removeServerList(String consumerID,
											 String serviceID, String inMultiDate, String inDate, String inWeek, String inMonth, String inYear, boolean isRealChannel) {
		if (log.isDebugEnabled()) {
			log.debug("removeServerList: consumer:" + consumerID + ",serviceID:" + serviceID);
		}
		// Wildcards are normalised as in addServerList, so a remove given all finds the key stored
		// as ALL. The key must match all eight fields, including every period field and the
		// real-channel flag.
		if ("ALL".equalsIgnoreCase(consumerID))
			consumerID = "ALL";
		if ("ALL".equalsIgnoreCase(serviceID))
			serviceID = "ALL";

		if (tokensMap.containsKey(consumerID + "&" + serviceID + "&" + inMultiDate + "&" + inDate + "&" + inWeek + "&" + inMonth + "&" + inYear + "&" + isRealChannel))
			return (ITokenServerList) tokensMap.remove(consumerID + "&" + serviceID + "&" + inMultiDate + "&" + inDate + "&" + inWeek + "&" + inMonth + "&" + inYear + "&" + isRealChannel);
		return null;
	}

	public void addServerList(String consumerID,
							  String serviceID, String inMultiDate, String inDate, String inWeek, String inMonth, String inYear, ITokenServerList tokenSeverList, boolean isRealChannel) {
		log.debug("add ServerList ,consumer:" + consumerID + ",serviceID:"
				+ serviceID + ",tokenSeverList:" + tokenSeverList);
		if ("ALL".equalsIgnoreCase(consumerID))
			consumerID = "ALL";
		if ("ALL".equalsIgnoreCase(serviceID))
			serviceID = "ALL";

		// Adding again with the same eight fields replaces the earlier bucket under that key.
		tokensMap.put(consumerID + "&" + serviceID + "&" + inMultiDate + "&" + inDate + "&" + inWeek + "&" + inMonth + "&" + inYear + "&" + isRealChannel, tokenSeverList);
	}

	public void addServerList(String consumerID,
							  String serviceID, ITokenServerList tokenSeverList, boolean isRealChannel) {
		log.debug("add ServerList ,consumer:" + consumerID + ",serviceID:"
				+ serviceID + ",tokenSeverList:" + tokenSeverList);
		if ("ALL".equalsIgnoreCase(consumerID))
			consumerID = "ALL";
		if ("ALL".equalsIgnoreCase(serviceID))
			serviceID = "ALL";

		// This key has the same eight fields as the full form, with all period fields empty, so
		// the prefix scans in getTokenServerList, containsKey and contains match it.
		tokensMap.put(consumerID + "&" + serviceID + "&&&&&&" + isRealChannel, tokenSeverList);
	}

	/* (non-Javadoc)
	 * @see com.dc.esb.flowcontrol.interfaces.ITokenServerContainer#getTokenServerMap()
	 */
	public Map getTokenServerMap() {
		// Returns the live map itself, so changes made through it affect every lookup here.
		return tokensMap;
	}

	public void clearAll() {
		tokensMap.clear();
	}

	/**
	 * 是否已经有对应的key
	 *
	 * @param consumerID
	 * @param serviceID
	 * @return
	 */
	public boolean containsKey(String consumerID, String serviceID) {
		Set entry = tokensMap.entrySet();
		Iterator its = entry.iterator();
		while (its.hasNext()) {
			Map.Entry it = (Map.Entry) its.next();
			String message = (String) it.getKey();
			// Matches the four fallback prefixes of getTokenList but ignores the period fields. It
			// can therefore return true at a time when getTokenList finds nothing.
			if (message.startsWith(consumerID + "&" + serviceID + "&") || message.startsWith("ALL&" + serviceID + "&") || message.startsWith(consumerID + "&" + "ALL&") || message.startsWith("ALL&ALL&")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 定时重置流控
	 */
	public void run() {
		try {
			// Each bucket reclaims its own overdue tokens under its own lock. An exception ends
			// this pass for the remaining buckets until the next timer run.
			Iterator it = tokensMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				ITokenServerList value = (ITokenServerList) entry.getValue();
				TokenServerListImp list = (TokenServerListImp) value;
				list.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);
		}
	}

	/**
	 * 是否已经含有对应的key
	 * 含有返回对应的key,否则返回null
	 *
	 * @param serviceId
	 * @return
	 */
	public String contains(String logicId, String serviceId) {
		// Only the service ID is normalised, and logicId is matched as given. The first key with
		// that prefix is returned, whatever period it carries.
		if ("all".equalsIgnoreCase(serviceId)) {
			serviceId = "ALL";
		}
		Set entry = tokensMap.entrySet();
		Iterator its = entry.iterator();
		while (its.hasNext()) {
			Map.Entry it = (Map.Entry) its.next();
			String message = (String) it.getKey();
			//包含定时内容
			if (message.startsWith(logicId + "&" + serviceId + "&"))
				return message;
		}
		return null;
	}

}
