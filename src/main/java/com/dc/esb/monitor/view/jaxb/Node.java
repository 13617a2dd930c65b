package com.dc.esb.monitor.view.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A node of the console's navigation tree (application_structure.xml): its id, the message key of
 * its label, whether its panel starts expanded and its child nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "node", propOrder = { "node" })
public class Node {

	// Children are Nodes themselves, so the tree may nest to any depth.
	@XmlElement(name = "node")
	protected List<Node> node;
	@XmlAttribute(name = "id", required = true)
	protected String id;
	@XmlAttribute(name = "label", required = true)
	protected String label;
	@XmlAttribute(name = "expanded")
	protected Boolean expanded;

	// Created on the first call and never null. The list returned is the node's own, not a copy.
	public List<Node> getNode() {
		if (node == null) {
			node = new ArrayList<Node>();
		}
		return node;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	// A missing expanded attribute counts as collapsed.
	public boolean isExpanded() {
		return expanded != null && expanded;
	}
}
