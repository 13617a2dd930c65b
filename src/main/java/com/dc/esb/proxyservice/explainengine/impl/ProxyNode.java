/*
 * A node of a proxy flow tree. It holds a name, a numeric type code derived from that name, proxy
 * and service IDs, string properties, child nodes, force-execute nodes and a parent link. The
 * lists and the Properties object are handed out and stored as live references.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyNode implements IProxyNode {

	/**
	 * These type names are compared case-insensitively in setNodeType(String).
	 */
	public static String TYPE_PIPELINE_NAME = "pipeline";

	public static String TYPE_TO_NAME = "to";

	public static String TYPE_CHOICE_NAME = "choice";

	public static String TYPE_WHEN_NAME = "when";

	public static String TYPE_MYHEADEAR_NAME = "myHeader";

	public static String TYPE_PROXYENGINE_NAME = "proxyEngine";

	public static String TYPE_ROUTE_NAME = "route";

	public static String TYPE_FROM_NAME = "from";

	public static String TYPE_PROCESS_NAME = "process";

	public static String TYPE_LOOP_NAME = "loop";

	public static String TYPE_MULTICAST_NAME = "multicast";

	public static String TYPE_BREAK_NAME = "break";
	public static String TYPE_CONTINUE_NAME = "continue";

	public static String MERGESDO = "mergeSdo";

	public static String SDOMERGE_IMPL = "sdomergeImpl";

	public static String SERVICE_PREFIX_IN_SDO = "runname_"; // 用于表示sdo中业务名称等路径前缀

	/**
	 * -1 marks a name with no type code.
	 */
	private int nodeType = -1;

	private String proxyID = null;

	private String serviceID = null;

	private String nodeName = null;

	private Properties props = new Properties();

	private List<IProxyNode> forceExecuteNode = new ArrayList<IProxyNode>();

	private List<IProxyNode> childrenNode = new ArrayList<IProxyNode>();

	private IProxyNode parent = null;

	@Override
	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * Sets both the name and its code, ignoring case. Pipeline, choice, proxyEngine and route give
	 * 1; to gives 2; when gives 4; multicast gives 13; break gives 10; continue gives 11; loop
	 * gives 16. Any other name, such as from or process, gives -1, and "Multicast" gives 13.
	 */
	public void setNodeType(String nodeName) {

		this.nodeName = nodeName;

		if (TYPE_PIPELINE_NAME.equalsIgnoreCase(nodeName)
				|| TYPE_CHOICE_NAME.equalsIgnoreCase(nodeName)
				|| TYPE_PROXYENGINE_NAME.equalsIgnoreCase(nodeName)
				|| TYPE_ROUTE_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 1;
		} else if (TYPE_TO_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 2;
		} else if (TYPE_WHEN_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 4;
		} else if (TYPE_LOOP_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 16;
		} else if (TYPE_MULTICAST_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 13;
		} else if (TYPE_BREAK_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 10;
		} else if (TYPE_CONTINUE_NAME.equalsIgnoreCase(nodeName)) {
			this.nodeType = 11;
		} else {
			this.nodeType = -1;
		}
	}

	@Override
	public String getProxyID() {
		return proxyID;
	}

	public void setProxyID(String proxyID) {
		this.proxyID = proxyID;
	}

	@Override
	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	/**
	 * Does not set the child's parent; that needs a separate setParent call.
	 */
	public void addChild(ProxyNode child) {
		this.childrenNode.add(child);
	}

	@Override
	public List<IProxyNode> getChildren() {
		return this.childrenNode;
	}

	public void addForceExecuteNode(ProxyNode forceNode) {
		this.forceExecuteNode.add(forceNode);
	}

	@Override
	public List<IProxyNode> getForceExcecuteNode() {
		return this.forceExecuteNode;
	}

	public void addProperty(String key, String value) throws ProxyException {
		this.props.put(key, value);
	}

	/**
	 * Stores the given object rather than a copy, so later addProperty calls write into the
	 * caller's Properties.
	 */
	public void setProperties(Properties props) throws ProxyException {
		this.props = props;
	}

	@Override
	public String getProperty(String key) {
		return this.props.getProperty(key);
	}

	@Override
	public IProxyNode getParent() {
		return this.parent;
	}

	public void setParent(IProxyNode parent) {
		this.parent = parent;
	}

	/**
	 * Copies the type code, the IDs and the same Properties instance. The name, children,
	 * force-execute nodes and parent are not copied, and the result is always a plain ProxyNode.
	 */
	public ProxyNode cloneSelf() throws ProxyException {

		ProxyNode cloneNode = new ProxyNode();

		cloneNode.setNodeType(this.nodeType);
		cloneNode.setProxyID(this.proxyID);
		cloneNode.setServiceID(this.serviceID);
		cloneNode.setProperties(this.props);

		return cloneNode;
	}

	@Override
	public String toString() {

		return "nodeName: " + this.nodeName + "  serviceID: " + this.serviceID
				+ "\t props:" + this.props;
	}

}
