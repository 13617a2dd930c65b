/*
 * Holds the header part of an XML request and inherits the rendering that wraps it in a root
 * element, which is why NormalXMLInput looks for /root/header in a parsed header document.
 */
package com.dc.esb.container.normal;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;
import org.dom4j.Node;

/**
 * xml格式输入报文头
 * 
 */
public class NormalXMLInputHeader extends XMLInputPartial {

	/**
	 * @param content
	 *          报文头内容
	 * @throws DocumentException
	 */
	public NormalXMLInputHeader(byte[] content) throws DocumentException {
		super(content);
	}
	
	/**
	 * @param element
	 *          节点内容
	 * @throws UnsupportedEncodingException 
	 */
	public NormalXMLInputHeader(Node element, String encoding) throws UnsupportedEncodingException {
		super(element, encoding);
	}
}
