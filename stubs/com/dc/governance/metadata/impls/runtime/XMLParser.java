/*
 * Stand-in for the metadata governance product's XML parser (com.dc.governance, served by no
 * registry): it reads an XML document into a map of xpath to text, through the project's own
 * com.dc.esb.util.parser.XmlParser.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.util.parser.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

public class XMLParser extends XMLReader {

	protected Map<String, Object> readXmlContent(InputStream in, boolean isCD, Stack stack) throws IOException {
		return new XmlParser().parser(in, isCD, false);
	}
}
