/*
 * Package-private holder of a duplicate flag (true by default), an attribute-difference flag
 * (false by default) and two DOM nodes, element and self, which callers set and read. Its main
 * method parses a fixed XML file and passes the document to XMLMergeUtil.writeTo with a fixed
 * output file.
 */
package com.dc.esb.container.util.file;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class DuplicateChildElementObject{
	private boolean needDuplicate = true;
	private Node element = null;
	private boolean attrDifferent = false;
	private Node self = null;
	
	public DuplicateChildElementObject() {
	}

	public boolean isNeedDuplicate() {
		return needDuplicate;
	}

	public void setNeedDuplicate(boolean needDuplicate) {
		this.needDuplicate = needDuplicate;
	}

	public Node getElement() {
		return element;
	}

	public void setElement(Node element) {
		this.element = element;
	}
	
	public void setAttrDifferent(boolean attrDifferent) {
		this.attrDifferent = attrDifferent;
	}
	
	public boolean isAttrDifferent() {
		return this.attrDifferent;
	}
	
	public void setSelf(Node self) {
		this.self = self;
	}
	
	public Node getSelf() {
		return this.self;
	}

	public static void main(String[] args) throws Exception {
		Document parse=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("F:\\ESB\\server\\configs\\in_conf\\metadata\\metadata.xml"));
		
		XMLMergeUtil.writeTo(parse, new File("e:\\merged.xml"));
	}
	

}
