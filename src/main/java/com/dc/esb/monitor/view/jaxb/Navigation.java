package com.dc.esb.monitor.view.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The navigation of the console: its top-level nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "navigation", propOrder = { "node" })
public class Navigation {

	@XmlElement(name = "node", required = true)
	protected List<Node> node;

	// Made on the first call and kept, so callers always get the same live list. Nodes added to it
	// become part of the navigation.
	public List<Node> getNode() {
		if (node == null) {
			node = new ArrayList<Node>();
		}
		return node;
	}
}
