package com.dc.esb.monitor.impls.metadata.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The schema's Person element refers to PersonType by name, so the conversion has to follow the
 * type to get Person's attribute and children.
 */
public class XSDToXMLTest {

	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='Person' type='PersonType'/>"
			+ "<xs:complexType name='PersonType'><xs:attribute name='id'/>"
			+ "<xs:sequence><xs:element name='Name'/><xs:element name='Age'/></xs:sequence></xs:complexType>"
			+ "</xs:schema>";

	@Test
	public void xsdMetadataBecomesXmlMetadataThroughNamedTypes() throws Exception {
		IMetadataElement xsd = new XSDMetadataParse().parse(new ByteArrayInputStream(XSD.getBytes("UTF-8")), "p.xsd");
		assertEquals("/xs:complexType[name=PersonType]/xs:sequence/",
				xsd.getPath("xs:complexType[name=PersonType]/xs:sequence").getCurrentNodePath());
		// A type that is not in the schema gives null.
		assertNull(xsd.getPath("xs:complexType[name=Other]/"));

		MetadataElement xml = new XSDToXML().XSDMetadataToXMLMetadata(xsd);
		IMetadataNode root = xml.getRootMetadataNode();
		// The root takes the element's name, Person, not the type's.
		assertEquals("Person", root.getNodeName());
		// The attribute id becomes a limit with an empty value.
		assertEquals("", root.getLimits().getLimiteValue("id"));
		assertEquals(2, root.getChildLength());
		// Children keep sequence order from 0, so Name is 0 and Age is 1. A child's path starts
		// below the root.
		assertEquals("Age", root.getChild(1).getNodeName());
		assertEquals("/Age/", root.getChild(1).getCurrentNodePath());
	}
}
