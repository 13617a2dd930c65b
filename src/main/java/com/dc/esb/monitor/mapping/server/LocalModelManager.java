/*
 * Converts a mapping definition held as a HashMap (keys "expr", "xml_map", "mapping") into a
 * Mapping_Info XML string, and parses such XML back into a map of the same shape. On the write
 * side, saveProcessDefinitionToXML emits an EXPRESSION section in CDATA and a MAPPING section
 * built by writeMapping, which packs node positions, links and service ids into delimited strings
 * per ITEM. On the read side, importPD (from a file) and openPD (from a string) parse with JDOM
 * and rebuild the map through readVariables, readMulConExpr, readConTaskExpr and readMappingInfo.
 * save asks the user to confirm and then calls generateMapXml, which sends one payload per XSLT
 * key through the frame's DsImp. Loading also writes shared state: MappingFrame.m_nodeData's id
 * and MappedManager's next node number.
 */
package com.dc.esb.monitor.mapping.server;

import com.dc.esb.monitor.mapping.data_info.ExpressionInfo;
import com.dc.esb.monitor.mapping.data_info.Variable;
import com.dc.esb.monitor.mapping.dynamic.DynamicPropertyPanel;
import com.dc.esb.monitor.mapping.gui.LinkNode;
import com.dc.esb.monitor.mapping.gui.MappedManager;
import com.dc.esb.monitor.mapping.gui.MappingFrame;
import com.dc.esb.monitor.mapping.gui.MiddleJlabel;
import com.dc.esb.monitor.mapping.gui.ObjectContainer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LocalModelManager {
	
	private static long nodeId = 0;
	private static int number = 0;
	/**
	 * Holds the instance that getInstance creates on first use; it is public and not final, so any
	 * assignment to it changes what getInstance returns from then on.
	 */
	public static LocalModelManager m_instance = null;

	private LocalModelManager() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call
	 * while m_instance stays non-null.
	 */
	public static LocalModelManager getInstance() {
		if ( m_instance == null ) {
			m_instance = new LocalModelManager();
		}
		return m_instance;
	}

	public void newProcessDefinition() throws Exception 
    {	
    }
    
    public void ImportProcessDefinition(String m_pdName,String m_filePath)
    {
    }  

    public void exportDefinition()
    {
    }
    
    private void saveToFile(String strAPath)
    {	
    }
    
        
    /**
     * Saves the process definition into XML.
     * @param pdID The process definition identifier.
     * @param pdMap The HashMap value corresponding to the process definition identifier.
     */
    public String saveProcessDefinitionToXML( String pdID, HashMap pdMap ) throws Exception {
        HashMap map = pdMap;
        StringBuffer content1 = new StringBuffer(1000);
		try {
			// The expression text is placed inside CDATA, so markup characters in the expression
			// do not have to be escaped for the outer document.
			content1.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			content1.append("<Mapping_Info>");
			content1.append("<EXPRESSION>\n");
			content1.append("<![CDATA[");
			String expr = null;   
			if ( map.containsKey( "expr" ) ) {
				HashMap express = (HashMap) map.get("expr");
				// The "expr" entry must be a HashMap; any other type throws ClassCastException,
				// which the catch below rethrows wrapped.
				String strexpr =  ProcessExprMgr.getInstance().mapToString(express);
				content1.append(strexpr);
	        }
			if ( expr != null ) {
				content1.append(expr);
			}
			content1.append("]]>");
			content1.append("\n</EXPRESSION>\n");
			// MAPPING is written only when "xml_map" exists; writeMapping then also reads the
			// "mapping" entry for every id, so both keys must be present together.
			if ( map.containsKey( "xml_map" ) ) {
				content1.append("<MAPPING>\n");
				content1.append(writeMapping(map));
				content1.append("\n</MAPPING>\n");
			}
			content1.append("</Mapping_Info>");
			  // Parsing the assembled text with dom4j makes malformed output fail here with an
			  // exception instead of being returned; the value returned is content1 as built, not
			  // the pretty-printed writer text.
			  SAXReader reader = new SAXReader();    
			  //注意，下面这句是把str转化成dom网Document中 
			  StringReader in = new StringReader(content1.toString());
			  Document doc = reader.read(in); 
			  OutputFormat formater = OutputFormat.createPrettyPrint();
			  StringWriter out = new StringWriter();
			  XMLWriter writer = new XMLWriter(out,formater);
			  writer.write(doc);
		} catch ( Exception e ) {
			// Every failure reaches callers as a plain Exception whose cause is the original, so
			// callers such as editPD cannot tell the failure kinds apart by type.
			throw new Exception( e );
		}		
		return content1.toString();
    }
    
	
	/**
	 * Emits one ITEM per id in "xml_map": the ID, MAP_INFO from writeMap_node_tran, and the source
	 * and target service ids from elements 0 and 1 of the id's List. readMappingInfo builds
	 * exactly this shape when loading, so the two must change together. Items follow HashMap
	 * iteration order, so their order in the XML is not stable between runs.
	 */
	public String writeMapping(HashMap map){
		String info = "";
		HashMap list = new HashMap();
		StringBuffer content = new StringBuffer(1000);
		if ( map.containsKey( "xml_map" ) ) {
			list = (HashMap)map.get("xml_map");
			Iterator iterator = list.keySet().iterator();
			while( iterator.hasNext() ) {
				String id = (String)iterator.next();
				content.append("<ITEM>");
				content.append("<ID>");
				content.append(""+id);
				content.append("</ID>");
				content.append("<MAP_INFO>");
				// The same id is looked up in the "mapping" map, so every key of "xml_map" needs
				// an ObjectContainer there.
				content.append(writeMap_node_tran(map,""+id));
				content.append("</MAP_INFO>");
				List list0 = (List)list.get(id);
				content.append("<MAP_SOURCE_SERVICEID>");
				content.append(writeServiceId((List)list0.get(0))) ;
				content.append("</MAP_SOURCE_SERVICEID>");
				content.append("<MAP_TARGET_SERVICEID>");
				content.append(writeServiceId((List)list0.get(1)));
				content.append("</MAP_TARGET_SERVICEID>");
				content.append("</ITEM>");
			}
			info = content.toString();
			return info;
		}
		
		return "";
	}
	
	/**
	 * Joins the ids with commas and cuts the trailing one, e.g. ["s1","s2"] gives "s1,s2"; null or
	 * empty gives "". readMappingInfo splits on commas, so ids round-trip only when they contain
	 * none.
	 */
	private String writeServiceId(List list) {
		if ( list == null || list.size()==0 ) return "";
		String service="";
		for ( int i=0;i<list.size();i++ ) {
			service+=(String)list.get(i)+",";
		}
		
		return service.substring(0,service.length()-1);
	}
	
	private String writeMap_node_tran(HashMap hash,String id) {
		
		HashMap list = null;
		if ( hash.containsKey("mapping")) {
			list = (HashMap)hash.get("mapping");
			// If "mapping" has no entry for this id, obj is null and the next call throws a
			// NullPointerException.
			ObjectContainer obj = (ObjectContainer)list.get(""+id);
			List nodeList = obj.getNodeList();
			// A null node list gives an empty MAP_INFO, and links are then not written either.
			if ( nodeList==null ) return "";
			String nodeLocation = "";
			for ( int i=0;i<nodeList.size();i++ ) {
				MiddleJlabel jl = (MiddleJlabel)nodeList.get(i);
				String jlId = ""+jl.getId();
				String X = ""+jl.getX();
				String Y = ""+jl.getY();
				String isForeach = ""+jl.isForEach();
				String isForeachParent = ""+jl.isForeachParent();
				nodeLocation+=jlId+"_"+X+"_"+Y+"_"+isForeach+"_"+isForeachParent+",";
			} 
			
			List tranList = obj.getTranList();
			String tranLocation = "";
			for ( int i=0;i<tranList.size();i++ ) {
				LinkNode tran = (LinkNode)tranList.get(i);
				// The flag records the link direction: when true, the node is the link's source
				// and the name is its target; when false, the reverse. In both cases the middle
				// field is a node id and the last a tree path, which lets readMappingInfo rebuild
				// the LinkNode with the matching constructor.
				if ( tran.isTree_panel_flag() ) {
					String flag = "true";
					String jpId = ""+tran.getSourceNode1().getId();
					String treePathName = tran.getTargetName();
					
					tranLocation += flag+"@@"+jpId+"@@"+treePathName+",";
				} else {
					String flag = "false";
					String jpId = ""+tran.getTargetNode1().getId();
					String treePathName = tran.getSourceName();
					tranLocation += flag+"@@"+jpId+"@@"+treePathName+",";
				}
			}
			// This drops the trailing comma. If either list is empty, lastIndexOf returns -1 and
			// that list is left as an empty string.
			int index0 = nodeLocation.lastIndexOf(",");
			int index1 = tranLocation.lastIndexOf(",");
			if ( index0 >= 0 ) nodeLocation = nodeLocation.substring(0,index0);
			if ( index1 >= 0 ) tranLocation = tranLocation.substring(0,index1);
			String item = "";
			item+=nodeLocation+";"+tranLocation;
			return item;
		}
		
		return "";
	}
	
	/**
	 * Returns the XML, or "" when generation fails (after printing the stack trace), so callers
	 * never receive null.
	 */
	public String editPD( String pdid, HashMap map  ) {
		String str_content = null;
		try {
		str_content =saveProcessDefinitionToXML(pdid,map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    if ( str_content == null ) {
	    	str_content = "";
	    }
	    return str_content;
	}
    
	/**
	 * Save process definition. 
	 */
	public String savePD( String pdid, HashMap map ) throws Exception {
		boolean flag = false;
		return null;
	}
	
   /**
    * Save process definition. 
    */
   public boolean save( String pdid, HashMap map ) throws Exception 
   {
	 boolean save = false;

		  if( MappingFrame.mf.getUpdateFlag() ) {
			int option = JOptionPane.showConfirmDialog(MappingFrame.mf,"映射"+MappingFrame.mf.getMappingName()
				+ ",是否更新?", "更新流程定义",
				JOptionPane.YES_NO_OPTION);
			 MappingFrame.mf.requestFocus();
			if (JOptionPane.YES_OPTION == option) {
			 save = generateMapXml(pdid, map);
			}
		}
		else{
			int option = JOptionPane.showConfirmDialog(MappingFrame.mf,"映射"+MappingFrame.mf.getMappingName()
				+ ",保存?", "保存流程定义",
				JOptionPane.YES_NO_OPTION);
			MappingFrame.mf.requestFocus();
			if ( JOptionPane.YES_OPTION == option ) {
			   save = generateMapXml(pdid, map);
			}
		}

	 return save;
   }
   
   
   
   /**
    * Clears the shared definition map in place instead of replacing it, so every holder of that
    * reference sees it empty; a null map is left untouched.
    */
   public void resetMap() {
	   ProcessDefinition.getInstance();
	if ( ProcessDefinition.getM_pdHashMap() != null ) {
		   ProcessDefinition.getInstance();
		   ProcessDefinition.getM_pdHashMap().clear();
	   }
   }

    
    /**
     * Reads a mapping definition from the file at the given path.
     * @param strAPath
     * @return
     */
    public HashMap importPD( String strAPath ) {
        // Once the root is parsed, the result always holds "expr", possibly empty. "xml_map" and
        // "mapping" appear only when a MAPPING section was read. On any exception the stack trace
        // is printed and whatever was filled so far is returned; a missing file gives an empty
        // map.
        HashMap ret_map = new HashMap();
        try {
            DataInputStream info = new DataInputStream(new FileInputStream(strAPath) );
            // External general and parameter entities and external DTD loading are switched off,
            // so parsing does not fetch anything outside the file.
            SAXBuilder sb = new SAXBuilder(false);
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            org.jdom.Document doc = sb.build( info );
            // read the root element.
            Element root = doc.getRootElement();

            HashMap mapexpr = new HashMap();
            ret_map.put("expr",mapexpr);
            
            Collection collVars = readVariables( root );
            if ( collVars != null && collVars.size() > 0 )
                mapexpr.put("instance-var", collVars);
            
            Collection collExps = readMulConExpr( root );
            if ( collExps != null && collExps.size() > 0 )
                mapexpr.put("mulconexpr", collExps);
            
            Collection collMapexpr = readConTaskExpr( root );
            if ( collMapexpr != null && collMapexpr.size() > 0 )
                mapexpr.put("conexpr", collMapexpr);
            
            List collMap = readMappingInfo( root );

            // readMappingInfo returns an empty list when there is no MAPPING element, and this
            // size check skips that case.
            if ( collMap != null && collMap.size() == 2 ) {
                ret_map.put( "xml_map", collMap.get(0) );
                ret_map.put( "mapping", collMap.get(1) );
            }                       
        } catch ( Exception e ) {
            e.printStackTrace();
        } 
        return ret_map;
    }
    
    /**
     * Reads a mapping definition from the given XML content.
     * @param str_content
     * @return
     */
    public HashMap openPD( String str_content ) {
        // Performs the same steps as importPD, with only the byte source differing, so a change to
        // either read path needs the same change in the other.
        HashMap ret_map = new HashMap();
        try {
            // The text is encoded as UTF-8, matching the declared encoding, before parsing.
            byte[] bytes = str_content.getBytes("UTF-8");
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            SAXBuilder sb = new SAXBuilder(false);
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            org.jdom.Document doc = sb.build( in );
            // read the root element.
            Element root = doc.getRootElement();

            HashMap mapexpr = new HashMap();
            ret_map.put("expr",mapexpr);
            
            Collection collVars = readVariables( root );
            if ( collVars != null && collVars.size() > 0 )
                mapexpr.put("instance-var", collVars);
            
            Collection collExps = readMulConExpr( root );
            if ( collExps != null && collExps.size() > 0 )
                mapexpr.put("mulconexpr", collExps);
            
            Collection collMapexpr = readConTaskExpr( root );
            if ( collMapexpr != null && collMapexpr.size() > 0 )
                mapexpr.put("conexpr", collMapexpr);
            
            List collMap = readMappingInfo( root );

            if ( collMap != null && collMap.size() == 2 ) {
                ret_map.put( "xml_map", collMap.get(0) );
                ret_map.put( "mapping", collMap.get(1) );
            }                       
        } catch ( Exception e ) {
            e.printStackTrace();
        } 
        return ret_map;
    }
    
    /**
     * @param _root
     * @return Collection. If failed, return no element.
     */
    private Collection readVariables( Element _root ) {
        ArrayList listInsVar = new ArrayList();
    	try {
	    	String pdExpr = null;
            String VARIABLES = "EXPRESSION";
	    	Element elerootchild = _root.getChild( VARIABLES );
	    	if ( elerootchild != null )
	    		pdExpr = elerootchild.getTextTrim();
	        if ( pdExpr == null || "".equals(pdExpr) )
	            return listInsVar;
	        try {
	        	Element root = initXMLDocument( pdExpr );
		        //Variables Expresion for Instance
	        	Element elementIns = root.getChild( "instance-var" );
	            // If the inner parse failed or there is no instance-var element, this throws. The
	            // outer catch then returns the list, so failures surface only as missing
	            // variables.
	            List listChildIns = elementIns.getChildren();
	            int sizeIns = listChildIns.size();
	            Element eleChildIns = null;
	            Variable varIns = null;
	            for ( int i = 0; i < sizeIns; i++ ) {
	                eleChildIns = (Element) listChildIns.get(i);
	                varIns = new Variable( eleChildIns.getName(), 
	                        eleChildIns.getAttributeValue("type"), eleChildIns.getText() );
	                varIns.setDescription( eleChildIns.getAttributeValue("default-value") );
	                listInsVar.add( varIns );
	            }
	            return listInsVar;            
	        } catch ( Exception ex ) {
	        	ex.printStackTrace();
	        	// The rethrow lands in the outer catch, which prints again and returns the list,
	        	// so this method never throws to its callers.
	        	throw ex;
	        }                
       } catch ( Exception ex ) {
           ex.printStackTrace();
           return listInsVar;
       }         
    }

    /**
     * @param _root Root element.
     * @return Collection. If failed, return no element.
     */
    private Collection readMulConExpr( Element _root ) {
        ArrayList listMulConTaskExpr = new ArrayList();
        String EXPRESSION = "expression";
        String TRAN_ACTIVITYID_PREP = "tranactivityid-";
        try {
            String pdExpr = null;
            String VARIABLES = "EXPRESSION";
            Element elerootchild = _root.getChild( VARIABLES );
            if ( elerootchild != null )
                pdExpr = elerootchild.getTextTrim();
            if ( pdExpr == null || "".equals(pdExpr) )
                return listMulConTaskExpr;
            try {
                Element root = initXMLDocument( pdExpr );
                
                Element elementExpr = root.getChild( EXPRESSION );
                List listTaskExpr = elementExpr.getChildren();
                int sizeTaskExpr = listTaskExpr.size();
                Element eleChildTaskExpr = null;
                Element eleGrand = null;
                List listGrandChild = null;
                String exprName = null;
                String grandName = null;
                String activityID = null;
                String toActivityID = null;
                ExpressionInfo exTask = null;
                int kk = 0;
                int sizeGrand = 0;
                for ( int i = 0; i < sizeTaskExpr; i++ ) {
                    eleChildTaskExpr = (Element) listTaskExpr.get(i);
                    exprName = eleChildTaskExpr.getName();
                    activityID = null;
                    //fromTaskID-toTaskID
                    if (exprName.indexOf(TRAN_ACTIVITYID_PREP)>=0) {
                        activityID = exprName.substring(exprName.indexOf(TRAN_ACTIVITYID_PREP)+TRAN_ACTIVITYID_PREP.length());
                        listGrandChild = eleChildTaskExpr.getChildren();
                        eleGrand = null;
                        sizeGrand = listGrandChild.size();
                        toActivityID = null;
                        grandName = null;
                        for (kk = 0; kk < sizeGrand; kk++) {
                            eleGrand = (Element) listGrandChild.get(kk);
                            grandName = eleGrand.getName();
                            toActivityID = grandName.substring( grandName.lastIndexOf("-")+1 );
                            exTask = new ExpressionInfo( grandName, activityID, toActivityID, eleGrand.getTextTrim() );
                            listMulConTaskExpr.add(exTask);
                        }   
                    }
                }
                eleChildTaskExpr = null;
                return listMulConTaskExpr;            
            } catch ( Exception ex ) {
                ex.printStackTrace();
                throw ex;
            }                
       } catch ( Exception ex ) {
           ex.printStackTrace();
           return listMulConTaskExpr;
       } 
        
    }

    /**
     * @param _root Root element.
     * @return Collection. If failed, return no element.
     */
    private Collection readConTaskExpr( Element _root ) {
        ArrayList listMulConTaskExpr = new ArrayList();
        String EXPRESSION = "expression";
        String TRAN_ACTIVITYID_PREP = "activityid-";
        String ACTIVITYID_PREP_EXPR = "exp";//+activityID
        try {
            String pdExpr = null;
            String VARIABLES = "EXPRESSION";
            Element elerootchild = _root.getChild( VARIABLES );
            if ( elerootchild != null )
                pdExpr = elerootchild.getTextTrim();
            if ( pdExpr == null || "".equals(pdExpr) )
                return listMulConTaskExpr;
            try {
                Element root = initXMLDocument( pdExpr );
                
                //Single Conditional Expresion for Task
                Element elementExpr = root.getChild( EXPRESSION );
                List listTaskExpr = elementExpr.getChildren();
                int sizeTaskExpr = listTaskExpr.size();
                Element eleChildTaskExpr = null;
                Element eleGrand = null;
                List listGrandChild = null;
                String exprName = null;
                String grandName = null;
                String activityID = null;
                ExpressionInfo exTask = null;
                int kk = 0;
                int sizeGrand = 0;
                for ( int i = 0; i < sizeTaskExpr; i++ ) {
                    eleChildTaskExpr = (Element) listTaskExpr.get(i);
                    exprName = eleChildTaskExpr.getName();
                    activityID = null;
                    //activityID
                    if (exprName.startsWith(TRAN_ACTIVITYID_PREP)) {
                        activityID = exprName.substring(exprName.indexOf(TRAN_ACTIVITYID_PREP)+TRAN_ACTIVITYID_PREP.length());
                        listGrandChild = eleChildTaskExpr.getChildren();
                        eleGrand = null;
                        sizeGrand = listGrandChild.size();
                        grandName = null;
                        for (kk = 0; kk < sizeGrand; kk++) {
                            eleGrand = (Element) listGrandChild.get(kk);
                            grandName = eleGrand.getName();
                            exTask = new ExpressionInfo( ACTIVITYID_PREP_EXPR+activityID, activityID, eleGrand.getTextTrim() );
                            listMulConTaskExpr.add(exTask);
                        }
                    }
                }
                return listMulConTaskExpr;            
            } catch ( Exception ex ) {
                ex.printStackTrace();
                throw ex;
            }                
       } catch ( Exception ex ) {
           ex.printStackTrace();
           return listMulConTaskExpr;
       } 
        
    }

	/**
	 * Parses the given XML text and returns its root element, or null.
	 * @param xml
	 * @return
	 */
	private Element initXMLDocument( String xml ) { 
		try{         
			String str = xml;
			if(xml == null||xml.trim().length()==0){
				return null;
			}
	        byte[] bytes = str.getBytes();
	        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
	        SAXBuilder sb = new SAXBuilder(false);
	        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        org.jdom.Document doc = sb.build( in );
	        // read the root element.
	        Element root = doc.getRootElement();
	        return root;
		}catch(Exception ex){
			ex.printStackTrace();
			return null ;
		}
	}
    
	/**
	 * Reads the MAPPING items: returns the service id map and the node/link container map.
	 * @param root
	 * @return
	 */
	private List readMappingInfo( Element root ) {
		List collRet = new ArrayList();
		Element eleNode = null;
		Element elerootchild = root.getChild("MAPPING");
		if ( elerootchild == null )
			return collRet;
		HashMap map = new HashMap();
		HashMap hashMap = new HashMap();
		int maxId = 0;
		List listNodes = elerootchild.getChildren();
		int size = listNodes.size();
		for ( int i = 0; i < size;i++ ) {
			eleNode = (Element)listNodes.get(i);
			List list1 = new ArrayList();
			List list2 = new ArrayList();
			if ( eleNode.getName().equals("ITEM")) {
				String id = eleNode.getChildText("ID");
				// This is set once per ITEM, so after the loop it holds the last item's id.
				MappingFrame.m_nodeData.setId(id);
				String info = eleNode.getChildText("MAP_INFO");
				String[] node_tran = null;
				
				if ( id != null && !id.equals("") ) {
					// A missing MAP_INFO makes info null and throws here. A non-numeric field or
					// fewer than five node fields throws further down.
					node_tran = info.split(";");
					String[] node = null;
					String[] tran = null;
					if ( node_tran != null ) {
						node = node_tran[0].split(",");
						tran = node_tran[1].split(",");
						for ( int j = 0;j<node.length;j++ ) {									
							// Field order matches the writer: id, x, y, forEach, foreachParent.
							// For example, "5_120_40_false_true" gives id 5 at (120,40) with only
							// foreachParent set.
							String[] nodeInfo = node[j].split("_");
							MiddleJlabel mj = new MiddleJlabel();
							mj.setId(new Integer(nodeInfo[0]).intValue());
							mj.setx(new Integer(nodeInfo[1]).intValue());
							mj.sety(new Integer(nodeInfo[2]).intValue());
							if ( nodeInfo[3].equals("true") ) {
								mj.setForEach(true);
							}
							if ( nodeInfo[4].equals("true") ) {
								mj.setIsForeachParentt(true);
							}
							
							mj.setLocation(mj.getx(),mj.gety());
							
							list2.add(mj);
							// Tracks the largest node id across all items; ids 2 and 5 lead to
							// setMaxNumber(6) below, so new nodes get ids above every loaded one.
							if ( maxId<mj.getId() ) {
								maxId = mj.getId();
							}
						}
										
						// The middle field of each link is looked up among this item's nodes only;
						// if no node has that id, mj stays null and the LinkNode is built with
						// null.
						for ( int j=0;j<tran.length;j++ ) {
							String[] ntranInfo = tran[j].split("@@");
							MiddleJlabel mj = null;
							for ( int k = 0;k<list2.size();k++ ) {
								MiddleJlabel mj0 = (MiddleJlabel)list2.get(k);
								if ( mj0.getId()==new Integer(ntranInfo[1]).intValue() ) {
									mj = mj0;
									break;
								} 
							}
							if ( ntranInfo[0].equals("true") ) {
								LinkNode linkNode = new LinkNode(mj,ntranInfo[2],true);
								list1.add(linkNode);
							} else { 
								LinkNode linkNode = new LinkNode(ntranInfo[2],mj,false);
								list1.add(linkNode);
							}
						}										
					}				
				}
			    
				info = eleNode.getChildText("MAP_SOURCE_SERVICEID");
				
				List sourceServiceIds = new ArrayList();
				// getChildText gives "" for an empty element, and "".split(",") yields one empty
				// string, so an empty element still produces a one-element list.
				if ( info != null ) {
					String[] services = info.split(",");
					if ( services!=null ) {
						for ( int k = 0;k<services.length;k++ ) {
							sourceServiceIds.add(services[k]);
						}
					}
				}

				
				info = eleNode.getChildText("MAP_TARGET_SERVICEID");
				List targetServiceIds = new ArrayList();
				
				if ( info != null ) {
					String[] services = info.split(",");
					if ( services!=null ) {
						for ( int k = 0;k<services.length;k++ ) {
							targetServiceIds.add(services[k]);
						}
					}
				}
				
				// The service entry is stored only when both lists are non-empty, while a
				// container is stored for every ITEM, so the two maps can hold different key sets.
				if (sourceServiceIds.size()!=0&&targetServiceIds.size()!=0){
					List list = new ArrayList();
					list.add(sourceServiceIds);
					list.add(targetServiceIds);
					map.put(id, list);
				}
				
				hashMap.put(id, new ObjectContainer(list2, list1));
			}
		}
		collRet.add(map);
		collRet.add(hashMap);
		// Runs even when no ITEM was read, in which case maxId is 0 and the next number becomes 1.
		MappedManager.setMaxNumber(maxId+1);
		return collRet;
	}

	
	/**
	 * Generate xml for mapping.
	 * @param id
	 * @param hash
	 */
	
	public boolean generateMapXml(String id, HashMap hash) {
		
		Map XsltMapping = (Map)hash.get("mappingXslt");
		if(XsltMapping==null)return false;
		Map map = new HashMap();
		Iterator iterator = XsltMapping.keySet().iterator();
		
		try{
			while(iterator.hasNext()){
				Object ob = iterator.next();
				String str = (String)ob;
				String[] name = str.split("@");
				if(name.length>3){//过滤掉根据URI过滤特征不足的情况
					List list = new ArrayList();
					list.add(XsltMapping.get(ob));
					LocalModelManager instance = getInstance();
					ProcessDefinition.getInstance();
					// The XML comes from ProcessDefinition's shared map, not from the hash
					// argument, and it is regenerated for each qualifying key.
					list.add(instance.saveProcessDefinitionToXML("nihao",ProcessDefinition.getM_pdHashMap()));
					// type and style are read from DynamicPropertyPanel's static fields at send
					// time, with blanks replaced by the defaults below.
					String type = DynamicPropertyPanel.type;
					String style = DynamicPropertyPanel.style;
					if ( type == null || type.equals("") ) {
						type = "SDO2SDOService";
					}
					if (style == null || style.equals("")) {
						style = "out";
					}
					
					map.put(name[1].trim()+"@"+name[2]+"@"+name[3]+"@"+type+"@"+style, list);
				}
			}
			MappingFrame.mf.getDsImp().sendMessage(id, map, null, null);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * @param fromid
	 * @param toid
	 * @param expr
	 * @param listMulExprs ArrayList
	 * @return
	 */
	private boolean setMulTaskExpr( long fromid, long toid, String expr, List listMulExprs ) {
		String TRAN_ACTIVITYID_PREP = "tranactivityid-";
		try {
			if ( listMulExprs != null ) {
				boolean find = false;
				ExpressionInfo varIns = null;
				int size = listMulExprs.size();
				for ( int i = 0; i < size; i++ ) {
					varIns = (ExpressionInfo) listMulExprs.get(i);
					if ( varIns.getName().equals( TRAN_ACTIVITYID_PREP+fromid+"-"+toid ) ) {
						find = true;
						break;
					}
				}
				if ( find ) {
					varIns.setExpr( expr );
					return true;
				}
				varIns = new ExpressionInfo(TRAN_ACTIVITYID_PREP+fromid+"-"+toid, ""+fromid, ""+toid, expr);
				listMulExprs.add(varIns);
				return true;
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return true;
	}
    
	/**
	 * @param m_str 
	 * @param m_old 
	 * @param m_new 
	 * @return 
	 */
	private String changeString( String m_str, String m_old, String m_new ) {
	    String ret = m_str;
	    if ( ret == null || ret.trim().equals("") )
	        return ret;
        ret = m_str.replaceAll( m_old, m_new );
		return ret;
	}
    
}
