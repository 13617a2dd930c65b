/*
 * Base class for one part of an XML request, held in one of two forms. The node constructor keeps
 * the part's XML text as encoded bytes and renders it on demand under a declaration and a root
 * wrapper. The byte[] constructor instead parses the bytes into a document for getDoc and
 * toString. Subclasses reuse the partial, encoding and wholeContent fields.
 */
package com.dc.esb.container.normal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * xml格式输入报文部分
 * 
 */
public class XMLInputPartial implements Input {
	/**
	 * Public and not final; getWholeContent swaps its encoding attribute, so the swap happens only
	 * while this text still contains encoding="utf-8".
	 */
	public static String xmlversionDeclare = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	public static String ROOT = "<root>";
	public static String ROOT_END = "</root>";
	protected byte[] wholeContent = new byte[0];
	/**
	 * Encoded text of the part; empty for instances built from bytes.
	 */
	protected byte[] partial = new byte[0];
	protected String encoding="utf-8";
	/**
	 * Set only by the byte[] constructor; null for node-built instances and for null or empty
	 * content.
	 */
	private Document doc = null;

	public XMLInputPartial(Node element, String encoding) throws UnsupportedEncodingException {
		// Newlines are removed before encoding, so the stored text sits on one line while any
		// other whitespace is kept.
		this.partial=element.asXML().replaceAll("\n", "").getBytes(encoding);
		this.encoding=encoding;
	}
	/**
	 * @param content
	 *          正文内容(已经剥去了<root>和</root>标签)
	 */
	public XMLInputPartial(byte[] content) throws DocumentException {
		if (content != null && content.length > 0) {
			SAXReader reader = new SAXReader();
			// 禁止加载外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				throw new DocumentException(e.getMessage(), e);
			}
			// wholeContent and partial stay empty on this path, so getWholeContent on a part built
			// from bytes returns an empty array.
			doc = reader.read(new ByteArrayInputStream(content));
		}
	}
	
	/**
	 * 返回完整的xml消息体(包括<root>和</root>标签)
	 */
	@Override
	public byte[] getWholeContent(){
		// Built at most once and then cached; if a write fails, the field stays empty and the next
		// call tries again.
		if(wholeContent.length==0&&partial.length>0){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				out.write(xmlversionDeclare.replace("encoding=\"utf-8\"", "encoding=\"" + encoding + "\"").getBytes(encoding));
				out.write(ROOT.getBytes(encoding));
				out.write(partial);
				out.write(ROOT_END.getBytes(encoding));
				this.wholeContent = out.toByteArray();
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wholeContent;
	}

	/**
	 * 获取文档
	 * 
	 * @return
	 */
	public Document getDoc() {
		return this.doc;
	}

	@Override
	public String toString() {
		// A parsed document prints as dom4j renders it; otherwise the rendered bytes are decoded
		// with the part's encoding.
		if (doc != null) {
			return doc.asXML();
		} else {
			try {
				return new String(getWholeContent(),encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
		}
	}
}
