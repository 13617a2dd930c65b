package com.dc.esb.util.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;

/**
 * The service identification's XML readers: ZDXmlMessageParser's (no translation, attributes kept)
 * and XmlMessageParser's (translation: escaped XML in a text is read as elements).
 */
public class XmlParserTest {

	private static ByteArrayInputStream in(String xml) throws Exception {
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}

	@Test
	public void withoutTranslationAnAmpersandStaysInTheText() throws Exception {
		Map<String, Object> values = new ZDXmlParser().readZDXML(in("<ADI><Object Action=\"R&D\">a</Object></ADI>"), false);
		assertEquals("R&D", values.get("/ADI/Object/attribute.Action"));
	}

	@Test
	public void withTranslationATextKeepsItsSpacesAndOtherEscapes() throws Exception {
		Map<String, Object> values = new XmlParser().parser(in("<r><d>&lt;a&gt;1 2&lt;/a&gt;</d><n>AB CD&amp;E</n></r>"), false, true);
		assertEquals("1 2", values.get("/r/d/a"));
		assertEquals("AB CD&amp;E", values.get("/r/n"));
	}
}
