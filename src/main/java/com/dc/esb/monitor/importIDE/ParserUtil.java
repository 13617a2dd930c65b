/*
 * Static XPath helpers over dom4j trees for locating XObject and XContainer elements by their
 * modelName or name attribute and reading their Property children. Expressions starting with "//"
 * search the whole document, whatever node is passed, and the value is placed inside single quotes
 * in the expression.
 */
package com.dc.esb.monitor.importIDE;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class ParserUtil {
	/**
	 * Returns every matching XObject in document order, replacing a null result with an empty
	 * list.
	 */
	public static List getNodeByModelName(org.dom4j.Node node, String value) {
		List result = node.selectNodes("//XObject[@modelName='" + value + "']");
		if (result == null) {
			result = new ArrayList();
		}
		return result;
	}
	
	public static Element getNodeByName(org.dom4j.Node node, String value) {
		org.dom4j.Node result = node.selectSingleNode("//XObject[@name='" + value + "']");
		if (result != null) {
			return (Element) result;
		}
		return null;
	}
	
	/**
	 * The attribute must be present; dom4j returns null for a missing attribute, and calling trim
	 * on it throws NullPointerException.
	 */
	public static String getNodePropertyValue(Element node, String name) {
		return node.attributeValue(name).trim();
	}
	
	public static String getNodeName(Element node) {
		return getNodePropertyValue(node, "name");
	}
	
	/**
	 * Searches only direct Property children of the node. It returns the trimmed value attribute,
	 * or null when no such child exists.
	 */
	public static String getChildPropertyValue(Element node, String name) {
		org.dom4j.Node child = node.selectSingleNode("Property[@name='" + name + "']");
		if (child != null) {
			return ((Element)child).attributeValue("value").trim();
		}
		return null;
	}
	
	public static Element getContainerByModelName(org.dom4j.Node node, String value) {
		org.dom4j.Node result = node.selectSingleNode("//XContainer[@modelName='" + value + "']");
		if (result != null) {
			return (Element) result;
		}
		return null;
	}
}
