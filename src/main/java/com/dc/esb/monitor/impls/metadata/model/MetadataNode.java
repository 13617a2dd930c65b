package com.dc.esb.monitor.impls.metadata.model;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataLimits;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a metadata tree: its name, value, limits (attributes), parent and children. Unless a
 * path was set on it, a node's path is its parent's path followed by its own step, the node name
 * with "[name=...]" when it has a name limit, and "/"; the root's path is "/".
 */
public class MetadataNode implements IMetadataNode {

	private static final long serialVersionUID = 1L;

	private String nodeName;

	private String metadataValue;

	private IMetadataLimits limits;

	private IMetadataNode parentNode;

	private String currentNodePath;

	protected final List<IMetadataNode> childNodes = new ArrayList<IMetadataNode>();

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public List getChildNodeList() {
		// The live list; adding through it does not set the child's parent.
		return childNodes;
	}

	public IMetadataNode getChild(int index) {
		return childNodes.get(index);
	}

	public void setCurrentNodePath(String currentNodePath) {
		this.currentNodePath = currentNodePath;
	}

	public String getCurrentNodePath() {
		// A path set on the node wins over the computed one, and its children's paths are built on
		// it.
		if (currentNodePath != null) {
			return currentNodePath;
		}
		if (parentNode == null) {
			return "/";
		}
		// Root, then "a", then "b" with name limit x gives "/a/b[name=x]/"; the root's own name is
		// not part of the path.
		return parentNode.getCurrentNodePath() + getStep() + "/";
	}

	/**
	 * The path step of this node: "name" or "name[name=value]".
	 */
	public String getStep() {
		// Only the "name" limit qualifies the step; other limits leave the bare node name.
		String qualifier = hasLimits() ? limits.getLimiteValue("name") : null;
		return qualifier == null ? nodeName : nodeName + "[name=" + qualifier + "]";
	}

	public int getChildNodeIndex(IMetadataNode node) {
		return childNodes.indexOf(node);
	}

	public int getChildLength() {
		return childNodes.size();
	}

	public IMetadataNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(IMetadataNode parentNode) {
		this.parentNode = parentNode;
	}

	public void addMetadataNode(IMetadataNode node) {
		childNodes.add(node);
		node.setParentNode(this);
	}

	public void removeMetadataNode(IMetadataNode node) {
		childNodes.remove(node);
	}

	public boolean hasChildNodes() {
		return !childNodes.isEmpty();
	}

	/**
	 * A leaf is any node without children, whether it has a value or not.
	 */
	public boolean isAtomNode() {
		return childNodes.isEmpty();
	}

	/**
	 * True only when there is at least one child and every child is a leaf.
	 */
	public boolean isCompositeAtomNode() {
		if (childNodes.isEmpty()) {
			return false;
		}
		for (IMetadataNode child : childNodes) {
			if (!child.isAtomNode()) {
				return false;
			}
		}
		return true;
	}

	public void setLimits(IMetadataLimits limits) {
		this.limits = limits;
	}

	public IMetadataLimits getLimits() {
		return limits;
	}

	public boolean hasLimits() {
		// A limits object with no keys counts as none.
		return limits != null && !limits.getLimitsKey().isEmpty();
	}

	public boolean hasValue() {
		return metadataValue != null;
	}

	public void setMetadataValue(String value) {
		this.metadataValue = value;
	}

	public String getMetadataValue() {
		return metadataValue;
	}
}
