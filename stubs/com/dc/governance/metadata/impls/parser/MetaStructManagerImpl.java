/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the metadata structure manager. Structures are registered with register(key, node) under
 * "service", "channel/service" or "service/system" keys; asking for one that is not there fails
 * with LoadException, as the library does for metadata it cannot find.
 */
package com.dc.governance.metadata.impls.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;

public class MetaStructManagerImpl implements IMetaStructManager {

	private static final MetaStructManagerImpl INSTANCE = new MetaStructManagerImpl();

	private final Map<String, IMetaNode> structs = new ConcurrentHashMap<String, IMetaNode>();

	public static MetaStructManagerImpl getInstance() {
		return INSTANCE;
	}

	public void register(String key, IMetaNode node) {
		structs.put(key, node);
	}

	private IMetaNode find(String key) throws LoadException {
		IMetaNode node = structs.get(key);
		if (node == null) {
			throw new LoadException("no metadata structure for " + key);
		}
		return node;
	}

	public IMetaNode getServiceMetaStruct(String serviceId) throws LoadException {
		return find(serviceId);
	}

	public IMetaNode getChannelMetaStruct(String channelId, String serviceId) throws LoadException {
		return find(channelId + "/" + serviceId);
	}

	public IMetaNode getServiceSystemMetaStruct(String serviceId, String systemId) throws LoadException {
		return find(serviceId + "/" + systemId);
	}
}
