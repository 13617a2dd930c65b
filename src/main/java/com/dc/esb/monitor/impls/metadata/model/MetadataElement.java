package com.dc.esb.monitor.impls.metadata.model;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.List;

/**
 * One metadata element (a parsed xsd, xml or wsdl file): its names and kinds and its tree of
 * nodes under one root. A path such as "/a/b[name=x]/" (leading and trailing "/" optional) is
 * found step by step from the root's children; a step without "[...]" matches a node by name, and
 * "name[i]" (the form SDAImporter stores) the i-th child if it has that name.
 */
public class MetadataElement implements IMetadataElement {

	private String elementName;

	private String name;

	private String type;

	private String desc;

	private String dataType;

	private String operation;

	private boolean order;

	private IMetadataNode rootMetadataNode;

	public IMetadataNode getPath(String type) {
		return getPath(type, rootMetadataNode);
	}

	public IMetadataNode getPath(String path, IMetadataNode metadataNode) {
		IMetadataNode current = metadataNode;
		// Empty steps from leading, trailing or doubled '/' are skipped, so "/a/b/" and "a/b" find
		// the same node, and "/" has no steps and returns the start node itself.
		for (String step : path.split("/")) {
			if (current == null) {
				return null;
			}
			if (step.length() == 0) {
				continue;
			}
			IMetadataNode found = null;
			List children = current.getChildNodeList();
			for (Object child : children) {
				IMetadataNode node = (IMetadataNode) child;
				String nodeStep = node instanceof MetadataNode ? ((MetadataNode) node).getStep() : node.getNodeName();
				// A step matches a child's full step ("b[name=x]") or its bare name ("b"); the
				// first match in child order wins.
				if (step.equals(nodeStep) || step.equals(node.getNodeName())) {
					found = node;
					break;
				}
			}
			// "name[i]", as SDAImporter stores a path: the i-th child, if it has that name
			int bracket = step.lastIndexOf('[');
			// Tried only when no child matched directly; the index is zero-based, so "b[0]" is the
			// first child if it is named b, and an index too large for an int throws
			// NumberFormatException.
			if (found == null && bracket > 0 && step.matches(".*\\[\\d+\\]")) {
				int i = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
				if (i < children.size() && step.substring(0, bracket).equals(((IMetadataNode) children.get(i)).getNodeName()))
					found = (IMetadataNode) children.get(i);
			}
			current = found;
		}
		return current;
	}

	public IMetadataNode createRootMetadataNode(String type) {
		// Replaces any root held before; the root's name is the given type.
		MetadataNode root = new MetadataNode();
		root.setNodeName(type);
		rootMetadataNode = root;
		return root;
	}

	public IMetadataNode getRootMetadataNode() {
		return rootMetadataNode;
	}

	public void setRootMeatadataNode(IMetadataNode rootMetadataNode) {
		this.rootMetadataNode = rootMetadataNode;
	}

	public void addMetadataNode(String type, IMetadataNode pNode) {
		IMetadataNode parent = getPath(type);
		// A path that finds no node drops pNode without notice.
		if (parent != null) {
			parent.addMetadataNode(pNode);
		}
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getElementName() {
		return elementName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setOrder(boolean order) {
		this.order = order;
	}

	public boolean isOrder() {
		return order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}
}
