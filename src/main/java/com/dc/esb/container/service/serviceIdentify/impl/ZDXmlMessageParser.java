/*
 * Turns a raw message into a map of values by reading it with ZDXmlParser. A String is first
 * encoded to bytes with the given charset, and a byte array is used as it is. An encoding or parse
 * failure is printed and leaves the result null.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.util.parser.ZDXmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ZDXmlMessageParser extends AbstractMessageParser {
	private ZDXmlParser parser = new ZDXmlParser();
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String,Object> parseMessage(Object obj, String encode) {
		Map<String,Object> contextValues = null;
		byte[] bytes = null;
		if (obj instanceof String) {
			try {
				bytes = String.valueOf(obj).getBytes(encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else if(obj instanceof byte[]){
			bytes = (byte[]) obj;
		}
		InputStream in = new ByteArrayInputStream(bytes);
		try {
			 contextValues = parser.readZDXML(in, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contextValues;
	}

}
