/*
 * Supplies the field map for rule matching by parsing the raw message as JSON. Byte input is used
 * as is, and String input is first encoded with the switch's encoding.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.util.parser.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonMessageParser extends AbstractMessageParser {

	@Override
	protected Map<String, Object> parseMessage(Object data, String encode) {
		byte[] content = null;

		if (data instanceof byte[]) {
			content = (byte[]) data;
		} else if (data instanceof String) {
			try {
				content = ((String) data).getBytes(encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		JsonParser parser = new JsonParser(content);
		Map<String, Object> result = null;
		try {
			result = parser.parse();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

}
