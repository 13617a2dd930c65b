package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.impls.metadata.utils.MetadataUtils;
import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataChild;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML document into a metadata container tree and writes a tree back as XML. An element
 * with child elements becomes a container (createContainerNode), any other element a
 * MetadataChild; the element name is the label and its attributes are the properties.
 */
public class XmlMetadata {

	public void xmlToMetadata(InputStream in, IMetadataContainer container) throws Exception {
		Document doc = MetadataUtils.getDocument(in);
		// A null document is reported as MetadataException rather than failing later on the root.
		if (doc == null) {
			throw new MetadataException();
		}
		Element root = doc.getDocumentElement();
		container.setDataLable(root.getNodeName());
		copyAttributes(root, container);
		// The root's attributes go on the container itself; only its child elements become
		// children.
		addChildren(root, container);
	}

	/**
	 * Reads the document under the given label: the root's children go into the container.
	 */
	public void xmlToMetadata(InputStream in, IMetadataContainer container, String lable) throws Exception {
		xmlToMetadata(in, container);
		container.setDataLable(lable);
	}

	public IMetadataContainer createContainerNode(Element el) {
		IMetadataContainer node = new MetadataContainer();
		copyAttributes(el, node);
		return node;
	}

	private void addChildren(Element parent, IMetadataContainer container) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text, comments and other non-element nodes are skipped, so an element's text is
			// never kept.
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element el = (Element) nodes.item(i);
			IMetadataChild child;
			// An element with even one child element becomes a container; <a x="1">text</a>
			// becomes a MetadataChild with property x=1 and its text dropped.
			if (hasElementChildren(el)) {
				IMetadataContainer node = createContainerNode(el);
				addChildren(el, node);
				child = node;
			} else {
				child = new MetadataChild();
				copyAttributes(el, child);
			}
			// Set here for both kinds, since createContainerNode sets no label.
			child.setDataLable(el.getNodeName());
			child.setParent(container);
			container.addChild(child);
		}
	}

	private static boolean hasElementChildren(Element el) {
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	private static void copyAttributes(Element el, IMetadata target) {
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			target.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
	}

	public String getXml(IMetadataContainer metadata) {
		Document doc = MetadataUtils.createDoucument();
		doc.appendChild(toElement(doc, metadata));
		return MetadataUtils.documentToString(doc);
	}

	private Element toElement(Document doc, IMetadata metadata) {
		String lable = metadata.getDataLable();
		// An unlabelled node is written as a "metadata" element.
		Element el = doc.createElement(lable == null || lable.length() == 0 ? "metadata" : lable);
		for (String name : metadata.getPropertyNames()) {
			el.setAttribute(name, metadata.getProperty(name));
		}
		// Only containers write children; the document's root element is the given container
		// itself.
		if (metadata instanceof IMetadataContainer) {
			for (Object child : ((IMetadataContainer) metadata).getChild()) {
				el.appendChild(toElement(doc, (IMetadata) child));
			}
		}
		return el;
	}
}
