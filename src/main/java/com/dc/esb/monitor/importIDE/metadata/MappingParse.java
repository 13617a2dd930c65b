/*
 * Collects parsed XML metadata documents and sorts each one by its root attributes into channel or
 * system request/response pairs keyed by id plus sdo, or into service documents keyed by root
 * element name. Callers feed every document through addMetadataFile first, because the later steps
 * read only the shared channels, sdos and metadataFile state. parse then asks both locations to
 * load service metadata, builds directed mapping configs with MappingTransfer.createConfig and
 * sends them to the out and in locations. notifyLoadMetadataFile sends the raw documents instead:
 * channel files go to the in location, system files to the out location, and service files and
 * metadata.xml go to both.
 */
package com.dc.esb.monitor.importIDE.metadata;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.CallBackStub;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.mapping.transfer.MappingTransfer;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MappingParse {
	private static final MyLog log= MyLogHelper.getFactory().getLog(MappingParse.class);
	
	/**
	 * Key is the channel or system id joined directly to the sdo id, so id "CH01" and sdo "S1"
	 * give "CH01S1". The request and response documents of one pair therefore merge into a single
	 * MappingPair.
	 */
	private Map<String,MappingPair> channels = new HashMap<String,MappingPair>();
	/**
	 * Service id (root element name, or the id given to addSdo) to serialized XML; a later
	 * document with the same id replaces the earlier one.
	 */
	private Map<String,String> sdos = new HashMap<String,String>();
	/**
	 * Serialized content of metadata.xml, sent under that file name to both locations.
	 */
	private String metadataFile = null;
	
	public String getMetadataFile() {
		return metadataFile;
	}
	public void setMetadataFile(String metadataFile) {
		this.metadataFile = metadataFile;
	}
	public MappingParse() {
		
	}
	
	/**
	 * Sorts a document by its root attributes. For example, from="CH01" fromtype="channel" to="S1"
	 * becomes the request of key "CH01S1". A fromtype other than sdo, channel or system is ignored
	 * without a log entry.
	 */
	public void addMetadataFile(Document doc,String fileName) {
		// metadata.xml is kept whole and is never sorted into pairs or services.
		if(fileName.equals("metadata.xml")) {
			setMetadataFile(this.getDocAsXML(doc));
			return;
		}
		Node root = doc.getDocumentElement() ;
		NamedNodeMap attris = root.getAttributes();
		// A root without attributes is logged and skipped.
		if(attris == null){
			log.debug("此配置文件不是元结构描述文件，不解析");
			return;
		}
		Node fromAttri = attris.getNamedItem("from");
		// A root with no from attribute is a service definition, stored under its element name.
		if(fromAttri == null){
			String serviceId = root.getNodeName() ;
			sdos.put(serviceId, getDocAsXML(doc));
			return;
		}
		String from = fromAttri.getNodeValue();
		Node toAttri = attris.getNamedItem("to") ;
		String to = toAttri.getNodeValue();
		Node fromTypeAttri = attris.getNamedItem("fromtype") ;
		String fromType = fromTypeAttri.getNodeValue();
		Node toTypeAttri = attris.getNamedItem("totype") ;
		String toType = toTypeAttri.getNodeValue();
		// Every branch passes the channel or system id first and the sdo second. An sdo-to-channel
		// response (to+from) therefore shares its key with the channel request (from+to). Any
		// totype other than channel is taken as a system request.
		if("sdo".equalsIgnoreCase(fromType)){
			if("channel".equalsIgnoreCase(toType)){
				//this is channel response meta
				addChannelResponse(to, from, getDocAsXML(doc),"channel",fileName);
			}else{
				//this is system request meta
				addChannelRequest(to, from, getDocAsXML(doc),"system",fileName);
			}
		}else if("channel".equalsIgnoreCase(fromType)){
			//this is channel request meta
			addChannelRequest(from, to, getDocAsXML(doc),"channel",fileName);
		}else if("system".equalsIgnoreCase(fromType)){
			//this is system response meta
			addChannelResponse(from, to, getDocAsXML(doc),"system",fileName);
		}
		
	}
	
	/**
	 * Creates the pair on first use, so its type is fixed by whichever document arrives first. A
	 * later request for the same key overwrites both the content and the file name.
	 */
	public void addChannelRequest(String id,String sdo,String request,String type,String requestName) {
		if(channels.get(id+sdo) == null) {
			channels.put(id+sdo, new MappingPair(id,sdo,type));
		}
		MappingPair pair = channels.get(id+sdo);
		pair.setRequest(request);
		pair.setRequestName(requestName);
	}
	
	/**
	 * Mirrors addChannelRequest for the response side, using the same key and the same
	 * first-writer type rule.
	 */
	public void addChannelResponse(String id,String sdo,String response,String type,String responseName) {
		if(channels.get(id+sdo) == null) {
			channels.put(id+sdo, new MappingPair(id,sdo,type));
		}
		MappingPair pair = channels.get(id+sdo);
		pair.setResponse(response);
		pair.setResponseName(responseName);
		
	}
	
	/**
	 * Writes into the same map that root-name service documents use, so it can replace one of
	 * them.
	 */
	public void addSdo(String id,String sdo) {
		sdos.put(id, sdo);
	}
	
	/**
	 * MappingPair用来缓存 头与sdo交换报文的映射关系
	 *
	 */
	class MappingPair {
		/**
		 * "channel" or "system" as passed by addMetadataFile; parse and notifyLoadMetadataFile
		 * throw on any other value, including null.
		 */
		private String type;
		private String name;
		private String sdo;
		/**
		 * Serialized XML; requestName below holds the source file name, which becomes the key when
		 * the files are sent.
		 */
		private String request;
		private String requestName;
		private String response;
		private String responseName;
		
		public MappingPair(){
			
		}
		
		public MappingPair(String name,String sdo,String type) {
			this.type = type;
			this.name = name;
			this.sdo = sdo;
		}

		/**
		 * Leaves type null, so a pair built this way would be rejected by parse.
		 */
		public MappingPair(String name,String sdo,String request,String response) {
			this.name = name;
			this.sdo = sdo;
			this.request = request;
			this.response = response;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getRequest() {
			return request;
		}
		public void setRequest(String request) {
			this.request = request;
		}
		public String getResponse() {
			return response;
		}
		public void setResponse(String response) {
			this.response = response;
		}
		public String getSdo() {
			return sdo;
		}
		public void setSdo(String sdo) {
			this.sdo = sdo;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		
	
		public String getRequestName() {
			return requestName;
		}
		public void setRequestName(String requestName) {
			this.requestName = requestName;
		}
		public String getResponseName() {
			return responseName;
		}
		public void setResponseName(String responseName) {
			this.responseName = responseName;
		}
		/**
		 * Debug text only; the file names and type are not included.
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(name+"-->"+sdo+"\n");
			buffer.append("request-->"+request+"\n");
			buffer.append("response-->"+response+"\n");
			return buffer.toString();
		}
		
	}
	
	/**
	 * One directed mapping: from and to are service ids and content is the config string that
	 * parse gets from MappingTransfer.
	 */
	class MappingResult {
		private String from;
		private String to;
		private String content;
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getTo() {
			return to;
		}
		public void setTo(String to) {
			this.to = to;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		
		public MappingResult(String from,String to,String content) {
			this.from = from;
			this.to = to;
			this.content = content;
		}
		
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(from+"-->"+to+"\n");
			buffer.append("content-->"+content+"\n");
			return buffer.toString();
		}
		
	}
	
	
	/**
	 * Each direction is mapped the way the data flows. A channel request maps name to sdo and its
	 * response maps sdo to name. A system response maps name to sdo and its request maps sdo to
	 * name. All results are gathered and then sent by notify in one batch.
	 */
	public void parse() throws Exception {
		notifyLoadMetadata();
		List<MappingResult> mappings = new ArrayList<MappingResult>();
		Iterator<String> pairIt = channels.keySet().iterator();
		Map<String,String> inFile = new HashMap<String,String>();
		Map<String,String> outFile = new HashMap<String,String>();
		inFile.put("metadata.xml", metadataFile);
		outFile.put("metadata.xml", metadataFile);
		while(pairIt.hasNext()) {
			MappingPair pair = channels.get(pairIt.next());
			String name = pair.getName();
			String sdo = pair.getSdo();
			// Exact-case comparison; addMetadataFile only ever passes the lowercase literals, so
			// the values match.
			if("system".equals(pair.getType())) {
				if (pair.getResponseName() == null || "".equals(pair.getRequestName())){
					log.debug(pair.getType()+" ["+pair.name+"] has no response mapping config");
				} else{
					// The sdo document is looked up by the pair's sdo id; when no service document
					// with that id was added, null is passed.
					String mapping = MappingTransfer.createConfig(pair.getResponse(), sdos.get(sdo));
					mappings.add(new MappingResult(name, sdo, mapping));
					outFile.put(pair.getResponseName(), pair.getResponse());
				}
				if (pair.getRequest() == null || "".equals(pair.getRequest())){
					log.debug(pair.getType()+" ["+pair.name+"] has no request mapping config");
				} else{
					String resMapping = MappingTransfer.createConfig(sdos.get(sdo), pair.getRequest());
					mappings.add(new MappingResult(sdo, name, resMapping));
					outFile.put(pair.getRequestName(), pair.getRequest());
				}
				outFile.put("service_"+sdo+".xml", sdos.get(sdo));
			}else if("channel".equals(pair.getType())) {
				if (pair.getRequest() == null || "".equals(pair.getRequest())){
					log.debug(pair.getType()+" ["+pair.name+"] has no request mapping config");
				} else{
					String mapping = MappingTransfer.createConfig(pair.getRequest(),sdos.get(sdo));
					mappings.add(new MappingResult(name,sdo,mapping));
					inFile.put(pair.getRequestName(), pair.getRequest());
				}
				if (pair.getResponse() == null || "".equals(pair.getResponse())){
					log.debug(pair.getType()+" ["+pair.name+"] has no response mapping config");
				} else{
					String resMapping = MappingTransfer.createConfig(sdos.get(sdo),pair.getResponse());
					mappings.add(new MappingResult(sdo,name,resMapping));
					inFile.put(pair.getResponseName(), pair.getResponse());
				}
				inFile.put("service_"+sdo+".xml", sdos.get(sdo));
			}else {
				// Thrown before notify, so no mapping at all is sent if any pair has an unknown
				// type.
				throw new Exception("unsupport system type");
			}
		}
		
		notify(mappings);
		
	}
	
	/**
	 * Files are keyed by their source file name, so two documents with the same name leave only
	 * the last one read. Every service document is sent to both locations, whether or not a pair
	 * refers to it.
	 */
	public void notifyLoadMetadataFile() throws Exception {
		Iterator<String> pairIt = channels.keySet().iterator();
		Map<String,String> inFile = new HashMap<String,String>();
		Map<String,String> outFile = new HashMap<String,String>();
		inFile.put("metadata.xml", metadataFile);
		outFile.put("metadata.xml", metadataFile);
		while(pairIt.hasNext()) {
			MappingPair pair = channels.get(pairIt.next());
			String name = pair.getName();
			String sdo = pair.getSdo();
			if("system".equals(pair.getType())) {
				// A null or empty file name means that side was never loaded, so it is left out.
				if(pair.getRequestName() != null && !"".equals(pair.getRequestName())){
					outFile.put(pair.getRequestName(), pair.getRequest());
				}
				if(pair.getResponseName() != null && !"".equals(pair.getResponseName())){
					outFile.put(pair.getResponseName(), pair.getResponse());
				}
			}else if("channel".equals(pair.getType())) {
				if(pair.getRequestName() != null && !"".equals(pair.getRequestName())){
					inFile.put(pair.getRequestName(), pair.getRequest());
				}
				if(pair.getResponseName() != null && !"".equals(pair.getResponseName())){
					inFile.put(pair.getResponseName(), pair.getResponse());
				}
			}else {
				throw new Exception("unsupport system type");
			}
		}
		Iterator<String> sdoIt = sdos.keySet().iterator();
		while(sdoIt.hasNext()){
			String sdo = sdoIt.next();
			inFile.put("service_"+sdo+".xml", sdos.get(sdo));
			outFile.put("service_"+sdo+".xml", sdos.get(sdo));
		}
		
		// The in location is sent first; if that send throws, the out location is not sent.
		notifyMetadataFile(inFile, GlobalParam.getInstance().getCurInLoc());
		notifyMetadataFile(outFile, GlobalParam.getInstance().getCurOutLoc());

	}
	
	
	/**
	 * Builds one admin message holding a "files" array. Each struct carries fileName, content and
	 * location, declared as string fields of length 50, 4000 and 50. The message is packed by
	 * NewConvertUtil and handed to the manager, addressed to toLocation through MXSD_DISTINCT_TO.
	 * Exceptions propagate to the caller.
	 */
	private void notifyMetadataFile(Map<String,String> fileMap,String toLocation) throws Exception{
					// send the metadata files to the given location
					CompositeData metaConfig = new CompositeData();
					metaConfig.addArray("files", new Array());
					Iterator<String> inFileIt = fileMap.keySet().iterator();
					while (inFileIt.hasNext()){
						String name = inFileIt.next();
						String file = fileMap.get(name);
						CompositeData fileCd = new CompositeData();
						Field fileName =new Field(new FieldAttr(FieldType.FIELD_STRING,50));
						Field content = new Field(new FieldAttr(FieldType.FIELD_STRING,4000));
						Field location = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
						fileName.setValue(name);
						content.setValue(file);
						location.setValue(toLocation);
						fileCd.addField("fileName",fileName);
						fileCd.addField("content", content);
						fileCd.addField("location", location);
						metaConfig.getArray("files").addStruct(fileCd);
					}
					NewConvertUtil util = new NewConvertUtil();
					byte[] request = util.pack(metaConfig);
					Properties prop = new Properties();
					prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
					prop.setProperty("MXSD_DISTINCT_TO", toLocation);
					prop.setProperty("MXSD_ADD_METADATA_METHOD","add");
					prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_METADATA_CONFIG_FILE");
					ManagerFactory.getManager().process(request, prop);
				}
	
	/**
	 * Sends an empty LOAD_SERVICE_MET callback to the out location, then to the in location. Any
	 * Throwable is logged at info and swallowed, so the second call and the rest of parse still
	 * run.
	 */
	public void notifyLoadMetadata() throws Exception {
		CallBackStub stub = new CallBackStub();
		try {
			Properties prop=new Properties();
			byte[] request = "".getBytes();
			stub.callback(GlobalParam.getInstance().getCurOutLoc(), "LOAD_SERVICE_MET", prop, request);
		}catch(Throwable th){
			if( log.isInfoEnabled() ){
				log.info("通知Location:["+GlobalParam.getInstance().getCurOutLoc()+"]异常");
			}
		}
		try {
			Properties prop=new Properties();
			byte[] request = "".getBytes();
			stub.callback(GlobalParam.getInstance().getCurInLoc(), "LOAD_SERVICE_MET", prop, request);
		}catch(Throwable th){
			if( log.isInfoEnabled() ){
				log.info("通知Location:["+GlobalParam.getInstance().getCurInLoc()+"]异常");
			}
		}
	}
	
	/**
	 * Serializes the whole DOM with the Xerces XMLSerializer. On failure it logs at debug and
	 * returns "", which parse's emptiness checks treat as an absent request or response.
	 */
	private String getDocAsXML(Document doc){
		String xml = "";
		try {
			StringWriter sw = new StringWriter();
			OutputFormat of = new OutputFormat(doc);
			XMLSerializer serial = new XMLSerializer(sw,of);
			serial.asDOMSerializer();
			serial.serialize(doc);
			sw.flush();
			xml = sw.toString();
			// Closing after toString is harmless, since StringWriter keeps its buffer.
			sw.close(); 
		}catch(Exception e){
			log.debug(e,e);
		} 
		return xml;
	}
	
	/**
	 * Dumps every pair and every service document at debug level.
	 */
	public void println() {
		Iterator<String> pairIt = channels.keySet().iterator();
		while(pairIt.hasNext()) {
			MappingPair pair = channels.get(pairIt.next());
			log.debug(pair);
		}
		Iterator<String> sdoIt = sdos.keySet().iterator();
		while(sdoIt.hasNext()) {
			log.debug("****************************");
			String sdo = sdoIt.next();
			log.debug("**********"+sdo);
			log.debug(sdos.get(sdo));
			log.debug("****************************");
		}
	}
	
	/**
	 * Builds a mappingList array of fromService/toService/mapping structs. The array is packed
	 * once and sent with ADD_MAPPING_CONFIG to the out location, then the in location.
	 */
	private void notify(List<MappingResult> mappings) throws Exception {
		if(mappings != null) {
			CompositeData cd = new CompositeData();
			Array array = new Array();
			cd.addArray("mappingList", array);
			
			Iterator<MappingResult> rsIt = mappings.iterator();
			while(rsIt.hasNext()) {
				MappingResult mapping = rsIt.next();
				CompositeData mapCd = new CompositeData();
				Field from = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
				Field to = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
				Field map = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
				from.setValue(mapping.getFrom());
				to.setValue(mapping.getTo());
				try{
					// The content is URL-encoded as UTF-8. If encoding fails, the error is logged
					// and the mapping field stays unset while the struct is still added.
					map.setValue(URLEncoder.encode(mapping.getContent(),"utf-8"));
				}catch(Exception e){
					log.error(e,e);
				}
				mapCd.addField("fromService", from);
				mapCd.addField("toService", to);
				mapCd.addField("mapping", map);
				array.addStruct(mapCd);
			}
			NewConvertUtil util = new NewConvertUtil();
			byte[] request = util.pack(cd);
			Properties prop = new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE","ADD_MAPPING_CONFIG");
			prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
			// The out location's failure is logged and swallowed so the in location is still
			// tried.
			try {
				byte[]result=ManagerFactory.getManager().process(request,prop);
				// The reply is decoded as UTF-8 only to log it; a null reply is ignored.
				if (result!=null){
					String resultStr=new String(result,"utf-8");
					log.debug("通知out容器更新mapping:"+resultStr);
				}
			}catch(Exception e){
				if( log.isErrorEnabled() )
					log.error(e,e);
			}
			Properties prop2 = new Properties();
			prop2.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop2.setProperty("MXSD_ADMIN_SUB_TYPE","ADD_MAPPING_CONFIG");
			prop2.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
			try {
				byte[]result=ManagerFactory.getManager().process(request,prop2);
				if (result!=null){
					String resultStr=new String(result,"utf-8");
					log.debug("通知in容器更新mapping:"+resultStr);
				}
			}catch(Exception e){
				if( log.isErrorEnabled() )
					log.error(e,e);
			}
		}
	}
	
	
	

}
