/*
 * Loads one service's stored metadata elements and assembles them into a CompositeMetadataElement
 * holding a main file, a map of imported files, the raw elements and an operation name. getEntity
 * first queries the database through MetadataElementManager, then takes one of two paths: if any
 * element is a WSDL it keeps the stored WSDL as the main file, otherwise it treats the elements as
 * XSD schemas, groups them into common, in and out schema sets, and synthesizes a main-file entry
 * with empty content. The helpers parse strings into dom4j schema elements, filter by data type
 * and split file extensions.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.container.protocol.ws.server.soapprocess.sdo.ConvertUtils;
import com.dc.esb.container.protocol.ws.server.utils.SchemaSet;
import com.dc.esb.container.protocol.ws.server.utils.ServiceMetaSchema;
import com.dc.esb.monitor.impls.metadata.ImportedWSDL;
import com.dc.esb.monitor.impls.metadata.MainWSDL;
import com.dc.esb.monitor.impls.metadata.MetadataInstance;
import com.dc.esb.monitor.impls.metadata.MetadataSchema;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.model.CompositeMetadataElement;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.XSDMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetadataEntity {
	/**
	 * Created eagerly when the class loads, so getInstanc hands out this same object.
	 */
	private static MetadataEntity entity=new MetadataEntity();
	
	private MetadataEntity(){
		
	}
	
	public static MetadataEntity getInstanc(){
		if(entity==null)entity=new MetadataEntity();
		return entity;
	}
	
	/**
	 * Encodes the text as UTF-8 and parses those bytes with ConvertUtils.getSchema; if the
	 * encoding exception is caught, the stack trace is printed and null is returned.
	 */
	private static Element getElement(String str){
		Element ele=null;
		try {
			byte[] strB=str.getBytes("UTF-8");
			ele=ConvertUtils.getSchema(new ByteArrayInputStream(strB));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ele;
	}
	
	/**
	 * The data-type match ignores case, so "WSDL" and "wsdl" both select the WSDL path in
	 * getEntity.
	 */
	private boolean isWSDL(IMetadataElement[] elements){
		for(IMetadataElement element:elements){
			if(element.getDataType().equalsIgnoreCase("wsdl"))return true;
		}
		return false;
	}
	
	/**
	 * Unlike isWSDL, these matches are case-sensitive: only the exact values "wsdl" or "xsd" are
	 * converted, and any other data type yields an empty string.
	 */
	private String getString(IMetadataElement element){
		String str="";
		FixMetadataParse parse=new FixMetadataParse();
		if(element.getDataType().equals("wsdl")){
			str=(String)parse.conversion(element);
		}else if(element.getDataType().equals("xsd")){
			str=(String)parse.conversion(element);
		}
		return str;
	}
	/**
	 * Matched with equals against the qualified node names, so only these exact prefixes are
	 * recognised.
	 */
	private static final String IMPORT="xs:import";
	private static final String TYPES="wsdl:types";
	private static final String SCHEMA="xs:schema";
	/**
	 * Walks root, then wsdl:types, then xs:schema, then xs:import children, and collects each
	 * import's schemaLocation attribute in document order; any level that doesn't match yields an
	 * empty list.
	 */
	private List<String> getImportFile(org.w3c.dom.Element root){
		List<String> importList=new ArrayList<String>();
		NodeList child=root.getChildNodes();
		for(int i=0;i<child.getLength();i++){
			Node node=child.item(i);
			// Whitespace text nodes between elements are skipped before the cast to Element.
			if(!node.getNodeName().equalsIgnoreCase("#text")){
				
				org.w3c.dom.Element element=(org.w3c.dom.Element)node;
				String nodeName=element.getNodeName();
				if(nodeName.equals(TYPES)){
					NodeList list1=element.getChildNodes();
					for(int j=0;j<list1.getLength();j++){
						Node node1=list1.item(j);
						if(!node1.getNodeName().equalsIgnoreCase("#text")){
							
							org.w3c.dom.Element elem=(org.w3c.dom.Element)node1;
							String nodeN=elem.getNodeName();
							if(nodeN.equals(SCHEMA)){
								org.w3c.dom.Element element1=(org.w3c.dom.Element)node1;
								NodeList list2=element1.getChildNodes();
								for(int n=0;n<list2.getLength();n++){
									Node node2=list2.item(n);
									if(!node2.getNodeName().equalsIgnoreCase("#text")){

										org.w3c.dom.Element el=(org.w3c.dom.Element)node2;
										String nodeNa=el.getNodeName();
										if(nodeNa.equals(IMPORT)){
											String fileName=el.getAttribute("schemaLocation");
											importList.add(fileName);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return importList;
	}
	public CompositeMetadataElement getEntity(String serviceID){
		CompositeMetadataElement CE=new CompositeMetadataElement();
		
		MetadataElementManager manager=new MetadataElementManager();
		IMetadataElement[] elements=manager.queryMetadataElementFromDB(serviceID);
		CE.setServiceID(serviceID);

		Vector<IMetadataElement> vector=new Vector<IMetadataElement>();
		// One WSDL element is enough to take this branch; every other element is then treated as
		// an import of it.
		if(isWSDL(elements)){
			
			
			for(IMetadataElement element:elements){
					
				if(element.getDataType().equalsIgnoreCase("wsdl")){
					String mainFile=getString(element);
					CE.setMainElement(element.getName(), mainFile);
					// A missing or blank operation on the WSDL element falls back to "call_" plus
					// the service id, for example "call_S1" for service "S1".
					if(element.getOperation()==null||element.getOperation().equals("")){
						CE.setOperation("call_"+serviceID);
					}else
						CE.setOperation(element.getOperation());
				}else{
					String importFile=getString(element);
					// Files whose conversion is empty stay out of the import map but are still
					// kept in the element vector below.
					if(importFile!=null&&!importFile.equals(""))
						CE.setImportElement(element.getName(), importFile);
					vector.add(element);
				}
			}
			CE.setElements(vector.toArray(new IMetadataElement[vector.size()]));
		}else{
			// XSD path: each element's converted content is stored as an import, and XSD elements
			// typed common, in or out each become the master of a new SchemaSet.
			XSDMetadataParse parse=new XSDMetadataParse();
			ServiceMetaSchema sm=ServiceMetaSchema.newInscance();
			HashMap<String,Element> subs=new HashMap<String,Element> ();
			String mainFile="";
			SchemaSet sCommon=null;
			SchemaSet sIn=null;
			SchemaSet sOut=null;
			for(IMetadataElement element:elements){
				
				// Conversion runs for every element, including non-XSD ones such as XML instances,
				// whose output is then not stored.
				String object = (String)parse.conversion(element);
				if(element.getDataType().equalsIgnoreCase("xsd")){
					if(element.getType().equalsIgnoreCase("common")){
						sCommon=SchemaSet.newInscance();
						sCommon.setMasterSchema(getElement(object));
						sCommon.setMasterName(element.getName());
						CE.setImportElement(element.getName(), object);
					}else if(element.getType().equalsIgnoreCase("in")){
						sIn=SchemaSet.newInscance();
						sIn.setMasterSchema(getElement(object));
						sIn.setMasterName(element.getName());
						CE.setImportElement(element.getName(), object);
					}else if(element.getType().equalsIgnoreCase("out")){
						sOut=SchemaSet.newInscance();
						sOut.setMasterSchema(getElement(object));
						sOut.setMasterName(element.getName());
						CE.setImportElement(element.getName(), object);
					}else{
						subs.put(element.getName(), getElement(object));
						CE.setImportElement(element.getName(), object);
					}
				};
			}
			// The merge waits until after the loop, so a sub-schema listed after its master still
			// reaches it; a common set marks input and output as the same schema.
			if(sCommon!=null){
				sCommon.getSubs().putAll(subs);
				sm.setIn_is_out(true);
				sm.setSchemaSet(sCommon);
			}
			// In and out sets are attached only as a pair; if only one of them exists, neither is
			// set.
			if(sIn!=null&&sOut!=null){
				sIn.getSubs().putAll(subs);
				sm.setInSchemaSet(sIn);
				sOut.getSubs().putAll(subs);
				sm.setOutSchemaSet(sOut);
			}
			CE.setElements(elements);
			sm.setServiceId(serviceID);

			// No WSDL is stored on this path, so the main entry is named after the service (for
			// example "S1.wsdl") and its content is left empty.
			mainFile=serviceID+".wsdl";
			String wsdl="";
			String operation="call_"+serviceID;
			CE.setOperation(operation);
			CE.setMainElement(mainFile, wsdl);
		}
		return CE;
	}
	
	/**
	 * Returns the text after the last dot, for example "a.b.xsd" gives "xsd"; with no dot
	 * lastIndexOf returns -1, so the whole name comes back.
	 */
	public static String getFileFix(String fileName){
		return fileName.substring(fileName.lastIndexOf(".")+1);
	}
	
	/**
	 * Sets the install-path property and initializes the database connection before getEntity runs
	 * its query, then rebuilds the WSDL, schema and instance objects from the entity and prints
	 * it.
	 */
	public static void main(String[] arg) throws UnsupportedEncodingException{
		System.setProperty("com.dc.install_path", "E:\\metadataTest\\Config\\console_conf");
		DBConnection.init();
		CompositeMetadataElement ce=MetadataEntity.getInstanc().getEntity("S_business_016");
		Map<String,String> mainElement=ce.getMainElement();
		Map<String,String> importElemnt=ce.getImportElement();
		IMetadataElement[] elements=ce.getElements();
		Set<String> keySet=mainElement.keySet();
		MainWSDL wsdl=new MainWSDL();
		wsdl.setOperation(ce.getOperation());
		// If the main map holds several keys, each pass overwrites the name and content, so the
		// last key iterated wins.
		for(String key:keySet){
			String content=mainElement.get(key);
			wsdl.setName(key);
			wsdl.setWSDLContent(content.getBytes("UTF-8"));
		}
		Vector<ImportedWSDL> impWSDLV=new Vector<ImportedWSDL>();
		Vector<MetadataSchema> schV=new Vector<MetadataSchema>();
		MetadataInstance instance=new MetadataInstance();
		Set<String> impKeySet=importElemnt.keySet();
		for(String key:impKeySet){
			String content=importElemnt.get(key);
			// Import entries are sorted by extension; keys ending in anything other than wsdl or
			// xsd are skipped.
			if(getFileFix(key).equals("wsdl")){
				ImportedWSDL impWSDL=new ImportedWSDL();
				impWSDL.setName(key);
				impWSDL.setWSDLContent(content.getBytes("UTF-8"));
				impWSDLV.add(impWSDL);
			}else if(getFileFix(key).equals("xsd")){
				MetadataSchema sch=new MetadataSchema();
				sch.setName(key);
				sch.setContent(content.getBytes("UTF-8"));
				schV.add(sch);
			}
		}
		if(impWSDLV.size()>0)wsdl.setImportedWSDL(impWSDLV.toArray(new ImportedWSDL[impWSDLV.size()]));
		FixMetadataParse parse=new FixMetadataParse();
		// Only elements stored with data type "xml" and type "in" or "out" fill the instance; this
		// matches how MoreFileImport tags instance files.
		for(IMetadataElement ele:elements){
			String type=ele.getDataType();
			if(type.equals("xml")){
				String xmlContent=(String)parse.conversion(ele);
				String name=ele.getName();
				if(ele.getType().equals("in")){
					instance.setInInstanceName(name);
					instance.setInInstanceContent(xmlContent.getBytes("UTF-8"));
				}else if(ele.getType().equals("out")){
					instance.setOutInstanceName(name);
					instance.setOutInstanceContent(xmlContent.getBytes("UTF-8"));
				}
			}
		}
		System.out.println(ce);
	}
}
