/*
 * Writes channel/mapping/mapping_config.xml from metadata structures. transform walks each
 * MappingObject from TransformConfig and gets the channel, service-system and service (SDO)
 * structures from MetaStructManagerImpl for the node type. For each entry it writes a tran element
 * with request, response and error sections. mapping2sdo and mapping2system walk the target
 * structure and match nodes to the source by metadataid. They write item elements holding an "in"
 * path expression, or hand array cases to ArrayMappingTransformer. The writer and maps fields are
 * shared by all helpers and are only valid while transform runs.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * 该类主要用于元数据结构管理对象到配置对象的转换
 * 
 */
public class MappingConfigTransformer {
	private static MyLog log = MyLogHelper.getFactory().getLog(MappingConfigTransformer.class);
	
	private static String MAPPING_CONFIG_FILE_NAME = "mapping_config.xml";
	
	/**
	 * Base folder for the output, the JVM working directory by default; setChannelPath changes it
	 * and must be called before transform.
	 */
	private String channel_mappingrule_file_dir = System.getProperty("user.dir");
	
	private TransformConfig config;
	
	/**
	 * Opened by transform and written to by every helper, including the ArrayMappingTransformer
	 * calls that receive it.
	 */
	private Writer writer;
	
	/**
	 * Created on first getInstance call, inside a lock on the class.
	 */
	private static MappingConfigTransformer transformer = null;
	
	/**
	 * Node names that add no segment to a path. The traversals match them case-sensitively, while
	 * filterNodeName lowercases first. For example, a field ACCT inside "data" gets the path
	 * ".ACCT", not ".data.ACCT".
	 */
	private static ArrayList<String> filterNames = new ArrayList<String>();
	
	/**
	 * Lookup keys for findNode: match on the metadataid attribute or on the node name.
	 */
	private static final String LOCATION_METADATAID = "metadataid";
	
	private static final String LOCATION_METANODENAME = "metanodename";
	
	public void setChannelPath(String channelRoot){
		this.channel_mappingrule_file_dir = channelRoot;
	}
	static{
		filterNames.add("struct");
		filterNames.add("data");
		filterNames.add("fixmap");
		filterNames.add("service");
	}
	/**
	 * Fails if TransformConfig cannot be obtained, so getInstance propagates the exception and the
	 * singleton stays unset.
	 */
	protected MappingConfigTransformer() throws Exception{
		config = TransformConfig.getInstance();
	}
	
	public static MappingConfigTransformer getInstance() throws Exception {
		if (transformer == null){
			synchronized (MappingConfigTransformer.class) {
				if (transformer == null){
					transformer = new MappingConfigTransformer();
				}
			}
		}
		return transformer;
	}
	
	/**
	 * Pairs each source section with its target section. Put by mapping2sdo and mapping2system,
	 * read by the traversals so arrayMapping gets the struct on the other side.
	 */
	private HashMap<IMetaNode, IMetaNode> maps = new HashMap<IMetaNode, IMetaNode>();
	
	/**
	 * Always returns true when it completes. A LoadException from any mapping is logged as a
	 * warning and rethrown, which stops the whole run.
	 */
	public boolean transform() throws IOException, LoadException{
		if (log.isDebugEnabled()){
			log.debug("begin to transform config from "+
					" metadata to channel mapping component.");
		}
		File parentDir = new File(channel_mappingrule_file_dir + File.separator + "channel" + File.separator + "mapping");
		if (!parentDir.exists()){
			if (log.isDebugEnabled()){
				log.debug("Directory " + parentDir + " does not exist, begining to create it");
			}
			parentDir.mkdirs();
			if (log.isDebugEnabled()){
				log.debug("Create directory " + parentDir + " finish.");
			}
		}
		File ruleFile = new File(parentDir,MAPPING_CONFIG_FILE_NAME);
		// The file is rebuilt from scratch on each run.
		if (ruleFile.exists()){
			ruleFile.delete();
		}
		// The bytes are UTF-8 to match the declaration written next.
		writer = new OutputStreamWriter(new FileOutputStream(ruleFile), "UTF-8");		
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		
		writer.write("\n  <mapping-config>");
		ArrayList<MappingObject> mappingObjects = this.config.getAllMapping();
		for (int i=0;i<mappingObjects.size();i++){
			MappingObject object = mappingObjects.get(i);
			String fromid = object.getFromid();
			String toid = object.getToid();
			String tranid = object.getProperty("tranid");
			String shouldMapping = object.getProperty("shouldmapping");
			// A missing or blank shouldmapping means true. Any value other than "true" (any letter
			// case), for example "no", disables output. The structures are still looked up first,
			// so a lookup failure still aborts.
			shouldMapping = (shouldMapping == null || shouldMapping.trim().length()==0) ? "true" : shouldMapping;
			boolean mappingFlag = Boolean.parseBoolean(shouldMapping);
			int nodeType = ESBConfig.getConfig().getNodeType();
			// On an IN node the channel is the fromid. On an OUT node it comes from the channelid
			// property; if that is blank, only an error is logged and writing goes on.
			String channelid = fromid;
			if (nodeType == ContainerConstants.ESB_OUT_NODE){
				channelid = object.getProperty("channelid");
				if (channelid== null || channelid.trim().length() == 0){
					log.error("You have not configure [channelid] attribute for mapping from " + fromid + " to " + toid);
				}
			}
			try {
				// IN node: the request maps the channel structure into the SDO request. The
				// response and error sections map the SDO sections into the service-system
				// structure.
				if (nodeType == ContainerConstants.ESB_IN_NODE){
					IMetaNode channelStruct = MetaStructManagerImpl.getInstance().getChannelMetaStruct(fromid, toid);
					IMetaNode systemStruct = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct(toid, fromid);
					IMetaNode sdoStruct = MetaStructManagerImpl.getInstance().getServiceMetaStruct(toid);
					if (mappingFlag){
						writer.write("\n <tran id=\"" + tranid + "\" channel=\"" + channelid + "\" >");
						mapping2sdo(channelStruct,sdoStruct,"request",object);
						mapping2system(sdoStruct,systemStruct,"response",object);
						mapping2system(sdoStruct,systemStruct,"error",object);
						writer.write("\n  </tran>");
					}
				}
				else if (nodeType == ContainerConstants.ESB_OUT_NODE){
					IMetaNode channelStruct = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct(fromid, toid);
					IMetaNode systemStruct = MetaStructManagerImpl.getInstance().getChannelMetaStruct(toid, fromid);
					IMetaNode sdoStruct = MetaStructManagerImpl.getInstance().getServiceMetaStruct(fromid);
					if (mappingFlag){
						writer.write("\n <tran id=\"" + tranid + "\" channel=\"" + channelid + "\" >");
						mapping2system(sdoStruct,channelStruct,"request",object);
						mapping2sdo(systemStruct,sdoStruct,"response",object);
						mapping2sdo(systemStruct,sdoStruct,"error",object);
						writer.write("\n  </tran>");
					}
				}
				else {
					throw new LoadException("unsupport node typ!");
				}
			} catch (LoadException e) {
				log.warn(e.getMessage());
				throw e;
			}
		}
		writer.write("\n  </mapping-config>");
		writer.flush();
		writer.close();
		if (log.isDebugEnabled()){
			log.debug("transform config finish");
		}
		return true;
	}
	
	/**
	 * The target is the system-side node chosen by getSystemMappingNode. The source is the SDO
	 * child named after mappingType, and the walk goes over the target. When the target node is
	 * null, as for an error section with no abnormal branch, the whole section is omitted.
	 */
	private void mapping2system(IMetaNode sdoStruct,IMetaNode systemStruct,
			String mappingType,MappingObject mappingObject) throws IOException{
		if (log.isDebugEnabled()){
			log.debug("begin to create "+mappingType+" mapping.");
		}
		String base = "default";
		String dict = null;
		IMetaNode sdoInnerStruct = null;
		if (mappingType.equals("request")){
			dict = mappingObject.getRequestDict();
			sdoInnerStruct = getSDOInnerStruct(sdoStruct, "request");
		}
		else if (mappingType.equals("response")){
			dict = mappingObject.getResponseDict();
			sdoInnerStruct = getSDOInnerStruct(sdoStruct, "response");
		}
		else if (mappingType.equals("error")){
			dict = mappingObject.getErrorDict();
			sdoInnerStruct = getSDOInnerStruct(sdoStruct, "error");
		}
		IMetaNode mappingNode = getSystemMappingNode(systemStruct, mappingType);
		if (mappingNode != null){
			if (dict != null && dict.trim().length() != 0){
				writer.write("\n <"+mappingType+"-mapping base=\""+ base +"\""+ " dict = \"" + dict + "\">");
			}
			else{
				writer.write("\n <"+mappingType+"-mapping base=\""+ base +"\">");
			}
			maps.put(sdoInnerStruct, mappingNode);
			_travalSystemStruct(sdoInnerStruct,mappingNode,"");
			writer.write("\n </"+mappingType+"-mapping>");
		}
		if (log.isDebugEnabled()){
			log.debug("end to create "+mappingType+" mapping.");
		}
	}

	/**
	 * Request and response use the "normal" switch branch, or the whole structure when there is
	 * none. Error uses only the "abnormal" branch and returns null when it is absent.
	 */
	private IMetaNode getSystemMappingNode(IMetaNode systemStruct,
			String mappingType) {
		IMetaNode mappingNode = null;
		if (mappingType.equals("request")){
			mappingNode = TransformerHelper.getSwitchMetaNodes(systemStruct).get("normal"); 
			mappingNode = (mappingNode==null?systemStruct:mappingNode);
		}
		else if (mappingType.equals("response")){
			mappingNode = TransformerHelper.getSwitchMetaNodes(systemStruct).get("normal");
			mappingNode = (mappingNode==null?systemStruct:mappingNode);
		}
		else if (mappingType.equals("error")){
			mappingNode = TransformerHelper.getSwitchMetaNodes(systemStruct).get("abnormal");
			if (mappingNode == null){
				log.warn("There is no abnormal node in " + systemStruct);
			}
		}
		return mappingNode;
	}
	
	/**
	 * The source node comes from getSystemMappingNode, and the target is the matching SDO section.
	 * Traversal walks the target, so every target field with a metadataid must exist in the
	 * source.
	 */
	private void mapping2sdo(IMetaNode channelStruct,IMetaNode sdoStruct,
			String mappingType,MappingObject mappingObject) throws IOException{
		if (log.isDebugEnabled()){
			log.debug("begin to create "+mappingType+" mapping.");
		}
		String base = "default";
		String dict = null;
		if (mappingType.equals("request")){
			dict = mappingObject.getRequestDict();
		}
		else if (mappingType.equals("response")){
			dict = mappingObject.getResponseDict();
		}
		else if (mappingType.equals("error")){
			dict = mappingObject.getErrorDict();
		}
		IMetaNode sourceStruct = getSystemMappingNode(channelStruct, mappingType);
		if (sourceStruct != null){
			if (dict != null && dict.trim().length() != 0){
				writer.write("\n<"+mappingType+"-mapping base=\""+ base +"\""+ " dict=\"" + dict + "\">");
			}
			else{
				writer.write("\n<"+mappingType+"-mapping base=\""+ base +"\">");
			}
			
			IMetaNode targetStruct = getSDOInnerStruct(sdoStruct,mappingType);			
			maps.put(sourceStruct, targetStruct);
			_travalSDOStruct(targetStruct,sourceStruct,".");
			writer.write("\n</"+mappingType+"-mapping>");
		}
		if (log.isDebugEnabled()){
			log.debug("end to create "+mappingType+" mapping.");
		}
	}
	
	/**
	 * Returns the first direct child whose name matches case-insensitively, or null when none
	 * does; deeper levels are not searched.
	 */
	private IMetaNode getSDOInnerStruct(IMetaNode sdoStruct,String nodeName){
		IMetaNode requestStruct = null;
		List<IMetaNode> children = sdoStruct.getChildren();
		for (int i=0;i<children.size();i++){
			IMetaNode child = children.get(i);
			if (child.getMetaNodeName().equalsIgnoreCase(nodeName)){
				requestStruct = child;
				break;
			}
		}
		return requestStruct;
	}
	
	/**
	 * Walks the SDO target. Nodes without a metadataid are containers and are only recursed into.
	 * A node with a metadataid must have a source node with the same id, or IOException is thrown.
	 * Path example: children BODY (no id) then AMOUNT (with id) give ".BODY.AMOUNT", written as
	 * "BODY.AMOUNT".
	 */
	private void _travalSDOStruct(IMetaNode sdoStruct, 
			IMetaNode channelStruct,String parentPath) throws IOException{
		// Both "" and "." mean top level, so every path starts with "." and item names drop that
		// first character.
		parentPath = (parentPath == null)|| parentPath.equals("") 
			|| parentPath.equals(".")?"" : parentPath;
		List<IMetaNode> children = sdoStruct.getChildren();
		for (int i=0;i<children.size();i++){
			IMetaNode node = children.get(i);
			Properties attributes = node.getAttributes();
			String nodeName = node.getMetaNodeName();
			String metaDataid = attributes.getProperty(LOCATION_METADATAID);
			String nodeNameWithPath = parentPath;
			if (!filterNames.contains(nodeName)){
				nodeNameWithPath += "."+nodeName;
			}
			if (metaDataid == null 
					|| metaDataid.trim().length() == 0){
				_travalSDOStruct(node,channelStruct,nodeNameWithPath);
			}
			else{
				IMetaNode mappingNode = findNode(channelStruct,metaDataid);
				if (mappingNode != null){
					// The virtual flag and expression come from the source node found in the
					// channel structure, not from the target.
					String bevirtual = mappingNode.getAttributes().getProperty("bevirtual","false");
					String expression = mappingNode.getAttributes().getProperty("expression","");
					if (arrayMapping(node,mappingNode,
							maps.get(channelStruct),channelStruct)){
						String targerArrayAttr = attributes.getProperty("array");
						boolean targetIsArrayItem = (targerArrayAttr != null && targerArrayAttr.trim().length() > 0);
						String sourceArrayAttr = mappingNode.getAttributes().getProperty("array");
						boolean sourceIsArrayItem = (sourceArrayAttr != null && sourceArrayAttr.trim().length() >0);
						// When both sides are arrays, this return also skips the remaining
						// siblings at this level. A one-sided array case falls through and writes
						// no item.
						if (targetIsArrayItem && sourceIsArrayItem){
							// array mapping complete, no need to create data mapping.							
							return;
						}
					}
					else{
						// A non-virtual source without an expression gets "in" plus its path in
						// the source. A virtual one without an expression gets the empty string
						// literal and a warning.
						if (bevirtual.equalsIgnoreCase("false") && 
								(expression==null || expression.trim().length() == 0)){
							// 只有非虚拟节点去找对应的metadataid
							expression = "in"+getXpathInSourceStruct(channelStruct,metaDataid,"");
						}
						else if (bevirtual.equalsIgnoreCase("true") && 
								(expression==null||expression.trim().length() == 0)){
							log.warn("data with name "+ nodeNameWithPath +" has no exrepssion,the default expression is \"\"");
							expression = "\"\"";
						}
						writer.write("\n <item name=\""+ nodeNameWithPath.substring(1)+"\">");
						writer.write(expression);
						writer.write("</item>");
					}
				}
				else{
					throw new IOException("in sdo struct with path " + nodeNameWithPath
							+ "has no same metadata reference named " + metaDataid + "in struct " + channelStruct);
				}
			}
		}
	}
	
	/**
	 * Returns true and delegates when either node has a non-blank array attribute: array to array,
	 * field to array item, or array item to field. False means the caller writes a plain item.
	 */
	private boolean arrayMapping(IMetaNode targetNode,IMetaNode sourceNode,
			IMetaNode targetStruct, IMetaNode sourceStruct) throws IOException{
		Properties attributes = targetNode.getAttributes();
		String targerArrayAttr = attributes.getProperty("array");
		boolean targetIsArrayItem = (targerArrayAttr != null && targerArrayAttr.trim().length() > 0);
		// 1. 目标txt元数据节点中是array的item
		// 2. 源doc元数据节点中是array的item
		String sourceArrayAttr = sourceNode.getAttributes().getProperty("array");
		boolean sourceIsArrayItem = (sourceArrayAttr != null && sourceArrayAttr.trim().length() >0);
		if (targetIsArrayItem && sourceIsArrayItem){
			// 完成数组映射
			ArrayMappingTransformer.arrayMapping2Array(targetNode, sourceNode, targetStruct, sourceStruct, this.writer);
			return true;
		}
		else if (targetIsArrayItem){
			// 独立字段映射到数组
			ArrayMappingTransformer.fieldMapping2ArrayItem(targetNode, sourceNode, targetStruct, sourceStruct, this.writer);
			return true;
		}
		else if (sourceIsArrayItem){
			// 数组映射到独立字段
			ArrayMappingTransformer.arrayMapping2Field(targetNode, sourceNode, targetStruct, sourceStruct, this.writer);
			return true;
		}
		return false;
	}
	
	/**
	 * Depth-first, pre-order search of the descendants of struct, not struct itself; the first
	 * match wins and null means none. The metadataid match is case-sensitive.
	 */
	private IMetaNode findNode(IMetaNode struct, String flag, String location){
		List<IMetaNode> children = struct.getChildren();
		for (int i=0;i<children.size();i++){
			IMetaNode child = children.get(i);
			String indexValue = null;
			if (location.equals(LOCATION_METADATAID)){
				indexValue = child.getAttributes().getProperty(LOCATION_METADATAID);
			}
			else if (location.equals(LOCATION_METANODENAME)){
				indexValue = child.getMetaNodeName();
			}
			
			if (indexValue != null && indexValue.equals(flag)){
				return child;
			}
			IMetaNode node = findNode(child,flag,location);
			if (node != null){
				return node;
			}
		}
		return null;
	}
	
	private IMetaNode findNode(IMetaNode struct,String metaDataID){
		return findNode(struct, metaDataID, LOCATION_METADATAID);
	}
	
	/**
	 * Walks the system target and recurses into every child after handling it, except after a
	 * one-sided array case. Virtual nodes and nodes without a metadataid get no item but are still
	 * walked.
	 */
	private void _travalSystemStruct(IMetaNode sdoStruct, 
			IMetaNode systemStruct,String parentPath) throws IOException{
		parentPath = (parentPath == null)|| parentPath.equals("") 
			|| parentPath.equals(".")?"" : parentPath;
		List<IMetaNode> children = systemStruct.getChildren();
		for (int i=0;i<children.size();i++){
			IMetaNode node = children.get(i);
			Properties attributes = node.getAttributes();
			
			String beVirtual = attributes.getProperty("bevirtual","false");
			String metaDataid = attributes.getProperty(LOCATION_METADATAID);
			String metaNodeName = node.getMetaNodeName();
			String nodeNameWithPath = parentPath;
			if (!filterNames.contains(metaNodeName)){
				nodeNameWithPath += "."+metaNodeName;
			}
			if (metaDataid != null && metaDataid.length()!=0
					&& beVirtual.equalsIgnoreCase("false")){
				// step 1: 通用的数组元素间映射
				IMetaNode sourceNode = findNode(sdoStruct, metaDataid);
				// If no source node has the id, step 2 runs. The path lookup there also fails, so
				// the empty string literal is written instead of raising an error.
				if (sourceNode != null 
						&& arrayMapping(node, sourceNode, 
								maps.get(sdoStruct), sdoStruct)){
					// 完成数组映射, 配置完毕直接配置处理下一个节点.
					String targerArrayAttr = attributes.getProperty("array");
					boolean targetIsArrayItem = (targerArrayAttr != null && targerArrayAttr.trim().length() > 0);
					String sourceArrayAttr = sourceNode.getAttributes().getProperty("array");
					boolean sourceIsArrayItem = (sourceArrayAttr != null && sourceArrayAttr.trim().length() >0);
					if (targetIsArrayItem && sourceIsArrayItem){
						// array mapping complete, no need to create data mapping.							
						return;
					}
					// Skips recursion into the array node, since ArrayMappingTransformer has
					// written its content.
					continue;
				}
				else{
					// step 2: 非数组映射处理
					String expression = node.getAttributes().getProperty("expression","");
					if (expression == null || expression.trim().length() == 0){
						// This lookup ignores letter case, while findNode above does not.
						String xpathInSourceStruct = getXpathInSourceStruct(sdoStruct, metaDataid, "");
						if (xpathInSourceStruct == null){
							if (log.isInfoEnabled()){
								log.info("not found metadataid named " + metaDataid 
										+" referenced in struct "+sdoStruct+",use default expression.");
							}
							expression = "\"\"";
						}
						else{
							expression = "in"+ xpathInSourceStruct;
						}
					}
					
					writer.write("\n <item name=\""+ nodeNameWithPath.substring(1)+"\">");
					writer.write(expression);
					writer.write("</item>");
				}
			}
			_travalSystemStruct(sdoStruct,node,nodeNameWithPath);
		}
	}
	
	/**
	 * Builds the dotted path of the node carrying metadataid (case-insensitive). The root adds
	 * only "/". Each descendant adds "." plus its name, unless the name is filtered. Trace: root,
	 * child "data", grandchild ACCT gives "/" then "/" then "/.ACCT", returned as ".ACCT", so the
	 * expression is "in.ACCT". A matching root gives "".
	 */
	private String getXpathInSourceStruct(IMetaNode struct, String metadataid, String parentPath){
		String xpath = null;
		Properties attrs = struct.getAttributes();
		String metanodename = struct.getMetaNodeName();
		metanodename = filterNodeName(metanodename);
		if (parentPath == null || parentPath.trim().length() == 0){
			xpath = "/";
		}
		else{
			xpath = parentPath + metanodename;
		}
		
		String metadataidattr = attrs.getProperty(LOCATION_METADATAID);
		if (metadataidattr != null && metadataidattr.trim().length() > 0
				&& metadataidattr.equalsIgnoreCase(metadataid)){
			return xpath.substring(1);
		}
		List<IMetaNode> children = struct.getChildren();
		for (int i=0;i<children.size();++i){
			IMetaNode child = children.get(i);
			String xpathInSourceStruct = getXpathInSourceStruct(child, metadataid, xpath);
			if (xpathInSourceStruct != null){
				return xpathInSourceStruct;
			}
		}
		return null;
	}
	
	/**
	 * Lowercases before checking the filter, so "Struct" is dropped too; otherwise returns the
	 * name with a leading dot and its case kept.
	 */
	private String filterNodeName(String metanodename) {
		String nameInXpath = metanodename;
		if (filterNames.contains(nameInXpath.toLowerCase())){
			return "";
		}
		else{
			return "."+metanodename;
		}
	}
	
}
