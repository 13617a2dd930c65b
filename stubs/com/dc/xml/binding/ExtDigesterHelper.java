/*
 * Stand-in for the maker's XML binding helper (com.dc.xml.binding, served by no registry): loads a
 * data file with its rules file. The rules are Apache Commons Digester's XML rules, handed to the
 * Digester (its xmlrules loader), which builds the objects of the data file with the given class
 * loader and returns the root object; a missing or malformed file throws.
 */
package com.dc.xml.binding;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.xml.sax.SAXException;

public class ExtDigesterHelper {

	public static Object load(URL rules, ClassLoader classLoader, URL data) throws IOException, SAXException {
		Digester digester = DigesterLoader.createDigester(rules);
		digester.setClassLoader(classLoader);
		InputStream in = data.openStream();
		try {
			return digester.parse(in);
		} finally {
			in.close();
		}
	}
}
