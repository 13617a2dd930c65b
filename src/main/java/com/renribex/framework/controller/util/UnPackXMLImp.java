package com.renribex.framework.controller.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unpacks the page XML that the console sends (the form CompositeDataToXMLAdapter writes):
 * &lt;dcfs&gt;&lt;page&gt;&lt;piece&gt;&lt;data&gt; holds, as text, a &lt;CompositeData name="ROOT"&gt;
 * of Field (name, value), Array (name, rows) and CompositeData (name) elements. The result holds
 * that root struct under its name, so callers read cd.getStruct("ROOT"). Field values are strings.
 * A message that cannot be read gives an empty CompositeData.
 */
public class UnPackXMLImp {

	public CompositeData streamToComps(InputStream in) {
		CompositeData result = new CompositeData();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are switched off on this factory, and both parses below use it.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			Element data = root;
			// Only the first data element counts. Its text is itself an XML document, so it is
			// parsed a second time. Without a data element, the document's root element is read as
			// the CompositeData.
			NodeList datas = root.getElementsByTagName("data");
			if (datas.getLength() > 0) {
				String text = datas.item(0).getTextContent().trim();
				data = factory.newDocumentBuilder()
						.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			}
			// The struct is stored under the element's name attribute, which is ROOT in the
			// console's form.
			result.addStruct(data.getAttribute("name"), toStruct(data));
		} catch (Exception e) {
			// Any parse error is printed and leaves result empty, so the caller never gets an
			// exception.
			e.printStackTrace();
		}
		return result;
	}

	private CompositeData toStruct(Element e) {
		CompositeData cd = new CompositeData();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, whitespace and comment nodes between elements are skipped. Elements with other
			// names are ignored.
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			String name = child.getAttribute("name");
			if ("Field".equals(child.getNodeName()))
				cd.addField(name, toField(child));
			else if ("Array".equals(child.getNodeName()))
				cd.addArray(name, toArray(child));
			else if ("CompositeData".equals(child.getNodeName()))
				cd.addStruct(name, toStruct(child));
		}
		return cd;
	}

	private Array toArray(Element e) {
		Array array = new Array();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			if ("Field".equals(child.getNodeName()))
				array.addField(toField(child));
			else if ("Array".equals(child.getNodeName()))
				array.addArray(toArray(child));
			else if ("CompositeData".equals(child.getNodeName()))
				array.addStruct(toStruct(child));
		}
		return array;
	}

	private Field toField(Element e) {
		String value = e.getAttribute("value");
		// Every value is typed as a string whose length is its character count. A missing value
		// attribute gives a string field of length 0.
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		field.setValue(value);
		return field;
	}
}
