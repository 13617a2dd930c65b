/*
 * Holds the body part of an XML request, either as the flattened XML of a DOM node or as a
 * document parsed from bytes. Unlike the base class, it renders the body without a root wrapper.
 */
package com.dc.esb.container.normal;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;
import org.dom4j.Node;

/**
 * xml格式输入报文体
 * 
 */
public class NormalXMLInputBody extends XMLInputPartial {

	/**
	 * @param content
	 *          正文内容(已经剥去了<root>和</root>标签)
	 * @throws DocumentException
	 */
	public NormalXMLInputBody(byte[] content) throws DocumentException {
		super(content);
	}
	
	public NormalXMLInputBody(Node element, String encoding) throws DocumentException, UnsupportedEncodingException {
		super(element, encoding);
	}

	@Override
	public byte[] getWholeContent() {
		// Built once and then cached; a body made from bytes has no partial text and so returns an
		// empty array. With encoding GBK and partial <sdoroot>…</sdoroot>, the result is the
		// declaration with encoding="GBK" followed directly by that element.
		if (wholeContent.length == 0 && partial.length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// The declaration names the encoding field, the charset of the partial bytes too.
				out.write(xmlversionDeclare.replace("encoding=\"utf-8\"", "encoding=\"" + encoding + "\"").getBytes(encoding));
				out.write(partial);
				this.wholeContent = out.toByteArray();
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wholeContent;
	}
}
