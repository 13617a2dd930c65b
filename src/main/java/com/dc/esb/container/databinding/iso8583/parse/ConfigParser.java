package com.dc.esb.container.databinding.iso8583.parse;

import com.dc.esb.container.databinding.iso8583.util.ISO8583Type;
import com.dc.esb.container.databinding.iso8583.util.MessageFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the ISO 8583 rules (j8583-config/config/field with index, type and length attributes)
 * into a MessageFactory.
 */
public class ConfigParser {

	public static MessageFactory createFromUrl(URL url) throws IOException {
		MessageFactory factory = new MessageFactory();
		InputStream in = url.openStream();
		try {
			NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("field");
			for (int i = 0; i < fields.getLength(); i++) {
				Element field = (Element) fields.item(i);
				if (!"config".equals(field.getParentNode().getNodeName()))
					continue;
				String length = field.getAttribute("length");
				factory.setParseInfo(Integer.parseInt(field.getAttribute("index").trim()),
						new FieldParseInfo(ISO8583Type.valueOf(field.getAttribute("type").trim()),
								length.trim().length() == 0 ? 0 : Integer.parseInt(length.trim())));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid ISO8583 rules " + url + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
		return factory;
	}
}
