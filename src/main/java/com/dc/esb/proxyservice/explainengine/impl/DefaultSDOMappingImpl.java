/*
 * Builds a new SDO for a target service, holding only the source values at the paths in that
 * service's request structure. mappingSDO loads the target's metadata, finds the first "request"
 * node and takes its first child. PackerMappingToSDO then walks that tree and builds each xpath
 * from the metadataid values. If the metadata fails to load, the source SDO is returned unchanged.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.explainengine.interfaces.ISDOMapping;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;

import java.util.List;

public class DefaultSDOMappingImpl implements ISDOMapping {

	private static MyLog log = MyLogHelper.getFactory().getLog(DefaultSDOMappingImpl.class);
	
	public IServiceDataObject mappingSDO(String toServiceName,
			IServiceDataObject sourceSDO) {
		IMetaStructManager meta = MetaStructManagerImpl.getInstance();
		IMetaNode toroot = null;
		try {
			toroot = meta.getServiceMetaStruct((toServiceName));
		} catch (LoadException e) {
			e.printStackTrace();
			return sourceSDO;
		}
		IMetaNode requestNode = findNodeWithNodeName(
				"request", toroot);
		// 取request节点的第一个子节点
		IMetaNode requestrootNode = requestNode.getChildren().get(0);
		IServiceDataObject destSDO = DataFactory.newServiceDataObject();

		// xpath由各级metadataid拼接,集合元素带索引下标,如/LIST[0]/FIELD
		PackerMappingToSDO(requestrootNode, sourceSDO, destSDO, "");
		if(log.isDebugEnabled()){
			log.debug("根据目标原子服务名"+toServiceName+"映射后SDO"+destSDO.toString());
		}
		return destSDO;
	}

	/**
	 * A node without metadataid adds no path segment. For an array node, the list at its path is
	 * read and the children are walked once per index, e.g. a two-element LIST gives
	 * /LIST[0]/FIELD and /LIST[1]/FIELD. A missing array is skipped. For any other node, a value
	 * found at the path is copied whole; otherwise its children are walked.
	 */
	private void PackerMappingToSDO(IMetaNode rootNode,
			IServiceDataObject sourceSDO, IServiceDataObject destSDO,
			String xpath) {

		String mid = rootNode.getAttributes().getProperty("metadataid");
		// 根节点可能没有mid
		if (mid != null) {
			xpath = xpath + "/" + mid;
			if (MetaStructHelper.isArray(rootNode)) {
				List<IMetaNode> children = rootNode.getChildren();
				int index = 0;
				Object array = sourceSDO.get(xpath);
				if (array != null) {
					// The source value at an array path must be a List.
					int len = ((List) array).size();
					for (; index < len; index++) {
						String xpath1 = xpath + "[" + Integer.toString(index)
								+ "]";
						for (IMetaNode child : children) {
							PackerMappingToSDO(child, sourceSDO, destSDO,
									xpath1);
						}
					}
				}

			} else {
				Object value = sourceSDO.get(xpath);
				if (value != null) {
					destSDO.set(xpath, value);
				} else {
					List<IMetaNode> children = rootNode.getChildren();
					for (IMetaNode child : children) {
						PackerMappingToSDO(child, sourceSDO, destSDO, xpath);
					}
				}
			}
		} else {
			List<IMetaNode> children = rootNode.getChildren();
			for (IMetaNode child : children) {
				PackerMappingToSDO(child, sourceSDO, destSDO, xpath);
			}
		}
	}

	/**
	 * Depth-first, parent before children; returns the first node whose name matches, or null for
	 * a null struct or no match.
	 */
	private IMetaNode findNodeWithNodeName(String nodeName, IMetaNode struct) {
		IMetaNode des = null;
		if (struct == null)
			return des;
		String metaNodeName = struct.getMetaNodeName();
		if (metaNodeName.equals(nodeName)) {
			des = struct;
		} else {
			List<IMetaNode> children = struct.getChildren();
			for (int i = 0; i < children.size(); i++) {
				IMetaNode child = children.get(i);
				des = findNodeWithNodeName(nodeName, child);
				// 返回第一个符合的子结点
				if (des != null) {
					break;
				}
			}
		}
		return des;
	}
}
