package com.dc.esb.util.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;

/**
 * The service identification's XML readers: ZDXmlMessageParser's (no translation, attributes kept).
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
}
