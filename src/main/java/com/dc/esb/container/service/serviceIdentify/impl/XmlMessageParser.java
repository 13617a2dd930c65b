/*
 * Supplies the field map for rule matching by parsing the raw message with XmlParser; the CD
 * variant reuses parseXML with its flag on.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.util.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class XmlMessageParser extends AbstractMessageParser {

	/**
	 * String input is encoded with the given encoding and byte arrays are used as they are. isCD
	 * is passed through to XmlParser unchanged.
	 */
	protected Map<String, Object> parseXML(Object obj, String encode, boolean isCD) {
		Map<String, Object> contextValues = null;
		
		byte[] bytes = null;
		
		if (obj instanceof String) {
			try {
				bytes = String.valueOf(obj).getBytes(encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (obj instanceof byte[]) {
			bytes = (byte[]) obj;
		}
		InputStream in = new ByteArrayInputStream(bytes);
		try {
			contextValues = new XmlParser().parser(in, isCD, true);
		} catch (Exception e) {
			// A parse exception leaves the map null, which makes the inherited parser throw.
			e.printStackTrace();
		}
		return contextValues;
	}

	@Override
	protected Map<String, Object> parseMessage(Object obj, String encode) {
		return parseXML(obj, encode, false);
	}

}
