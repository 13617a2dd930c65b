/*
 * Builds a breadcrumb from the application's navigation tree to the node named by the nodeId
 * request parameter. getPath finds that node by a depth-first search and stores its id in cacheID,
 * so a later request without the parameter reuses the last id. getNavigator and getPathLength both
 * rebuild the path through getPath.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.ApplicationBuilder;
import com.dc.esb.monitor.view.jaxb.Node;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;

import java.util.LinkedList;
import java.util.List;

public class NavigatorBean {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			NavigatorBean.class);
	private String cacheID;

	public String getNavigator() {
		LinkedList<Node> nodes = getPath();

		if (null == nodes || nodes.size() == 0)
			return "Home";

		StringBuffer sb = new StringBuffer();
		// Each label is looked up in the message bundle; removeFirst empties this list, which
		// getPath builds fresh on every call.
		while (nodes.size() > 0) {
			sb.append(MessageBundleLoader.getMessage(nodes.removeFirst()
					.getLabel())
					+ ">>");
		}
		// Drops the trailing ">>" after the last label, e.g. labels Home and Logs give
		// "Home>>Logs".
		return sb.substring(0, sb.length() - 2);
	}

	/**
	 * 获取从根到当前节点的Node路径列表，并缓存当前节点id
	 * 
	 * @return
	 */
	public LinkedList<Node> getPath() {
		String nodeId = FacesUtils.getRequestParameter("nodeId");
		ApplicationBuilder applicationBuilder = (ApplicationBuilder) FacesUtils
				.getManagedBean("applicationBuilder");
		if (null != nodeId) {
			cacheID = nodeId;
		} else if (cacheID != null) {
			nodeId = cacheID;
		} else
			return null;
		LinkedList<Node> path = new LinkedList<Node>();
		nodeSearch(applicationBuilder.getApplicationStructure()
				.getNavigation().getNode(), nodeId, path);
		return path;
	}

	/**
	 * Returns 1 when no node id is known; otherwise runs the search twice.
	 */
	public int getPathLength() {
		if (getPath() != null)
			return getPath().size();
		else
			return 1;
	}

	private boolean nodeSearch(List<Node> nodes, String nodeId,
			LinkedList<Node> path) {

		// On a hit, each recursion level prepends its node while unwinding, so the path ends up
		// ordered root first.
		for (Node node : nodes) {
			if (node.getId().equals(nodeId)) {
				path.addFirst(node);
				return true;
			}
			if (node.getNode() != null && nodes.size() > 0
					&& nodeSearch(node.getNode(), nodeId, path)) {
				path.addFirst(node);
				return true;
			}
		}
		return false;
	}
}
