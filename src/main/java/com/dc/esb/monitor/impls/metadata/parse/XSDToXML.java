/*
 * Builds an XML-shaped metadata tree from the metadata tree of a parsed XSD. It starts from the
 * node found at the path xs:element, names the XML root after its name attribute, and follows its
 * type attribute to the complexType of that name. scanComplexType, setComplextype and
 * setXmlChildNode then call one another: each sequence child becomes an XML node expanded through
 * its own type, and each attribute becomes an empty-valued limit. A type with no matching
 * complexType ends that branch with a bare node.
 */
package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.impls.metadata.model.MetadataLimits;
import com.dc.esb.monitor.impls.metadata.model.MetadataNode;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataLimits;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class XSDToXML {

	/**
	 * Node names are matched with the xs prefix as written, so a schema using another prefix
	 * yields no matches.
	 */
	private final String ELEMENT = "xs:element";

	private final String COMPLEXTYPE = "xs:complexType";

	private final String ATTRIBUTE = "xs:attribute";

	private final String SEQUENCE = "xs:sequence";

	private final String NAME = "name";

	private final String TYPE = "type";

	/**
	 * Adds the attribute's name as a limit key with an empty value, e.g. xs:attribute name="id"
	 * gives id = "".
	 */
	private void setAttribute(IMetadataNode node, IMetadataLimits limits) {
		
		limits.addLimit(node.getLimits().getLimiteValue(NAME), "");
		
	}

	/**
	 * Each sequence child becomes an xml node named by its name attribute, and the complex type
	 * named by its type attribute is then looked up.
	 */
	private void setXmlChildNode(IMetadataNode xsdSquenceNode, MetadataNode xmlNode, IMetadataElement xsdElement) {
		// Every sequence child must carry limits. Children are taken by index, so the XML node's
		// children keep the sequence order.
		for (int i = 0; i < xsdSquenceNode.getChildNodeList().size(); i++) {

			IMetadataNode node = xsdSquenceNode.getChild(i);

			MetadataNode XNode = new MetadataNode();

			String nodename = node.getLimits().getLimiteValue(NAME);
			XNode.setNodeName(nodename);
			xmlNode.addMetadataNode(XNode);

			// Recurses into the child's own type, so nesting follows the chain of named complex
			// types.
			scanComplexType(node.getLimits().getLimiteValue(TYPE), xsdElement, XNode);

		}
	}

	private void setComplextype(IMetadataNode complexTypeNode, MetadataNode xmlNode, IMetadataElement xsdElement) {

		// One limits object per complex type collects every attribute; with attributes id and
		// code, the node ends up with both keys. setLimits is repeated with that same object.
		IMetadataLimits limits = new MetadataLimits();
		
		for (int i = 0; i < complexTypeNode.getChildNodeList().size(); i++) {

			IMetadataNode node = complexTypeNode.getChild(i);

			if (node.getNodeName().equals(ATTRIBUTE)) {
				setAttribute(node, limits);
				xmlNode.setLimits(limits);
			}

			// Children of the complex type that are neither attributes nor sequences are ignored.
			if (node.getNodeName().equals(SEQUENCE)) {

				setXmlChildNode(node, xmlNode, xsdElement);
			}
		}

	}

	private void scanComplexType(String nodeName, IMetadataElement xsdElement, MetadataNode xmlNode) {

		// For example, type "PersonType" gives "xs:complexType[name=PersonType]/", matching the
		// path form XSDMetadataParse builds.
		String complexTypePath = COMPLEXTYPE + "[" + NAME + "=" + nodeName + "]" + "/";

		IMetadataNode complexTypeNode = xsdElement.getPath(complexTypePath);

		// When no such complexType is found, the XML node keeps no children and no limits.
		if (complexTypeNode != null) {
			setComplextype(complexTypeNode, xmlNode, xsdElement);
		}

	}

	/**
	 * The result carries only structure: node names and attribute keys, with no values.
	 */
	public MetadataElement XSDMetadataToXMLMetadata(IMetadataElement xsdElement) {

		MetadataElement element = new MetadataElement();

		IMetadataNode rootNode = xsdElement.getPath(ELEMENT);

		String rootNodeName = rootNode.getLimits().getLimiteValue(NAME);

		// The cast is needed because the helper methods take MetadataNode.
		MetadataNode xmlRootNode = (MetadataNode) element.createRootMetadataNode(rootNodeName);

		String rootType = rootNode.getLimits().getLimiteValue(TYPE);

		scanComplexType(rootType, xsdElement, xmlRootNode);

		return element;
	}

	/**
	 * Parses one schema, converts it, and prints the XML that XMLMetadataParse writes from the
	 * result.
	 */
	public static void main(String[] args) {

		String filename = "S_business_012_in.xsd";

		String filePath = "D:/lj/S_business_012_in.xsd";
		InputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		IMetadataParse parse = new XSDMetadataParse();

		IMetadataElement element = parse.parse(in, filename);

		XSDToXML xx = new XSDToXML();

		IMetadataParse parse1 = new XMLMetadataParse();

		System.out.println(parse1.conversion(xx.XSDMetadataToXMLMetadata(element)));

	}

}
