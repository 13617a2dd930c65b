/*
 * Parses an XML stream into a MetadataNode tree under a new MetadataElement, and writes such a
 * tree back out as XML text. parse reads the DOM, creates the root through the element, copies the
 * root's attributes, and then setMetadataNode walks the element children recursively.
 * IMetadataConversion goes the other way, using the inherited setElementAttribute and
 * setElementNode helpers.
 */
package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.impls.metadata.model.MetadataNode;
import com.dc.esb.monitor.impls.metadata.utils.MetadataUtils;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 该类为xml类型的元数据解析类 该类可以将xml文件转换成IMetadataElement 类型，同时将IMetadataElement 类型转换成xml文件
 */

public class XMLMetadataParse extends Parse implements IMetadataParse {

	public Object conversion(IMetadataElement element) {

		return IMetadataConversion(element);
	}

	/**
	 * 该方法为将一个InputStream 类型文件进行元数据转化成一个IMetadataElement类型的元数据实例
	 * 
	 * @param in
	 *            为需要元数据解析的文件流
	 * @param elementName
	 *            为元数据解析的文件名称
	 * @return 为IMetadataElement类型的元数据实例
	 */
	public IMetadataElement parse(InputStream in, String elementName) {

		IMetadataElement element = new MetadataElement();

		element.setElementName(elementName);

		// elementName is only stored as the element's name; the stream alone supplies the
		// document.
		Document doc = MetadataUtils.getDocument(in);

		Element root = doc.getDocumentElement();

		String nodeName = root.getNodeName();
		IMetadataNode rootNode = element.createRootMetadataNode(nodeName);

		if (root.hasAttributes()) {

			setMetadataAttribute(root, rootNode);
		}

		String path = "";

		setMetadataNode(root, rootNode, path);

		return element;
	}

	/**
	 * 该方法为将IMetadataElement类型的元数据实例转化xml文件
	 * 
	 * @param element
	 *            为运行实例的元数据实例
	 * @return 新生成的xml文件
	 */
	public String IMetadataConversion(IMetadataElement element) {

		Document doc = MetadataUtils.createDoucument();

		IMetadataNode rootNode = element.getRootMetadataNode();
		Element ele = null;

		// A root with an xmlns limit becomes a namespaced element using the trimmed value; any
		// other root becomes a plain element.
		if (rootNode.hasLimits() && rootNode.getLimits().getLimiteValue("xmlns") != null) {
			String xmlns = rootNode.getLimits().getLimiteValue("xmlns").trim();
			ele = doc.createElementNS(xmlns, rootNode.getNodeName());
		} else {
			ele = doc.createElement(rootNode.getNodeName());
		}

		if (rootNode.hasLimits()) {
			setElementAttribute(ele, rootNode);
		}

		setElementNode(doc, ele, rootNode);

		// The root is attached to the document only after its subtree is complete.
		doc.appendChild(ele);

		return MetadataUtils.documentToString(doc);
	}

	/**
	 * 该方法为递归地将xml元素的子元素及其属性解析到元数据节点中
	 * 
	 * @param ele
	 *            为解析的xml元素
	 * @param currNode
	 *            为将解析的节点设置到规定的currNode中
	 * @param path
	 *            输入的路径
	 */
	public void setMetadataNode(Element ele, IMetadataNode currNode, String path) {

		// Only element children are parsed; text, comments and CDATA sections are skipped.
		if (ele.hasChildNodes()) {

			NodeList elementNodes = ele.getChildNodes();

			// Paths here have no [name=...] part, because buf stays empty; e.g. child b under
			// child a gives "a/b/".
			String parentPath = path;

			for (int i = 0; i < elementNodes.getLength(); i++) {

				Node node = elementNodes.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					StringBuffer buf = new StringBuffer();

					Element element = (Element) node;

					String nodeName = element.getNodeName();

					path = parentPath + nodeName;
					path = path + buf + "/";

					// A child is linked to its parent only through addMetadataNode; unlike the XSD
					// parser, no parent link is set on the child.
					IMetadataNode childNode = new MetadataNode();
					childNode.setNodeName(nodeName);

					if (element.hasAttributes()) {

						setMetadataAttribute(element, childNode);
					}
					currNode.addMetadataNode(childNode);
					setMetadataNode(element, childNode, path);

				}

			}

		} else {

			// Only an element with no child nodes at all reaches this branch.
			if (ele.hasAttributes()) {
				setMetadataAttribute(ele, currNode);
			}
		}
	}

	/**
	 * Parses one XML file under a fixed element name and prints the regenerated XML.
	 */
	public static void main(String[] args) {

		String filename = "001.xml";

		String filePath = "D:/lj/S_business_015/S_business_012_in.xml";
		InputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		IMetadataParse parse = new XMLMetadataParse();

		IMetadataElement element = parse.parse(in, filename);

		System.out.println(parse.conversion(element));

	}
}
