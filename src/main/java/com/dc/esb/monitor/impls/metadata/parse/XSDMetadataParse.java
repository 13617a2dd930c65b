/*
 * Parses an XSD stream into a MetadataNode tree with parent links, and writes such a tree back out
 * as XML text. The traversal builds each child's path from its element name, adding a [name=value]
 * part when the element has a name attribute. This is the same form XSDToXML builds when it looks
 * up complex types by path. IMetadataConversion matches the XML parser: the namespace comes from
 * an xmlns limit, root attributes come from limits, and children are added through setElementNode.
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
 * 该类用户将xsd文件元数据化成IMetadataElement 实例 同样也可以将IMetadataElement 实例重新转化成xsd文件
 */

public class XSDMetadataParse extends Parse implements IMetadataParse {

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

		// elementName is only stored as the element's name; the stream alone supplies the schema.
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
	 * 该方法为将IMetadataElement类型的元数据实例转化xsd文件
	 * 
	 * @param element
	 *            为运行实例的元数据实例
	 * @return 新生成的xml文件
	 */
	public String IMetadataConversion(IMetadataElement element) {

		Document doc = MetadataUtils.createDoucument();

		IMetadataNode rootNode = element.getRootMetadataNode();
		Element ele = null;

		// The xmlns limit value is trimmed before it is used as the root's namespace.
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

		// The root is attached only after its attributes and subtree are in place.
		doc.appendChild(ele);

		return MetadataUtils.documentToString(doc);
	}

	/**
	 * 该方法为递归地将xsd元素的子元素及其属性解析到元数据节点中，并设置父节点
	 * 
	 * @param ele
	 *            为解析的xsd元素
	 * @param currNode
	 *            为将解析的节点设置到规定的currNode中
	 * @param path
	 *            输入的路径
	 */
	public void setMetadataNode(Element ele, IMetadataNode currNode, String path) {

		if (ele.hasChildNodes()) {

			NodeList elementNodes = ele.getChildNodes();

			// Each sibling's path starts again from parentPath, so resetting path after recursion
			// does not change the next sibling.
			String parentPath = path;

			for (int i = 0; i < elementNodes.getLength(); i++) {

				StringBuffer buf = new StringBuffer();

				Node node = elementNodes.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element element = (Element) node;

					path = parentPath + element.getNodeName();

					// For example, an xs:complexType named PersonType at top level gives
					// "xs:complexType[name=PersonType]/".
					if (element.hasAttribute("name")) {
						buf.append("[");
						buf.append("name=");
						buf.append(element.getAttribute("name"));
						buf.append("]");
					}

					path = path + buf + "/";

					IMetadataNode childNode = new MetadataNode();
					childNode.setNodeName(element.getNodeName());

					if (element.hasAttributes()) {

						setMetadataAttribute(element, childNode);
					}
					currNode.addMetadataNode(childNode);
					// The parent link is set here, unlike in the XML parser.
					childNode.setParentNode(currNode);

					setMetadataNode(element, childNode, path);

					path = "";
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
	 * Parses one schema file and prints the root node's current path.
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

		System.out.println(element.getRootMetadataNode().getCurrentNodePath());

	}
}
