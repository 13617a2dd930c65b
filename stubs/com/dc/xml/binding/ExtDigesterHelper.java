/*
 * Stand-in for the maker's XML binding helper (com.dc.xml.binding, served by no registry): loads a
 * data file with its rules file. Here both files are read and parsed, and the data document is
 * returned; a missing or malformed file throws.
 */
package com.dc.xml.binding;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ExtDigesterHelper {

	public static Object load(URL rules, ClassLoader classLoader, URL data)
			throws IOException, SAXException, ParserConfigurationException {
		parse(rules);
		return parse(data);
	}

	private static Document parse(URL url) throws IOException, SAXException, ParserConfigurationException {
		InputStream in = url.openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}
}
