/*
 * Looks up the address a channel's service should use for a given loop node. It scans the service
 * configs registered under the channel name and matches each one either by node ID or by the IP
 * written after "#" in loopid. If nothing matches, it falls back to the first config that has no
 * node ID.
 */
package com.renribex.impls.esb.router;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.UnknowServiceException;

import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LoopChannelTable {
	/**
	 * @param channelName
	 *            服务名
	 * @param loopid
	 *            节点ID，可带"#"后接IP
	 * @return 如果存在对应的channelName键，返回IAddress，否则返回null
	 */
	public static IAddress getAddress(String channelName, String loopid) throws IOException, SAXException, ParserConfigurationException, UnknowServiceException {
		Vector<ServiceConfig> services = RouterManager.getInstance()
				.nameToService(channelName);
		if (services != null && services.size() > 0) {
			for (ServiceConfig sc : services) {
				String nodeID = sc.getNodeID();
				String ip = null;
				int indexOf = loopid.indexOf("#");
				if (indexOf != -1) {
					ip = loopid.substring(indexOf+1);
				}
				if (loopid.equalsIgnoreCase(nodeID)) {
					return sc.getAddress();
				} else if (sc.getLoopip() != null && ip != null
						&& sc.getLoopip().indexOf(ip) != -1) {
					// An IP match returns here even when both lookups give null, so later configs
					// are not tried.
					IAddress logicalAddressByIp = sc.getLogicalAddressByIp(loopid);
					if (logicalAddressByIp == null) {
						int ind = loopid.indexOf("#");
						if (ind != -1) {
							String key = loopid.substring(ind);
							logicalAddressByIp = sc.getLogicalAddressByIp(key);
						}
					}
					return logicalAddressByIp;
				}
			}
			return getMemoryAddress(services);
		}
		return null;
	}

	private static IAddress getMemoryAddress(Vector<ServiceConfig> services) {
		// 返回未指定节点ID的服务地址
		for (ServiceConfig sc : services) {
			if (sc.getNodeID() == null)
				return sc.getAddress();
		}
		return null;
	}
}
