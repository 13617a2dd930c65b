/*
 * Keeps one reconnect policy per target URI string and runs it when a connection must be
 * re-established. The policy class comes from the reconnectpolicyimpl setting and is created by
 * reflection; ForeverReConnect is used when that setting is empty or loading the class fails. stop
 * ends and forgets the policy for one URI, or for every URI when given "all".
 */
package com.dc.esb.container.protocol.microservice;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;

import java.net.URI;
import java.nio.channels.AsynchronousChannelGroup;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReConnect {

	private static MyLog log = MyLogHelper.getFactory().getLog(ReConnect.class);
	private static ReConnect instence = null;
	// key: the target URI as a string
	private Map<String, IReConnectPolicy> map = new ConcurrentHashMap<String, IReConnectPolicy>();
	/**
	 * Read once, when the single instance is built; later changes to the setting do not reach this
	 * instance.
	 */
	private String reconnectClass = ESBConfig.getConfig().getProperty("reconnectpolicyimpl");

	private ReConnect() {
	}

	/**
	 * Creates the single instance lazily with a check, a class lock and a second check.
	 */
	public static ReConnect getInstence() {
		if (instence == null) {
			synchronized (ReConnect.class) {
				if (instence == null) {
					instence = new ReConnect();
				}
			}
		}
		return instence;
	}

	public void stop(String groupID) {
		// A null groupID does nothing.
		if (groupID == null) {
			return;
		}
		// "all" stops and removes every stored policy; any other value must equal the
		// uri.toString() text used as the key in startreconnect.
		if ("all".equals(groupID)) {
			Set<Map.Entry<String, IReConnectPolicy>> entrySet = map.entrySet();
			Iterator<Map.Entry<String, IReConnectPolicy>> it = entrySet.iterator();
			while (it.hasNext()) {
				IReConnectPolicy policy = it.next().getValue();
				if (policy != null) {
					policy.stop();
					it.remove();
				}
			}
		} else {
			IReConnectPolicy policy = map.remove(groupID);
			if (policy != null) {
				policy.stop();
			}
		}
	}

	public IConnect startreconnect(URI uri, Throwable throwable,AsynchronousChannelGroup group) {
		String groupID = uri.toString();
		IReConnectPolicy policy = map.get(groupID);
		if (policy == null) {
			if (reconnectClass != null && !reconnectClass.equals("")) {
				try {
					// The class needs an accessible no-argument constructor and must implement
					// IReConnectPolicy; a failed cast is also caught and falls back to
					// ForeverReConnect.
					Object obj = Class.forName(reconnectClass).newInstance();
					policy = (IReConnectPolicy) obj;
				} catch (Exception e) {
					log.error("重连实现类" + reconnectClass + "加载失败，使用默认重连策略", e);
					policy = new ForeverReConnect();
				}
			} else {
				policy = new ForeverReConnect();
			}
			// concurrent first failures for one URI may create two policies; only the first
			// one stored is kept and used.
			IReConnectPolicy existing = map.putIfAbsent(groupID, policy);
			if (existing != null) {
				policy = existing;
			}
		}
		// Runs on the caller's thread. With ForeverReConnect this blocks until a connection opens,
		// or returns null after stop is called for this URI.
		return policy.reconnect(uri, group,throwable);
	}
}
