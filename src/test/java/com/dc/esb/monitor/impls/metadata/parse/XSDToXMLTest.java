package com.dc.esb.monitor.impls.metadata.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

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
		assertNull(xsd.getPath("xs:complexType[name=Other]/"));

		MetadataElement xml = new XSDToXML().XSDMetadataToXMLMetadata(xsd);
		IMetadataNode root = xml.getRootMetadataNode();
		assertEquals("Person", root.getNodeName());
		assertEquals("", root.getLimits().getLimiteValue("id"));
		assertEquals(2, root.getChildLength());
		assertEquals("Age", root.getChild(1).getNodeName());
		assertEquals("/Age/", root.getChild(1).getCurrentNodePath());
	}

	/** Comments between elements are skipped; imports in two schema blocks keep their own files. */
	@Test
	public void commentsAreSkippedAndImportsOfTwoSchemasKeepTheirFiles() throws Exception {
		IMetadataElement xml = new XMLMetadataParse().parse(
				new ByteArrayInputStream("<a><!-- c --><b x='1'/></a>".getBytes("UTF-8")), "a.xml");
		assertEquals("b", xml.getRootMetadataNode().getChild(0).getNodeName());
		IMetadataElement xsd = new XSDMetadataParse().parse(new ByteArrayInputStream(
				XSD.replace("<xs:sequence>", "<!-- c --><xs:sequence>").getBytes("UTF-8")), "p.xsd");
		assertEquals(2, xsd.getPath("xs:complexType[name=PersonType]/xs:sequence").getChildLength());

		String wsdl = "<wsdl:definitions xmlns:wsdl='w' xmlns:xs='http://www.w3.org/2001/XMLSchema'><!-- c -->"
				+ "<wsdl:types><!-- c --><xs:schema><xs:import schemaLocation='a.xsd'/></xs:schema>"
				+ "<xs:schema><xs:import schemaLocation='b.xsd'/></xs:schema></wsdl:types></wsdl:definitions>";
		Map<String, byte[]> main = new HashMap<String, byte[]>();
		main.put("S.wsdl", wsdl.getBytes("UTF-8"));
		Map<String, byte[]> imports = new HashMap<String, byte[]>();
		imports.put("a.xsd", XSD.getBytes("UTF-8"));
		imports.put("b.xsd", XSD.replace("Person", "Order").getBytes("UTF-8"));
		RelationFileBean bean = new RelationFileBean();
		bean.setMainFile(main);
		bean.setRelationFile(imports);
		List<IMetadataElement> parsed = new WSDLMetadataParse().parse(bean, "S.wsdl");
		assertEquals(3, parsed.size());
		assertEquals("S_0.xsd", parsed.get(1).getElementName());
		assertEquals("S_1.xsd", parsed.get(2).getElementName());
		assertTrue(parsed.get(2).getPath("xs:complexType[name=OrderType]/") != null);
	}
}
