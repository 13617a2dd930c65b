/*
 * Tracks cluster nodes grouped by their "node-loop" value and treats the earliest registered node
 * in a group as the admin. Three static maps are shared by every instance: currentMap maps ip to
 * start time, SfMap maps group to ips in registration order, and TokenMap maps group to
 * TokenAddressBean entries. response registers a node and reports whether a given address is first
 * in its group; senMessage writes an "isAdmin" message to the first node's socket; deleteSockeMap
 * removes a departed ip from all three maps. The synchronized methods lock the instance, while the
 * maps themselves are static and wrapped with Collections.synchronizedMap.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.monitor.impls.beans.TokenAddressBean;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class SfResponse {
	
	private static volatile Map<String, CopyOnWriteArrayList<TokenAddressBean>> TokenMap = Collections
			.synchronizedMap(new LinkedHashMap<String, CopyOnWriteArrayList<TokenAddressBean>>());

	private static volatile Map<String, CopyOnWriteArrayList<String>> SfMap = Collections
			.synchronizedMap(new LinkedHashMap<String, CopyOnWriteArrayList<String>>());

	private static volatile Map<String, Long> currentMap = Collections
			.synchronizedMap(new LinkedHashMap<String, Long>());
	/**
	 * 与客户机建立的socket
	 */
	private Socket socket;
	//去除move的ip
	public synchronized void deleteSockeMap(String indess) {
		// Group lists are cleaned only for an ip present in currentMap, so an ip never registered
		// through response is left untouched.
		if (currentMap.containsKey(indess)) {
			currentMap.remove(indess);
			removeMoveIp(indess);
		}
	}

	private synchronized void removeMoveIp(String indess) {
		for (Iterator<Map.Entry<String, CopyOnWriteArrayList<String>>> sfIt = SfMap
				.entrySet().iterator(); sfIt.hasNext();) {
			Map.Entry<String, CopyOnWriteArrayList<String>> entry = sfIt.next();
			CopyOnWriteArrayList<String> values = entry.getValue();
			if (null != values && values.size() > 0) {
				// Iterating a CopyOnWriteArrayList walks a snapshot, so removing from it inside
				// the loop does not throw; the break removes at most one match per group.
				for (String adress : values) {
					if (adress.equals(indess)) {
						values.remove(adress);
						SfMap.put(entry.getKey(), values);
						// A group left empty is dropped through the entry-set iterator, so
						// getGroupid no longer finds it.
						if (null == values || values.size() == 0) {
							sfIt.remove();
						}
						break;
					}
				}
			}

		}

		for (Iterator<Map.Entry<String, CopyOnWriteArrayList<TokenAddressBean>>> tokenIt = TokenMap
				.entrySet().iterator(); tokenIt.hasNext();) {
			Map.Entry<String, CopyOnWriteArrayList<TokenAddressBean>> entry = tokenIt.next();
			CopyOnWriteArrayList<TokenAddressBean> values = entry.getValue();
			if (null != values && values.size() > 0) {
				for (TokenAddressBean adress : values) {
					if (adress.getInderess().equals(indess)) {
						values.remove(adress);
						TokenMap.put(entry.getKey(), values);
						if (null == values || values.size() == 0) {
							tokenIt.remove();
						}
						break;
					}
				}
			}

		}
	}
	//向客户端写入用来选举主机的响应
	public synchronized boolean response(Properties properties,
			Map<String, Socket> maps, String address) {
		boolean flag = false;
		// startTime is read with get and cast, so the caller must have stored a Long object, not a
		// string.
		Long startTime = (Long) properties.get("startTime");
		String nodeLoop = properties.getProperty("node-loop");
		String uuid = null;
		if (!currentMap.containsKey(properties.getProperty("ip").substring(3,
				properties.getProperty("ip").length()))) {
			String ip = properties.getProperty("ip").substring(3,
					properties.getProperty("ip").length());
			currentMap.put(ip, startTime);
			CopyOnWriteArrayList<String> list = SfMap.get(nodeLoop);
			if (list == null) {
				list = new CopyOnWriteArrayList<String>();
			}
			if(!list.contains(ip)){
				list.add(ip);
			}
			SfMap.put(nodeLoop, list);
			CopyOnWriteArrayList<TokenAddressBean> Tokenlist = TokenMap
					.get(nodeLoop);
			if (Tokenlist == null) {
				Tokenlist = new CopyOnWriteArrayList<TokenAddressBean>();
			}
			// In a new or empty list the bean is added here; the loop below then finds it, so the
			// same ip is not added twice.
			if(Tokenlist.size()==0){
				Tokenlist.add(new TokenAddressBean(ip, startTime));
			}
			boolean known = false;
			for(TokenAddressBean AddressBean:Tokenlist){
				// The test is exact equality of the stored address with the new ip, and at most
				// one bean is added for it.
				if(ip.equals(AddressBean.getInderess())){
					known = true;
				}
			}
			if(!known){
				Tokenlist.add(new TokenAddressBean(ip, startTime));
			}
			TokenMap.put(nodeLoop, Tokenlist);
		}
		// Runs whether or not the node was just registered, so repeated calls for one group give
		// the same answer until the list changes.
		List<String> SfList = SfMap.get(nodeLoop);
		if (null != SfList && SfList.size() > 0) {

			Iterator<String> iterator = SfList.iterator();
			// Only the first element is read: the address is admin exactly when it equals the
			// earliest ip still listed for the group.
			if (iterator.hasNext()) {
				String ip = iterator.next();
				uuid = ip;
			}
			if (uuid.equals(address)) {
				flag = true;
			}
		}
		return flag;
	}
	//根据node-loop获取该组的节点ip列表
	public synchronized List<String> getMap(String key) {
		return SfMap.get(key);

	}
	//去除currentMap里的ip
	public synchronized void removeMap(String uuid) {
		currentMap.remove(uuid);

	}
	//根据node-loop获取存活时间长的节点信息，向客户端发送主从信息
	public void senMessage(Map<String, Socket> maps, String indress) {
		String uuid;
		if (null == maps || maps.size() <= 0) {
		} else {
			// The group is found by searching SfMap for the ip; null means the ip is in no group
			// and nothing is sent.
			String groupid = getGroupid(indress);
			if (null == groupid) {
				return;
			}

			List<TokenAddressBean> list = TokenMap.get(groupid);
			// The message target is the first TokenAddressBean of the group, the earliest one
			// added.
			TokenAddressBean token = list.get(0);
			uuid = token.getInderess();

			Properties responseProperties = new Properties();
			List<String> list2 = new ArrayList<String>();
			// maps is keyed by ip; with no socket for the target nothing is written.
			socket = maps.get(uuid);
			if (socket != null) {
				try {
					OutputStream out = socket.getOutputStream();
					responseProperties.setProperty("isAdmin", "true");
					if (null != SfMap && SfMap.size() > 0) {
						responseProperties.setProperty("node-loop",
								SfMap.get(groupid).toString());
					}
					byte[] responseBytes = TokenTools
							.toBytes(responseProperties);
					out.write(responseBytes);
					out.flush();
					socket.getOutputStream().flush();
				} catch (Exception e) {
					// Write failures are only printed; the method still returns normally.
					e.printStackTrace();
				}
			}
		}
	}
	//根据ip地址获取node-loop
	private String getGroupid(String uuid) {
		String groupid = null;
		// break leaves only the inner loop, so if an ip sits in several groups the last one in map
		// order is returned.
		for (Map.Entry<String, CopyOnWriteArrayList<String>> entry : SfMap
				.entrySet()) {
			String key = entry.getKey();
			CopyOnWriteArrayList<String> value = entry.getValue();
			if (null != value && value.size() > 0) {
				for (String ip : value) {
					if (uuid.equals(ip)) {
						groupid = key;
						break;
					}
				}
			}

		}
		return groupid;
	}

}
