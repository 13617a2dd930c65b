/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * one node of a metadata structure, with its name, attributes, metadata and children.
 */
package com.dc.governance.metadata.interfaces.parser;

import java.util.List;
import java.util.Properties;

public interface IMetaNode {

	String getMetaNodeName();

	Properties getAttributes();

	void addAttr(String name, String value);

	IMetaData getMetaData();

	List<IMetaNode> getChildren();
}
