/*
 * Converts between DOM elements and metadata nodes in both directions, as a shared base for the
 * metadata parsers. On the way in, attributes become node limits; on the way out, limits become
 * attributes, and setElementNode rebuilds a node's child tree under a DOM element. Subclasses
 * supply the tree walk, the stream parse and the whole-document conversion.
 */
package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.monitor.impls.metadata.model.MetadataLimits;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataLimits;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public abstract class Parse{
	
	/**
	 * Builds a fresh limits object holding every attribute name and value in NamedNodeMap order
	 * and passes it to node.setLimits.
	 */
	public void setMetadataAttribute(Element ele, IMetadataNode node){
		IMetadataLimits limits = new MetadataLimits();
		NamedNodeMap  nodeMap=ele.getAttributes();
		for(int j=0;j<nodeMap.getLength();j++){
			limits.addLimit(nodeMap.item(j).getNodeName(), nodeMap.item(j).getNodeValue());
		}
		node.setLimits(limits);
	}
	public abstract void setMetadataNode(Element ele, IMetadataNode currNode, String path);

	public abstract IMetadataElement parse(InputStream in, String elementName);
	
	/**
	 * Expects rootNode to have limits, because callers check hasLimits first; each key from
	 * getLimitsKey is cast to String and written with its value as an attribute.
	 */
	public void setElementAttribute(Element element,IMetadataNode rootNode){
		List list = rootNode.getLimits().getLimitsKey();
		Iterator iter = list.iterator();
		while(iter.hasNext()){
			String key = (String) iter.next();
			String value =rootNode.getLimits().getLimiteValue(key);
			element.setAttribute(key,value);
		}
	}
	
	public void setElementNode(Document doc, Element element,
			IMetadataNode rootNode) {
		// Children are built in list order: each gets its limits as attributes and its trimmed
		// value as text, its own subtree is filled by recursion, and only then is it appended to
		// element.
		if(rootNode.hasChildNodes()){
			List list = rootNode.getChildNodeList();
			for(int i=0;i<list.size();i++){
				IMetadataNode childNode = (IMetadataNode) list.get(i);
				Element elementC = doc.createElement(childNode.getNodeName());
		    	if(childNode.hasLimits()){
		    		setElementAttribute(elementC,childNode);
		    	}
		    	if(childNode.hasValue()){
		    		elementC.setTextContent(childNode.getMetadataValue().trim());
		    	}
		    	setElementNode(doc,elementC,childNode);
		    	element.appendChild(elementC);
			}
		}else{
			Element elementC = doc.createElement(rootNode.getNodeName());
	    	if(rootNode.hasLimits()){
	    		setElementAttribute(elementC,rootNode);
	    	}
	    	if(rootNode.hasValue()){
	    		elementC.setTextContent(rootNode.getMetadataValue().trim());
	    	}
        } 
	            
	}
	
	public abstract String IMetadataConversion(IMetadataElement element);
	
}
