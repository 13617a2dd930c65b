package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.monitor.impls.metadata.model.FixMedataNode;
import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.impls.metadata.utils.MetadataUtils;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FixMetadataParse extends Parse implements IMetadataParse {
	
	
	/**
	 * Returns the XML string built by IMetadataConversion.
	 */
	public Object conversion(IMetadataElement element) {
		return IMetadataConversion(element);
	}
	
	public IMetadataNode createRootMetadataNode(String nodeName){
		IMetadataNode rootNode = new FixMedataNode();
		rootNode.setNodeName(nodeName);
		return rootNode;
	}
	
	public IMetadataElement parse(InputStream in,String elementName){
		IMetadataElement element = new MetadataElement();
		element.setElementName(elementName);
		Document doc = MetadataUtils.getDocument(in);
		Element root = doc.getDocumentElement();
		String nodeName = root.getNodeName();
		IMetadataNode rootNode = createRootMetadataNode(nodeName);
		element.setRootMeatadataNode(rootNode);
		if(root.hasAttributes()){
			setMetadataAttribute(root,rootNode);
		}
		String path ="";
		setMetadataNode(root,rootNode,path);
		return element;
		
	}

	public String IMetadataConversion(IMetadataElement ele) {
		Document doc = MetadataUtils.createDoucument();
		IMetadataNode rootNode = ele.getRootMetadataNode();
		Element element=null;
		
		// When the root carries an xmlns limit, its trimmed value becomes the root element's
		// namespace; child elements are still created without a namespace.
		if(rootNode.hasLimits()&&rootNode.getLimits().getLimiteValue("xmlns")!=null){
			
			String xmlns = rootNode.getLimits().getLimiteValue("xmlns").trim();
			element = doc.createElementNS(xmlns,rootNode.getNodeName());
		}else{
			element = doc.createElement(rootNode.getNodeName());
		}
		// All limits, xmlns included, are also written as plain attributes.
		if(rootNode.hasLimits()){
			setElementAttribute(element,rootNode);
		}
		setElementNode(doc,element,rootNode);
		// The finished root becomes the document element before serialization.
		doc.appendChild(element);
		return MetadataUtils.documentToString(doc);
	}

	public void setMetadataNode(Element ele,IMetadataNode currNode,String path){
		if(ele.hasChildNodes()){
			NodeList elementNodes = ele.getChildNodes();
			String parentPath = path;
			for(int i=0;i<elementNodes.getLength();i++){
				Node node = elementNodes.item(i);
				if (node.getNodeType()==Node.ELEMENT_NODE){
				StringBuffer buf = new StringBuffer();	
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				// Each sibling's path is rebuilt from parentPath, so siblings do not pick up one
				// another's names.
				path = parentPath+nodeName;
				path=path+buf+"/";
				IMetadataNode childNode =new FixMedataNode();
				childNode.setNodeName(nodeName);
				
				if(element.hasAttributes()){
					setMetadataAttribute(element,childNode);
				}
				// The child is linked both ways before recursion, so nodes are added depth-first
				// in document order.
				currNode.addMetadataNode(childNode);
				childNode.setParentNode(currNode);
				setMetadataNode(element,childNode,path);
				} else if(node.getNodeType()==node.TEXT_NODE){
					// Whitespace-only text, such as indentation between elements, is skipped; any
					// other text child is trimmed and passed to setMetadataValue in document
					// order.
					if(node.getTextContent()!=null&&!node.getTextContent().trim().equals("")){
						currNode.setMetadataValue(node.getTextContent().trim());
					}
				}
			}
		}else{
			// An element with no child nodes at all gets its attributes copied onto currNode here.
			if(ele.hasAttributes()){
				setMetadataAttribute(ele,currNode);
			}
		}
		
		
	}
}
