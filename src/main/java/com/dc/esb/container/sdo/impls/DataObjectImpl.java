/*
 * dom4j element that implements DataObject, offering xpath reads and writes, child creation and
 * child listing. Each instance carries a default namespace URI; when it is non-empty, modifyXpath
 * prefixes unprefixed steps with "ESB", the prefix the loader binds to that URI on the root. The
 * (Element, Document) constructor replaces a parsed root: it takes over the name, parent, content
 * and attributes and becomes the document root.
 */
package com.dc.esb.container.sdo.impls;

import com.dc.esb.container.sdo.interfaces.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

public class DataObjectImpl extends DefaultElement implements DataObject{
	public static final String _prefix="ESB";
	/**
	 * Empty means xpaths are used unchanged.
	 */
	private String _uri="";
	
	public String getDefaultURI(){
		return _uri;
	}
	public void setDefaultURI(String uri){
		_uri=uri;
	}
	
	public DataObjectImpl(String name){
		super(name);
	}
	
	public DataObjectImpl(QName qname){
		super(qname);
	}
	
	public DataObjectImpl(Element currentElem,Document doc){
		super(currentElem.getQName());
		this.setDocument(doc);
		this.setParent(currentElem.getParent());
		// The content is moved rather than copied, so the replaced element is left empty.
		this.recoverContent(currentElem.content());
		this.setAttributes(currentElem.attributes());
		doc.setRootElement(this);
	}

	
	/**
	 * Takes the given nodes (the content of the element this one replaces) over as its own.
	 */
	protected void recoverContent(List content){
		// Iterates over a copy because detach removes each node from the list being read.
		for(Object node:new ArrayList<Object>(content)){
			((Node)node).detach();
			this.add((Node)node);
		}
	}

	public DataObject createDataObject(String name){
		// The child uses this element's namespace and URI, so it is matched by the same rewritten
		// xpaths.
		QName qname=new QName(name,this.getNamespace());
		DataObjectImpl elem=new DataObjectImpl(qname);
		elem.setDefaultURI(_uri);
		this.add(elem);
		return elem;
	}

	/**
	 * Returns the first match or null; the xpath must select an element, since other node types
	 * fail the cast.
	 */
	public DataObject getDataObject(String xpath){
		xpath=this.modifyXpath(xpath);
		Node node=this.selectSingleNode(xpath);		
		return (DataObjectImpl)node;
	}
	
	
	
	public List<DataObject> getSDOList(String xpath){
		xpath=this.modifyXpath(xpath);
		// The raw node list is returned unchecked; its entries are whatever nodes the xpath
		// selects.
		List nodes=this.selectNodes(xpath);
		return nodes;
	}
	
	public List<Object> getList(String xpath){
		xpath=this.modifyXpath(xpath);
		List<Node> nodes=this.selectNodes(xpath);
		if(nodes!=null){
			List<Object> result=new ArrayList<Object>();
			for(int i=0;i<nodes.size();i++){
				// Collects each matched node's own text, one string per node.
				result.add(nodes.get(i).getText());
			}
			return result;
		}
		return null;
	}
	
	public DataObject getRoot(){
		return (DataObjectImpl)this.getDocument().getRootElement();
	}
	
	public void setRoot(DataObject sdo){
		this.getDocument().setRootElement((DataObjectImpl)sdo);
	}
	
	public String getString(String xpath){
		xpath=this.modifyXpath(xpath);
		Node node=this.selectSingleNode(xpath);
		// A matching node must exist; the string value includes the text of its descendants.
		return node.getStringValue();
	}
	
	public void setDataObject(String xpath,DataObject sdo){
		xpath=this.modifyXpath(xpath);
		Node node=this.selectSingleNode(xpath);
		// When nothing matches, or the match is not an element, nothing is added.
		if(node instanceof Element){
			((Element)node).add((DataObjectImpl)sdo);
		}
	}
	
	public void setString(String xpath,String value){
		xpath=this.modifyXpath(xpath);
		Node node=this.selectSingleNode(xpath);
		// A matching node must exist.
		node.setText(value);
	}
	
	
	public void setTextValue(String value){
		this.setText(value);
	}
	
	public void setAttrValue(String attrname,String attrvalue){
		this.setAttributeValue(attrname, attrvalue);
	}
	
	
	public String getTextValue(){
		return this.getText();
	}
	
	public String getAttrValue(String attrname){
		return this.attributeValue(attrname);
	}
	
	
	public DataObject createDataObject(String name,String prefix,String url){
		return null;
	}
	
	public Object getObject(String xpath){
		xpath=this.modifyXpath(xpath);
		Node node=this.selectSingleNode(xpath);
		if(node==null){
			return null;
		}
		// Elements come back as DataObjects, and attributes or text nodes come back as their text.
		if(node instanceof Element){
			return (DataObjectImpl)node;
		}else{
			return node.getText();
		}
	}
	
	
	public String modifyXpath(String xpath){
		if("".equals(_uri)){
			return xpath;
		}
		
		//不是属性且没有命名空间前缀的路径步骤前加上 _prefix
		String regex1="/(?!\\@|/|(\\w+):)";
        Pattern p1 = Pattern.compile(regex1);
        Matcher m1 = p1.matcher(xpath);
        while (m1.find()) {
            xpath = m1.replaceAll("/"+_prefix+":");
        }
        
        // Matches only at the start of the path, so a relative first step gets the prefix once;
        // paths starting with "@", "/", "." or "name:" are not changed.
        String regex2="^(?!\\@|/|\\.|\\w+:)";
        Pattern p2 = Pattern.compile(regex2);
        Matcher m2 = p2.matcher(xpath);
        
        while (m2.find()) {
            xpath = _prefix+":"+xpath;
        }
	
		return xpath;
	}
	
	/**
	 * Every step here is prefixed or an attribute, so the path prints unchanged.
	 */
	public static void main(String[] args) throws Exception{
		DataObjectImpl sdo=(DataObjectImpl)DataObjectHelperImpl.newDataObject("aa");
		sdo.setDefaultURI("adfa");
		System.out.println(sdo.modifyXpath("/farm:CtaisSession/farm:Service/@id"));
	}
	@Override
	public List<DataObject> getClildrenList() {
		List contentList= this.contentList();
		List<DataObject> children=null;
		if(contentList!=null&&contentList.size()>0){
			children=new ArrayList<DataObject>();
			for(Object obj:contentList){
				if(obj instanceof Element){
					children.add((DataObjectImpl)obj);
				}
			}
			children=children.size()==0?null:children;
		}
		return children;
	}

}
