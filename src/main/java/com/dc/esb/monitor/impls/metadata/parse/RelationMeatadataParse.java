/*
 * Parses an XML Schema main file and its related files, all held in a RelationFileBean, into a
 * list of metadata elements, and can serialize each element back to XML. The public
 * parse(RelationFileBean, String) must run first, because it stores the bean that every file
 * lookup reads. While a file is parsed, getImportFile renames each xs:import target and records it
 * in importList, and getIncludeFile strips each xs:include element. Included files are merged
 * recursively under the main root, and each recorded import is then parsed as a separate element.
 * importList and bean are instance state that persists across calls.
 */
package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.model.FixMedataNode;
import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.impls.metadata.utils.MetadataUtils;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RelationMeatadataParse extends Parse implements IMetadataParse {

	private static MyLog log = MyLogHelper.getFactory().getLog(RelationMeatadataParse.class);
	
	/**
	 * These are matched against getNodeName, so only the literal xs prefix is recognized.
	 */
	private static final String IMPORT = "xs:import";
	private static final String INCLUDE = "xs:include";
	
	/**
	 * Holds renamed import file names in discovery order; parse(RelationFileBean, String) turns
	 * each one into its own element after the main file.
	 */
	private List<String> importList = new ArrayList<String>();
	private RelationFileBean bean;
	
	/**
	 * Returns null when fileName is not a key of the relation map.
	 */
	private byte[] getRelataionFile(String fileName,RelationFileBean bean){
		return bean.getRelationFile().get(fileName);
		
	}
	
	/**
	 * Returns the text after the last dot, e.g. "xsd" for "PersonService.xsd"; with no dot the
	 * whole name is returned.
	 */
	private String getFilePostfix(String fileName){
		return fileName.substring(fileName.lastIndexOf(".")+1);
	}
	
	public String IMetadataConversion(IMetadataElement ele) {
		Document doc = MetadataUtils.createDoucument();
		IMetadataNode rootNode = ele.getRootMetadataNode();
		Element element=null;		
		if(rootNode.hasLimits()&&rootNode.getLimits().getLimiteValue("xmlns")!=null){
			
			String xmlns = rootNode.getLimits().getLimiteValue("xmlns").trim();
			element = doc.createElementNS(xmlns,rootNode.getNodeName());
		}else{
			element = doc.createElement(rootNode.getNodeName());            
		}
		if(rootNode.hasLimits()){
			setElementAttribute(element,rootNode);
		}
		setElementNode(doc,element,rootNode);
		doc.appendChild(element);
		return MetadataUtils.documentToString(doc);
	}
	
	/**
	 * The main element is named after the main file name and typed by its extension. importList is
	 * filled while the main file and its includes are parsed, so the import loop must come after
	 * that parse.
	 */
	public List<IMetadataElement> parse(RelationFileBean bean,String elementName){
		if(log.isDebugEnabled()){
			log.debug("导入文件开始。");
		}
		List<IMetadataElement> eleList = new ArrayList<IMetadataElement>();
		this.bean = bean;
		//获得主文件
		Map<String,byte[]> main = bean.getMainFile();
		// Only the first key the main map yields is used, so the map is expected to hold a single
		// entry.
		String name = bean.getMainFile().keySet().iterator().next();
		InputStream in  = null;
		in = new ByteArrayInputStream(main.get(name));
		//处理主文件
		IMetadataElement ele = parse(in,name);
		ele.setDataType(getFilePostfix(name));
		eleList.add(ele);
		if(importList.size()>0){
			for(int i = 0;i<importList.size();i++){
				String fileName = importList.get(i);
				byte[] impFile = getRelataionFile(fileName,bean);
				// Imported files go through parse(byte[], String), which neither renames nested
				// imports nor merges includes, so importList does not grow while this loop runs.
				IMetadataElement importEle = parse(impFile,fileName);
				eleList.add(importEle);
			}
			
		}
		return eleList;		
	}
	
	/**
	 * Builds a standalone element whose root node is the file's full tree, without import or
	 * include handling.
	 */
	private IMetadataElement parse(byte[] file, String elementName) {
		IMetadataElement element = new MetadataElement();
		element.setElementName(elementName);
		InputStream in  = null;
		in = new ByteArrayInputStream(file);
		Document doc = MetadataUtils.getDocument(in);
		Element root = doc.getDocumentElement();
		//解析文件
		IMetadataNode node = parse(root);
		element.setRootMeatadataNode(node);
		return element;
		
	}

	private IMetadataNode parse(Element root){
		
		String nodeName = root.getNodeName();
		IMetadataNode rootNode = new FixMedataNode();
		rootNode.setNodeName(nodeName);
		if(root.hasAttributes()){
			setMetadataAttribute(root,rootNode);
		}
		String path ="";
		setMetadataNode(root,rootNode,path);
		return rootNode;
	}
	
	/**
	 * Merges an included file into rootNode. Its imports are renamed and recorded, its own
	 * includes are stripped and collected, and its top-level child nodes are added to rootNode.
	 * Nested includes then recurse into the same rootNode, so all included content ends up flat
	 * under the main root.
	 */
	private void parse(byte[] file,IMetadataNode rootNode){
		InputStream in  = null;
		in = new ByteArrayInputStream(file);
		
		Document doc = MetadataUtils.getDocument(in);
		Element root = doc.getDocumentElement();
		getImportFile(root);
		List<String> list = getIncludeFile(root);
		//解析文件
		IMetadataNode includeNode = parse(root);
		
		List<IMetadataNode> childList = includeNode.getChildNodeList();
		for(int m = 0;m<childList.size();m++){
			rootNode.addMetadataNode(childList.get(m));
		}
		System.out.println();
		// Includes are read before the DOM tree is parsed, so the removed include elements do not
		// appear in the merged children.
		if(list.size()>0){
			for(int i = 0;i<list.size();i++){
				String fileName = list.get(i);
				byte[] impFile = getRelataionFile(fileName,bean);
				//递归调用
				parse(impFile,rootNode);
			}
			
		}
		
	}
	
	/**
	 * This adds the file's whole root node as one child of rootNode. Its includes are collected
	 * only after that tree is built, so xs:include elements remain inside it, and the included
	 * files are merged into rootNode itself.
	 */
	private void improtParse(byte[] file,IMetadataNode rootNode){
		InputStream in  = null;
		in = new ByteArrayInputStream(file);
		
		Document doc = MetadataUtils.getDocument(in);
		Element root = doc.getDocumentElement();
		IMetadataNode includeNode = parse(root);
		
		rootNode.addMetadataNode(includeNode);
		List<String> list = getIncludeFile(root);
		if(list.size()>0){
			for(int i = 0;i<list.size();i++){
				String fileName = list.get(i);
				byte[] impFile = getRelataionFile(fileName,bean);
				//递归调用
				parse(impFile,rootNode);
			}
			
		}
		
	}
	
	/**
	 * Collects the schemaLocation values of direct xs:include children in document order and
	 * detaches those children from root.
	 */
	private List<String> getIncludeFile(Element root) {
		List<String> list = new ArrayList<String>();
		NodeList child = root.getChildNodes();
		for(int i = 0;i<child.getLength();i++){
			Node node = child.item(i);		
			// Only element children are cast to Element.
			if(node.getNodeType()==Node.ELEMENT_NODE){
				Element element = (Element)node;
				String nodeName = element.getNodeName();
				if(nodeName.equals(INCLUDE)){
					String fileName = element.getAttribute("schemaLocation");
					list.add(fileName);
					// Removing a child shifts the live NodeList, so the index steps back to
					// visit the sibling right after a removed include.
					root.removeChild(node);
					i--;
				}
			}
		}
		return list;
	}

	/**
	 * Copies the array so the renamed map entry gets its own byte array.
	 */
	private byte[] cloneByte(byte[] by){
		byte[] clone = new byte[by.length];
		System.arraycopy(by, 0, clone, 0, by.length);
		return clone;
	}

	/**
	 * Returns the text before the last dot, e.g. "PersonService" for "PersonService.xsd"; a name
	 * with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getFileName(String fileName){
		return fileName.substring(0,fileName.lastIndexOf("."));
	}
	
	/**
	 * Rewrites every direct xs:import child. Its schemaLocation file is moved in the relation map
	 * to a new key built from the main file name and a counter, the element's schemaLocation is
	 * set to that key, and the key is appended to importList. For example, with main file
	 * PersonService.xsd and an empty importList, two imports become PersonService_0.xsd and
	 * PersonService_1.xsd.
	 */
	public void getImportFile(Element root){
		
		NodeList child = root.getChildNodes();
		// The counter continues from the imports already recorded, so imports found in included
		// files do not reuse names that are already taken.
		int n=importList.size();
		for(int i = 0;i<child.getLength();i++){
			Node node = child.item(i);		
			if(node.getNodeType()==Node.ELEMENT_NODE){
				
				Element element = (Element)node;
				String nodeName = element.getNodeName();
				if(nodeName.equals(IMPORT)){
					String fileName = element.getAttribute("schemaLocation");
					//添加一个新的相对文件
					String name = bean.getMainFile().keySet().iterator().next();
					String newName = getFileName(name)+"_"+n+"."+getFilePostfix(name);
					Map<String,byte[]> map = bean.getRelationFile();
					// The old schemaLocation must be a key of the relation map; a missing entry
					// gives null, and cloneByte then fails with NullPointerException.
					byte[] by = cloneByte(map.get(fileName));
					map.remove(fileName);
					map.put(newName,by);
					
					element.setAttribute("schemaLocation", newName);
					importList.add(newName);
					n++;
				}

			}
			
		}
		
	}
	
	/**
	 * Imports are renamed and includes are stripped from the DOM before setMetadataNode walks it,
	 * so the tree carries the new schemaLocation values and no include elements. Included files
	 * are merged afterwards, so their children follow the main file's own children.
	 */
	public IMetadataElement parse(InputStream in,String elementName){
		
		IMetadataElement element = new MetadataElement();
		
		element.setElementName(elementName);
		Document doc = MetadataUtils.getDocument(in);
		Element root = doc.getDocumentElement();
		String nodeName = root.getNodeName();
		IMetadataNode rootNode = element.createRootMetadataNode(nodeName);
		
		getImportFile(root);
		List<String> list = getIncludeFile(root);
		
		if(root.hasAttributes()){
			setMetadataAttribute(root,rootNode);
		}
		String path ="";
		setMetadataNode(root,rootNode,path);
		if(list.size()>0){
			for(int i = 0;i<list.size();i++){
				String fileName = list.get(i);
				byte[] file = getRelataionFile(fileName,bean);
				parse(file,rootNode);
			}
		}
	
		return element;
		
	}
	
	public void setMetadataNode(Element ele,IMetadataNode currNode,String path){
		if(ele.hasChildNodes()){
			NodeList elementNodes = ele.getChildNodes();
			String parentPath = path;
			for(int i=0;i<elementNodes.getLength();i++){
				Node node = elementNodes.item(i);		
				if(node.getNodeType()==Node.ELEMENT_NODE){
				StringBuffer buf = new StringBuffer();	
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				path = parentPath+nodeName;
				path=path+buf+"/";
				IMetadataNode childNode =new FixMedataNode();
				childNode.setNodeName(nodeName);
				
				if(element.hasAttributes()){
					setMetadataAttribute(element,childNode);
				}
				currNode.addMetadataNode(childNode);
				childNode.setParentNode(currNode);
				setMetadataNode(element,childNode,path);
				}
				
			}
		}else{
			if(ele.hasAttributes()){
				setMetadataAttribute(ele,currNode);
			}
		}
		
		
	}

	
	
	public Object conversion(IMetadataElement element) {
		return IMetadataConversion(element);
	}

	
	/**
	 * Sizes the buffer from available() and fills it with a single read call; returns null after
	 * logging if the file cannot be opened or read.
	 */
	private static byte[] getFileByte(File file){
		FileInputStream  in = null;
		try{
			in = new FileInputStream(file);
			int length = in.available();
			byte[] byt = new byte[length];
			in.read(byt);
			return byt;
		}catch(IOException e){
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}finally{
			try{
				if(in!=null){
					in.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return null;	
	}
	/**function 测试导入文件解析   */
	public static void main(String[] args) {
		
		// Test run: one main schema and two related schemas are loaded from disk into a bean and
		// parsed, and each resulting element's name, types and serialized XML are printed.
		RelationFileBean bean = new RelationFileBean();
		Map<String,byte[]> main = new HashMap<String,byte[]>();
		String fileName = "PersonService.xsd";
		main.put(fileName, getFileByte(new File("c:/PersonService.xsd")));
		bean.setMainFile(main);
		Map<String,byte[]> imp = new HashMap<String,byte[]>();
		imp.put("headerOfResponse.xsd", getFileByte(new File("c:/headerOfResponse.xsd")));
		imp.put("headerOfRequest.xsd", getFileByte(new File("c:/headerOfRequest.xsd")));
		bean.setRelationFile(imp);
		String filename = "personsrvice";
		RelationMeatadataParse parse = new RelationMeatadataParse();
		List<IMetadataElement> element = parse.parse(bean,filename);
		for(int i =0;i<element.size();i++){
			System.out.println(element.get(i).getElementName());
			System.out.println(" data type ="+element.get(i).getDataType());
			System.out.println(" type ="+element.get(i).getType());
			System.out.println(parse.conversion(element.get(i)));
			System.out.println("###########################################");
		}
	}
}
