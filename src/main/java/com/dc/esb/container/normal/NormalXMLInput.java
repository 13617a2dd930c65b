/*
 * Parses an XML request whose root element holds an optional header and an sdoroot body, and can
 * also rebuild such a request from separate parts. The parsing constructor reads the bytes with a
 * SAX reader that skips external entities and DTDs. When asked, it also validates against the
 * schema that ValidatingFactory finds. It then hands the header and body nodes to
 * NormalXMLInputHeader and NormalXMLInputBody, along with the encoding the document declares.
 * getWholeContent works the other way: it reads the parts' parsed documents, which exist only when
 * the parts were built from bytes, and joins them under a new root.
 */
package com.dc.esb.container.normal;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * xml格式报文，包含头、体
 * 
 */
public class NormalXMLInput implements Input {
	/**
	 * Null when the parsed request had no /root/header element.
	 */
	private NormalXMLInputHeader header;
	private NormalXMLInputBody body;
	/**
	 * Charset used both to encode the parts and to encode the rebuilt output; after parsing it is
	 * replaced by the encoding the document declares.
	 */
	private String encoding = "utf-8";
	/**
	 * The original request bytes; it stays empty for instances built from parts, which makes
	 * toString rebuild the content.
	 */
	private byte[] msg = new byte[0];

	public NormalXMLInput(byte[] message) throws DocumentException, UnsupportedEncodingException, SAXException {
		this(message, false, "");
	}

	/**
	 * When isvalidating is true, serviceID picks the schema: a file named serviceID plus ".xsd",
	 * searched for under the install root's metadata directory.
	 */
	public NormalXMLInput(byte[] message, boolean isvalidating, String serviceID) throws DocumentException,
			UnsupportedEncodingException, SAXException {
		SAXReader saxReader = null;
		Document doc = null;
		saxReader = new SAXReader();
		// 禁止加载外部实体
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		if (isvalidating) {
			saxReader.setValidation(true);
			saxReader.setFeature("http://xml.org/sax/features/validation", true);
			saxReader.setFeature("http://apache.org/xml/features/validation/schema", true);
			saxReader.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			saxReader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
					ValidatingFactory.findSchemaFile(serviceID).getAbsolutePath());
		}
		doc = saxReader.read(new ByteArrayInputStream(message));
		encoding = doc.getXMLEncoding();
		Node header = doc.selectSingleNode("/root/header");
		if (header != null) {// 请求方不一定传送头啊		
			this.header = new NormalXMLInputHeader(header, encoding);
		}
		Node body = doc.selectSingleNode("/root/sdoroot");
		this.body = new NormalXMLInputBody(body, encoding);
		msg = message;
	}

	/**
	 * Leaves msg empty and encoding at utf-8. The body must be non-null before
	 * getWholeContent is called.
	 */
	public NormalXMLInput(NormalXMLInputHeader header, NormalXMLInputBody body) {
		this.header = header;
		this.body = body;
	}

	/**
	 * 获取请求报文
	 * 
	 */
	@Override
	public byte[] getWholeContent() {
		// Parts built from a DOM node carry no document, so they add nothing here; only parts made
		// with the byte[] constructors do.
		Document headerDoc = header == null ? null : header.getDoc();
		Document bodyDoc = body.getDoc();
		String _header = "";
		String _body = "";
		Node selectSingleNode;
		if (headerDoc != null) {
			selectSingleNode = headerDoc.selectSingleNode("/root/header");
			if (selectSingleNode != null) {
				// The header document carries a root wrapper from XMLInputPartial.getWholeContent,
				// hence the /root/header path; newlines are stripped from the header but not from
				// the body.
				_header = selectSingleNode.asXML().replaceAll("\n", "");
			}
		}
		if (bodyDoc != null) {
			// A body document's root is the body element itself, as
			// NormalXMLInputBody.getWholeContent writes it.
			selectSingleNode = bodyDoc.selectSingleNode("/sdoroot");
			if (selectSingleNode != null) {
				_body = selectSingleNode.asXML();
			}
		}
		StringBuffer buffer = new StringBuffer();
		// Output is the declaration, the root start tag, the header, the body, then the root end
		// tag; a missing part is simply left out, so a header alone gives the declaration followed
		// by <root><header>…</header></root>.
		buffer.append(XMLInputPartial.xmlversionDeclare).append("<root>").append(_header).append(_body).append("</root>");
		try {
			// An unknown charset name yields an empty array instead of an exception.
			return buffer.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	public NormalXMLInputBody getBody() {
		return this.body;
	}

	public NormalXMLInputHeader getHeader() {
		return this.header;
	}

	@Override
	public String toString() {
		// Prefers the original bytes, so a parsed request prints exactly as it was received.
		if (msg.length > 0) {
			try {
				return new String(msg, encoding);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return "";
			}
		} else {
			try {
				return new String(getWholeContent(), encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
		}
	}
}
