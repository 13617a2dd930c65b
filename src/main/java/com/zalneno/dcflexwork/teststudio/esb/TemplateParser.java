/*
 * Converts a workflow template XML into a "route" document. The root must hold an EXPRESSION
 * element, whose text is itself XML carrying the node attributes, and a NODE element listing
 * ITEMs. parse loads that embedded XML into attrdom, collects plain variables into var, and then
 * walks the ITEMs recursively through parseELNode and parseELItem. Each ITEM's TYPE code selects
 * the element it becomes, and its attributes are looked up by the ITEM's ID. While nodes are
 * converted, their target URIs accumulate in tos. getAllToInfo and getVar report tos and var, and
 * only reflect a parse once it has run. All of this is per-instance state that each parse
 * replaces.
 */
package com.zalneno.dcflexwork.teststudio.esb;

import com.zalneno.dcflexwork.studio.node.dynamic.DynaAttribute;
import com.zalneno.dcflexwork.studio.node.dynamic.DynaAttributeInterFace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import com.zalneno.dcflexwork.teststudio.esb.util.MyBASE64Decoder;
import com.zalneno.dcflexwork.teststudio.esb.util.MyBASE64Encoder;

public class TemplateParser {
	public DOMReader domreader = new DOMReader();
	public SAXReader saxreader = new SAXReader();
	/**
	 * TYPE codes read from an ITEM's TYPE text; parseELItem's switch dispatches on them.
	 */
	public static final int NODE_FROM = 1;
	public static final int NODE_TO = 10;
	public static final int NODE_PROCESS = 101;
	public static final int NODE_CHOICE = 8;
	public static final int NODE_FILTER = 16;
	public static final int NODE_MAPPING = 14;
	public static final int TEAM_PIPELINE = 23;
	public static final int TEAM_MUTILCAST = 24;
	public static final int TEAM_LOOP = 22;
	public static final int TEAM_CHOICE = 28;
	public static final int TEAM_FILTER = 21;
	public static final int TEAM_TRY = 25;
	public static final int TEAM_CATCH = 26;
	public static final int TEAM_FINALLY = 27;
	public Document attrdom = null;
	/**
	 * Prefix given to a from uri when it does not already start with it.
	 */
	public final static String FROM_PREF = "nmd:";
	/**
	 * Prefix put in front of every to and mapping target uri.
	 */
	public final static String TO_PREF = "sca:";
	public final static String PROCESS_REF = "setVars";
	public final static String PROCESS_REF_CONSTANT = "setConstansVar";
	public final static String PROCESS_REF_GLOBAL = "setGlobalVar";
	private static final String URI_TYPE_TO = "TO";
	private static final String URI_TYPE_MAP = "PROXY_SUBSVC_UNCHECKED";
	
	/**
	 * Collected "uri,type;" entries. It stays null, and so reads as ";", until parse runs.
	 */
	private StringBuffer tos=null;
	private StringBuffer var=null;
	private String templateid="";
	public String getAllToInfo(){
		if(tos==null)return ";";
		return tos.toString();
	}
	public String getVar(){
		if(var==null) return ";";
		return var.toString();
	}
	
	/**
	 * 创建不加载外部实体的解析器
	 */
	private SAXReader createReader(){
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// 解析器不支持时保持默认设置
		}
		return reader;
	}
	
	public Document parse(File file) throws DocumentException{
		Document document = createReader().read(file);
		// Re-serializes the file and uses the file name as the template id.
		return parse(file.getName(),document.asXML());
	}
	
	public Document parse(String id,String dom) throws DocumentException{
		templateid=id;
		tos = new StringBuffer();
		// The leading ";" means the string starts with a separator and each entry ends with one.
		// For example, a to "svc" and a mapping "m1" give ";svc,;m1,PROXY_SUBSVC_UNCHECKED;".
		tos.append(";");//屏障
		Document document = createReader().read(new StringReader(dom));
		Element var = document.getRootElement().element("EXPRESSION");
		String temp = (String)var.getData();
		// Blank EXPRESSION text, or text shorter than three characters, gets an empty
		// root/instance-var document. getAttrValue then returns "" for every lookup.
		if(temp==null||temp.trim().length()<3){
			attrdom = DocumentHelper.createDocument();
			attrdom.addElement("root").addElement("instance-var");
		}else{
			temp = matform(temp);
			attrdom = createReader().read(new StringReader(temp));
		}
		// Must follow the attrdom setup, because it reads attrdom's instance-var children.
		constructVarInfo();
		Document cameldoc = DocumentFactory.getInstance().createDocument();
		cameldoc.addElement("route");
		parseELNode(document.getRootElement().element("NODE"),cameldoc.getRootElement());
		System.out.println("cameldoco============="+cameldoc.asXML());
		return cameldoc;
	}
	
	/**
	 * Converts each ITEM child of a NODE element, in document order, under the same output parent.
	 */
	public void parseELNode(Element el,Element parent){
		List ls = el.elements("ITEM");
		for(int i=0;i<ls.size();i++){
			Element temp = null;
			temp = (Element) ls.get(i);
			parseELItem(temp,parent);
		}
	}
	
	public void parseELItem(Element el,Element parent){
		Element temp = null;
			temp = el;
			String id = temp.element("ID").getText();
			String name = temp.element("NAME").getText();
			String nameandid = "node_" + id;
			System.err.println("element name : " + name);
			// A TYPE that is not numeric throws NumberFormatException. A number with no matching
			// case leaves target null, so that node gets no id or attributes and its children are
			// skipped.
			int type = Integer.valueOf(temp.element("TYPE").getText());
			Element target = null;
			switch(type){
			case NODE_FROM:
				target = parent.addElement("from");
				// set attribute for from node.
				String uri = getAttrValue("uri", id);
				if(uri.startsWith(FROM_PREF)){
					target.addAttribute("uri", uri);
				}else{
					target.addAttribute("uri", FROM_PREF + uri);
				}
				
				
				// The error handler goes on the enclosing parent, which is the route itself for a
				// top-level from, and defaults to "noErrorHandler".
				String errorref = getAttrValue("errorHandlerRef",id);
				if(errorref ==null || errorref.trim().length()==0){
					parent.addAttribute("errorHandlerRef", "noErrorHandler");
				}else{
					parent.addAttribute("errorHandlerRef", errorref);
				}
				break;
			case NODE_TO:
				target = parent.addElement("to");
				// set attribute for to node.
				String uri4to = getAttrValue("uri",id);
				// A to entry is recorded with an empty type part ("uri,;"), unlike a mapping
				// entry.
				if(uri4to!=null&&uri4to.trim().length()>0)tos.append(uri4to.trim()+","+";");
				String index = getAttrValue("index",id);
				if(index == null || index.trim().length() <=0){
					// For example, uri "svc", id "5" and index "2" give
					// "sca:svc?pId=node_5;index=2".
					target.addAttribute("uri", TO_PREF + uri4to+"?pId="+nameandid);
				}else{
					//messagetranslator方法的index参数
					target.addAttribute("uri", TO_PREF + uri4to+"?pId="+nameandid+";index="+index);
				}
				break;
			case NODE_MAPPING:
				target = parent.addElement("to");
				// set attribute for to node.
				String ref2 = getMapValue(id);
				String indexMap = getAttrValue("index",id);
				if(indexMap != null && indexMap.trim().length() > 0){
					target.addAttribute("uri", TO_PREF + ref2+"?pId="+nameandid+";index="+indexMap);
				}else{
					target.addAttribute("uri", TO_PREF + ref2+"?pId="+nameandid);
				}
				if(ref2!=null&&ref2.trim().length()>0)tos.append(ref2.trim()+","+URI_TYPE_MAP+";");
				break;
			case NODE_PROCESS:
				target = parent.addElement("process");

				// set attribute for process node.
				String ref = getAttrValue("ref",id);
				target.addAttribute("ref", ref);
				// Only the three variable-setting processors receive keyNames and indexes.
				if(PROCESS_REF.equals(ref)||PROCESS_REF_CONSTANT.equals(ref)||PROCESS_REF_GLOBAL.equals(ref)){
					String keyNames = getAttrValue("keyNames",id);;
					target.addAttribute("keyNames", keyNames);
					String indexes = getAttrValue("indexes",id);;
					target.addAttribute("indexes", indexes);
				}
				break;
			case TEAM_PIPELINE:
				target = parent.addElement("pipeline");
				
				break;
			// The two process elements are siblings placed before and after multicast in the
			// parent. Child nodes go inside multicast only.
			case TEAM_MUTILCAST: //转化为multicast，前后各加一个process
				Element prf = parent.addElement("process");
				prf.addAttribute("ref", "multicastprocess");
				
				target = parent.addElement("multicast");
				
				Element prf2 = parent.addElement("process");
				prf2.addAttribute("ref", "pipelineprocess");
								
				break;
			case TEAM_TRY:
				target = parent.addElement("try");
				break;
			case TEAM_CATCH:
				target = parent.addElement("catch");
				target.addElement("exception").addText(getAttrValue("exception", id));
				break;
			case TEAM_FINALLY:
				target = parent.addElement("finally");
				break;
			case TEAM_FILTER:
				target = parent.addElement("filter");
				//filter里包含node和transition
				Element ndel = temp.element("NODE");
				Iterator it = ndel.elementIterator();
				while(it.hasNext()){
					Element tpel = (Element)it.next();
					//filter前的transition
					if("TRANSITION".equalsIgnoreCase(tpel.getName())){
						Element lineel = target.addElement("myHeader");
						lineel.addText((String)tpel.element("CONDITIONVALUE").getData());
						String parsetype = tpel.element("CONDITIONTYPE").getText();
						lineel.addAttribute("parseType", parsetype);
						lineel.addAttribute("serviceId", tpel.element("SERVICEID")==null?"":tpel.element("SERVICEID").getText());
						lineel.addAttribute("paramsIndexes", tpel.element("PARAMSINDEXES")==null?"":tpel.element("PARAMSINDEXES").getText());
						renderLineAttr(lineel,tpel,type);
						
					}else if("ITEM".equalsIgnoreCase(tpel.getName())&&NODE_FILTER!=Integer.valueOf(temp.element("TYPE").getText())){
						//递归之后的节点
						parseELItem(tpel,target);
					}
				}
				break;
			case TEAM_LOOP:
				target = parent.addElement("loop");
				
				Element loper = target.addElement("constant");
				loper.addText(getAttrValue("times", id));
				break;
			case TEAM_CHOICE:
				target = parent.addElement("choice");
				//when的第一个为孩子节点
				Element tpparent = null;
				// Every TRANSITION must be followed by another element, because the next() call
				// below takes it as the branch's first node.
				Element choicenode = temp.element("NODE");
				Iterator choiceit = choicenode.elementIterator();

				while(choiceit.hasNext()){
					Element tpel = (Element)choiceit.next();
					if("TRANSITION".equalsIgnoreCase(tpel.getName())){
						//创建when或者otherwise节点
						if(!"0".equalsIgnoreCase(tpel.element("CONDITION").getText())){
							tpparent = target.addElement("when");
							Element lineel = tpparent.addElement("myHeader");
							lineel.addText((String)tpel.element("CONDITIONVALUE").getData());
							String parsetype = tpel.element("CONDITIONTYPE").getText();
							lineel.addAttribute("parseType", parsetype);
							lineel.addAttribute("serviceId", tpel.element("SERVICEID")==null?"":tpel.element("SERVICEID").getText());
							lineel.addAttribute("paramsIndexes", tpel.element("PARAMSINDEXES")==null?"":tpel.element("PARAMSINDEXES").getText());
						}else{
							tpparent = target.addElement("otherwise");
						}
						
						//when的第一个子节点
						Element nodenext = (Element)choiceit.next();
						String nextnodeid = nodenext.element("ID").getText();
						// A first node of TYPE 16 is not converted, but the chain that follows it
						// is still appended.
						if("ITEM".equalsIgnoreCase(nodenext.getName())&&NODE_FILTER!=Integer.valueOf(nodenext.element("TYPE").getText())){
							//递归之后的节点
							parseELItem(nodenext,tpparent);
						}
						//获取when的后继串行节点
						appendPipelineNode(nextnodeid, temp, tpparent);
					}
				}
				
				// Copying, removing and re-adding the first otherwise moves it after every when,
				// whatever its input position.
				Element other = target.element("otherwise");
				if(other!=null){
					Element othercopy = other.createCopy();
					target.remove(other);
					target.add(othercopy);
				}else{
					System.err.println("选择组 name : "+name+" id : "+id+" 没有设置default！");
				}
				break;
			}
			
			if(target!=null){
				target.addAttribute("id", nameandid);
				renderAttr(target, id, type);
			}
			
			// Filter and choice have already converted their own children above, so the generic
			// recursion skips them to avoid a second copy.
			if(type!=TEAM_FILTER&&type!=TEAM_CHOICE){
				//递归节点
				List ll = temp.elements("NODE");
				if(ll!=null){
					for(int j=0;j<ll.size();j++){
						if(target!=null)parseELNode((Element)ll.get(j),target);
					}
				}
			}
	}
	
	/**
	 * 串行流程，循环获取该团队后继连通的普通节点
	 * @param currnodeid 该分支的某普通节点
	 * @param wfparent 工作流父节点
	 * @param camelparent 翻译后的父节点
	 */
	private void appendPipelineNode(String currnodeid,Element wfparent,Element camelparent){
		Element nodes = wfparent.element("NODE");//该复杂节点下所有子节点，
		Element trans = wfparent.element("TRANSITION");
		Iterator choicepipe = nodes.elementIterator();
		Iterator choicepipetrans = trans.elementIterator();
		Element tran=null;
		String fromid = null;
		String toid = null;
		String findnodeid = currnodeid;//参数和返回值，下一节点ID
		boolean findnodeflag = false;//是否找到目标节点
		while(choicepipetrans.hasNext()){
			tran = (Element)choicepipetrans.next();
			fromid = tran.element("ID_FROM").getText();
			if(fromid.equals(findnodeid)){
				toid = tran.element("ID_TO").getText();
				findnodeid = toid;
				findnodeflag = true;
				
				//当前普通节点
				while(choicepipe.hasNext()){
					Element nodeitem = (Element) choicepipe.next();
					if("ITEM".equalsIgnoreCase(nodeitem.getName())){
						if(nodeitem.element("ID").getText().equals(toid)){
							//递归转化当前普通节点
							parseELItem(nodeitem,camelparent);
							break;
						}
					}
				}
			}
			
			if(findnodeflag){
				appendPipelineNode(findnodeid,wfparent,camelparent);
				break;
			}
		}
	}
	
	/**
	 * Attributes are stored as "_task"+name+"_"+id; for example, uri of node 7 is "_taskuri_7". A
	 * missing element yields "", never null.
	 */
	public String getAttrValue(String name,String id){
		Element el = attrdom.getRootElement().element("instance-var");
		Element temp = el.element("_task"+name+"_"+id);
		if(temp!=null){
			return temp.getText();
		}
		return "";
	}
	/**
	 * Returns the text before the first "##" in expression/activityid-<id>/exp<id>. For example,
	 * "svcX##rest" gives "svcX". Any missing level or empty text yields "".
	 */
	public String getMapValue(String id){
		Element el = attrdom.getRootElement().element("expression");
		if(el!=null){
			Element temp = el.element("activityid-"+id);
			if(temp!=null){
				Element elexp = temp.element("exp"+id);
				if(elexp!=null){
					String expall = elexp.getTextTrim();
					if(expall!=null&&expall.length()>0){
						String[] strs = expall.split("##");
						if(strs.length>=1){
							return strs[0];
						}
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * 将可解析的变量拼成字符串
	 */
	private void constructVarInfo(){
		var = new StringBuffer();
		var.append(";");
		Element el = attrdom.getRootElement().element("instance-var");
		Iterator it = el.elementIterator();
		while(it.hasNext()){
			Element temp = (Element) it.next();
			// Skips per-node attributes, meaning names starting with "_task" that contain a later
			// "_", such as "_taskuri_7". Other names, even "_taskfoo", are appended:
			// <count>3</count> adds "count=3;".
			if(temp.getName().startsWith("_task")&&temp.getName().lastIndexOf("_")>0){
				//do nothing
			}else{
				var.append(temp.getName()).append("=").append(temp.getText()).append(";");
			}
		}
		
	}
	
	/**
	 * Copies every non-blank attribute listed for the type, except the ones the switch in
	 * parseELItem has already written.
	 */
	public void renderAttr(Element target,String id,int type){
		List ls = getAttrList(type);
		for(int i=0;i<ls.size();i++){
		   String attrname = (String)ls.get(i);
		   if(("uri".equalsIgnoreCase(attrname)||"index".equalsIgnoreCase(attrname))&&(type==NODE_FROM||type==NODE_TO||type==NODE_MAPPING)){
			   continue;
		   }else if("errorHandlerRef".equalsIgnoreCase(attrname)&&type==NODE_FROM){
			   continue;
		   }else if(("ref".equalsIgnoreCase(attrname)||"keyNames".equalsIgnoreCase(attrname)||"indexes".equalsIgnoreCase(attrname))&&type==NODE_PROCESS){
			   continue;
		   }else if("times".equalsIgnoreCase(attrname)&&type==TEAM_LOOP){
			   continue;
		   }else if("exception".equalsIgnoreCase(attrname)&&type==TEAM_CATCH){
			   continue;
		   }
		   if(getAttrValue(attrname, id)!=null&&getAttrValue(attrname, id).trim().length()>0){
			   target.addAttribute(attrname, getAttrValue(attrname, id));
		   }
		}
	}
	
	/**
	 * Copies, for each attribute name of the type, the text of the source child with that name. A
	 * missing child makes element() return null, and getText then fails.
	 */
	public void renderLineAttr(Element target,Element source,int type){
		List ls = getAttrList(type);
		for(int i=0;i<ls.size();i++){
			   String attrname = (String)ls.get(i);
			   target.addAttribute(attrname, source.element(attrname).getText());
			   
		}
	}
	
	/**
	 * Attribute names come from DynaAttribute.getChildNodeName for the given type code.
	 */
	public List getAttrList(int type){
		DynaAttributeInterFace daf = new DynaAttribute();
		return daf.getChildNodeName(type);
	}
	
	/**
	 * Drops everything through the first "?>" when an XML declaration appears. For example, "<?xml
	 * version='1.0'?><root/>" becomes "<root/>".
	 */
	private String matform(String org){
		if(org.indexOf("<?xml")>-1){
			org = org.substring(org.indexOf("?>")+2);
		}
		return org;
	}
	
	/**
	 * Manual check: a list is round-tripped through Java serialization and the Base64 helpers,
	 * then a template file is parsed.
	 */
	public static void main(String[] args){
		String str11 ="abc,";
		str11.split(",");
		System.out.print("===");
		
		
		List ls = new ArrayList();
		ls.add("hello");
		ls.add("world");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bos);
			oo.writeObject(ls);
			String temp = new MyBASE64Encoder().encode(bos.toByteArray());
			System.out.println("---write---"+temp);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(new MyBASE64Decoder().decodeBuffer(temp)));
			List ll = (List)ois.readObject();
			System.out.println("---read-----"+ll.get(0));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		TemplateParser tp = new TemplateParser();
		try {
			tp.parse(new File("d:/11.xml"));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
}
