/*
 * Imports service metadata from XML documents and zip archives into the metadata store through
 * MetadataImportDao. The zip entry points parse each .xml entry and register it with a
 * MappingParse. They collect the service ids whose old metadata is deleted first, then feed every
 * document not named metadata.xml to the single-document doImport, and finally tell MappingParse
 * to reload. A root carrying both totype and fromtype attributes goes to ASMImporter. Otherwise
 * the root name becomes the service id and each child element becomes a metadata type, whose
 * element tree is stored as nodes with bracketed index paths. addMetadataFile stages into shared
 * instance fields that submit later consumes, so entries must be added before submit is called.
 */
package com.dc.esb.monitor.importIDE.metadata;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.description.CreateMetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.manager.MoreFileImport;
import com.dc.esb.monitor.impls.service.MetadataManSvc;
import com.dc.esb.monitor.importIDE.metadata.dao.MetadataImportDao;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataInfo;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataNode;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataType;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDAImporter {

    private static final MyLog log = MyLogHelper.getFactory().getLog(SDAImporter.class);

    /**
     * Timestamp text set at the start of every single-document import and appended to the
     * descriptions of the info and type records written during that import.
     */
    private String dateStr;
    /**
     * Root element name of the document being imported; insertRootNode reads it through
     * getServiceId, so doImport sets it before any type is processed.
     */
    private String serviceId; 
    /**
     * Folder under the ESB install root where addMetadataFile writes nested zip entries before
     * reading their configurations.
     */
    static String UPLOAD_DIR=ESBConfig.getConfig().getInstallRoot() + File.separator + "uploadImport";
    /**
     * These three fields are filled by addMetadataFile and drained by submit; the two zip-file
     * doImport methods declare same-named locals and leave these fields untouched.
     */
    MappingParse mappingParse=new MappingParse();
    HashMap<String,Document> allDoc=new HashMap<String,Document>();
	Set<String> metaNames=new HashSet<String>();
	
    public void doImport(Document doc) throws Exception {
        // SimpleDateFormat with no pattern uses the default pattern and symbols of the default
        // locale.
        dateStr = new SimpleDateFormat().format(new Date());
		
        Node root = doc.getDocumentElement();
        
        String rootName = root.getNodeName();
		// Mapping documents marked by totype and fromtype attributes are handed whole to
		// ASMImporter, which manages its own import.
		if(_isASM(root)) { //非SDA格式
            new ASMImporter().doImport(doc);
        } else {
        	MetadataInfo info=new MetadataInfo();
            // The root name is stored both in the info record and in the field, because
            // insertRootNode takes the service id from the field rather than from a parameter.
            info.setServiceId(rootName);
            setServiceId(rootName);
            info.setDescription("Imported by SDAImporter:"+this.dateStr);
            info.setNodeId(FacesUtils.getCurrentNode());
            try{
            	// The service info row is inserted only when absent, so importing a service again
            	// reuses its existing row.
            	if(!(new MetadataImportDao().isExsitMdtInfo(info))){
            		new MetadataImportDao().importMdtInfo(info);
            	}
            	// Only element children become types; whitespace text and comments between them
            	// are skipped by the node-type check.
            	int len = root.getChildNodes().getLength();
                for(int i = 0; i < len; i ++){
                    Node n = root.getChildNodes().item(i);
                    if(Node.ELEMENT_NODE == n.getNodeType()){
                        insertRootNode(root, n.getNodeName(), true);
                        parseTypeNode("", n, rootName, true);
                    }
                }
                // All writes for one document commit together; any failure rolls the whole
                // document back and rethrows, and the transaction is closed in every case.
                TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().commit();
            }catch(Exception e){
            	TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().rollback();
                throw e;
            }finally{
                TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().close();
            }
        }
    }
    /**
     * 插入头节点
     * @param root
     * @param typeName
     * @param isSdo
     */
    private void  insertRootNode(Node root, String typeName, boolean isSdo){
        // Metadata name example: service S001 with type Req gives S001_Req.xml; parseTypeNode
        // builds the same name, so both sets of rows share one metadata name.
        MetadataType mdtType=new MetadataType();
        mdtType.setFileType("xml");
        mdtType.setType(typeName);
        mdtType.setDescription("Imported by SDAImporter:"+this.dateStr);
        mdtType.setIsOrder("1");
        mdtType.setServiceId(this.getServiceId());
        String metadataName=getServiceId()+"_"+typeName+".xml";
        mdtType.setMetadataName(metadataName);
        new MetadataImportDao().importMdtType(mdtType);

        MetadataNode metadataNode1=new MetadataNode();
        // The document root is stored as the type's top node with cursor 0 and path "/", above the
        // type node written by parseTypeNode.
        int cursor=0;
        metadataNode1.setCursor(cursor);
        String nodeName1=root.getNodeName();
        metadataNode1.setNodeLable(nodeName1);
        String parentPath="/";
        metadataNode1.setNodepath(parentPath);
        metadataNode1.setServiceId(this.serviceId);
        metadataNode1.setMetadataName(metadataName);
        new MetadataImportDao().importMdtNode(metadataNode1);
        _impNodeAttrs(parentPath, root, parentPath, metadataName, cursor);
    }
 
    /**
     * 解析各个类型节点
     * @param parentPath
     * @param typeNode
     * @param serviceId
     * @param isSdo
     */
    private void parseTypeNode(String parentPath, Node typeNode, String serviceId, boolean isSdo){
        // Example: type node Req under an empty parentPath gets path /Req[0] and cursor 1,
        // directly below the root node at cursor 0.
        String metadataName=serviceId+"_"+typeNode.getNodeName()+".xml";
        
        int cursor =0;
        String nodeName1=typeNode.getNodeName();
        MetadataNode metadataNode1=new MetadataNode();
        metadataNode1.setCursor(1);
        metadataNode1.setNodeLable(nodeName1);
        parentPath= parentPath+"/"+typeNode.getNodeName()+"["+cursor+"]";
        metadataNode1.setNodepath(parentPath);
        metadataNode1.setServiceId(serviceId);
        metadataNode1.setMetadataName(metadataName);
        new MetadataImportDao().importMdtNode(metadataNode1);
        _impNodeAttrs("/", typeNode, serviceId, metadataName, cursor);
    
        cursor ++;
        NodeList nodeList = typeNode.getChildNodes();
        // The length also counts text nodes, and recursion starts with isTypeNode true so the type
        // node is not written a second time; the cursor passed is 1, since the post-increment
        // hands over the old value.
        if(nodeList.getLength()>0){
            recursiveNode(parentPath, typeNode, serviceId, metadataName, cursor++, 0, true);
        }
    }
    
    /**
     * Writes one node row per element and recurses through element children. A child's cursor is
     * its parent's cursor plus its position among element siblings plus one, and its index is that
     * position. Example: /Req[0] at cursor 1 with children a and b gives /Req[0]/a[0] at cursor 2
     * and /Req[0]/b[1] at cursor 3.
     */
    private void recursiveNode(String parentPath, Node node, String serviceId, String metadataName, int cursor,int index, boolean isTypeNode){
    	if(!isTypeNode){
	    	String nodeName1=node.getNodeName();
	        MetadataNode metadataNode1=new MetadataNode();
	        metadataNode1.setCursor(cursor);
	        metadataNode1.setNodeLable(nodeName1);
	        // The path segment takes the index the caller passed in; the increment changes only
	        // the local copy.
	        parentPath=parentPath+"/"+node.getNodeName()+"["+ index++ +"]";
	        metadataNode1.setNodepath(parentPath);
	        metadataNode1.setServiceId(serviceId);
	        metadataNode1.setMetadataName(metadataName);
	        new MetadataImportDao().importMdtNode(metadataNode1);
	        _impNodeAttrs(parentPath, node, serviceId, metadataName, cursor);
    	}
        int len = node.getChildNodes().getLength();
        if(len > 0){
            // newCoursor and newIndex advance only for element children, so interleaved text nodes
            // do not shift cursors or indexes.
            int newCoursor = cursor;
            int newIndex = 0;
            for(int i = 0; i < len; i ++){
                Node n = node.getChildNodes().item(i);
                if(Node.ELEMENT_NODE == n.getNodeType()){
                    newCoursor = newCoursor + 1;
                    recursiveNode(parentPath, n, serviceId, metadataName, newCoursor, newIndex++, false);
                }
            }
        }
    }
    
    private void _impNodeAttrs(String path, Node node, String serviceId, String metadataName, int cursor){
    	
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return this.serviceId;
    }

	/**
	 * isNewSGZip picks the entry filter. The new format imports only the metadata file and service
	 * entries, while the old format takes every .xml entry. Both then run the same delete, import
	 * and notify sequence.
	 */
	public void doImport(File zipFile,boolean isNewSGZip) throws Exception {
		InputStream result = null;
		// The archive is closed in the finally block even when parsing or importing throws.
		ZipFile zip = new ZipFile(zipFile);
		try {
		Enumeration<? extends ZipEntry> configs = zip.entries();
		MappingParse mappingParse=new MappingParse();
		HashMap<String,Document> allDoc=new HashMap<String,Document>();
		Set<String> metaNames=new HashSet<String>();
		if(isNewSGZip){ //为SG导出的配置格式
			while (configs.hasMoreElements()) {
				ZipEntry fileEntry = configs.nextElement();
				if(fileEntry.getName().endsWith(".xml")){
					// Entries must be exactly /metadata/metadata.xml or start with /service, and
					// names ending in relation.xml or sla_ola.xml are excluded even inside
					// /service.
					if((fileEntry.getName().equals("/metadata/metadata.xml") || fileEntry.getName() .startsWith("/service"))&&
							!(fileEntry.getName().endsWith("relation.xml")||fileEntry.getName().endsWith("sla_ola.xml"))){
						result = zip.getInputStream(fileEntry);
						if (result == null) {
							throw new Exception("Can't find the configration file, the zip file formate is error!");
						}
						// Keys drop the folder part, for example /service/a/S001.xml becomes
						// S001.xml, so a later entry with the same simple name replaces the
						// earlier one in allDoc.
						String name = this._getSimpleFileName(fileEntry.getName());
						DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
						// External general and parameter entities are switched off, so the parser
						// does not load content referenced from outside the entry.
						builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						DocumentBuilder builder = builderFactory.newDocumentBuilder();
						Document doc = builder.parse(result);
						// Every parsed entry, metadata.xml included, is registered with
						// MappingParse, but only the others are queued for import.
						mappingParse.addMetadataFile(doc, name);
						if(!name.endsWith("metadata.xml")){
							// The id whose stored metadata is deleted comes from
							// ASMImporter.parseSvcId for mapping documents and from the root name
							// otherwise, matching what doImport later uses.
							if(_isASM(doc.getDocumentElement())){
				        	  metaNames.add(new ASMImporter().parseSvcId(doc.getDocumentElement()));
				          }else{
				        	  metaNames.add(doc.getDocumentElement().getNodeName());
				          }
							allDoc.put(name, doc);
						}			 
					}		
				}
			}
		}else{
			while (configs.hasMoreElements()) {
				ZipEntry fileEntry = configs.nextElement();
				if(fileEntry.getName().endsWith(".xml")){
					result = zip.getInputStream(fileEntry);
					if (result == null) {
						throw new Exception("Can't find the configration file, the zip file formate is error!");
					}
					String name = this._getSimpleFileName(fileEntry.getName());
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = builderFactory.newDocumentBuilder();
					Document doc = builder.parse(result);
					mappingParse.addMetadataFile(doc, name);
					if(!name.endsWith("metadata.xml")){
						if(_isASM(doc.getDocumentElement())){
			        	  metaNames.add(new ASMImporter().parseSvcId(doc.getDocumentElement()));
			          }else{
			        	  metaNames.add(doc.getDocumentElement().getNodeName());
			          }
						allDoc.put(name, doc);
					}	
				}
			}
		}
		 // All deletions run before any import, and the set removes duplicate ids, so a service
		 // split over several documents is cleared once and not wiped between its documents.
		 for(String meta:metaNames)
    	 	new MetadataElementManager().removeMetadataElementFromDB(meta);
		 // HashMap gives no fixed order, so documents are imported in no particular sequence.
		 Iterator keys=allDoc.keySet().iterator();
		 while(keys.hasNext()){
			 String key=(String)keys.next();
			 if(log.isInfoEnabled())
        		log.info("Import SDA:["+key+"]");
			 // Each document commits in its own transaction, so if one fails, those imported
			 // before it stay committed and the reload notification below is skipped.
			 doImport(allDoc.get(key));
		 }
		 mappingParse.notifyLoadMetadataFile();
		} finally {
			zip.close();
		}
	}
	
     
	/**
	 * Same flow as the old-format branch of the two-argument doImport: every .xml entry is parsed,
	 * registered and, unless named metadata.xml, imported.
	 */
	public void  doImport(File zipFile) throws Exception {
		InputStream result = null;
		ZipFile zip = new ZipFile(zipFile);
		try {
		Enumeration<? extends ZipEntry> configs = zip.entries();
		MappingParse mappingParse=new MappingParse();
		HashMap<String,Document> allDoc=new HashMap<String,Document>();
		Set<String> metaNames=new HashSet<String>();
		while (configs.hasMoreElements()) {
            ZipEntry fileEntry = configs.nextElement();
            if(fileEntry.getName().endsWith(".xml")){
                result = zip.getInputStream(fileEntry);
                if (result == null) {
                    throw new Exception("Can't find the configration file, the zip file formate is error!");
                }
                String name = this._getSimpleFileName(fileEntry.getName());
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document doc = builder.parse(result);
                mappingParse.addMetadataFile(doc, name);
                if(!name.endsWith("metadata.xml")){
                	if(_isASM(doc.getDocumentElement())){
		        	  metaNames.add(new ASMImporter().parseSvcId(doc.getDocumentElement()));
		          }else{
		        	  metaNames.add(doc.getDocumentElement().getNodeName());
		          }
                	allDoc.put(name, doc);
                }	
            }
        }
		 for(String meta:metaNames)
     	 	new MetadataElementManager().removeMetadataElementFromDB(meta);
		 Iterator keys=allDoc.keySet().iterator();
		 while(keys.hasNext()){
			 String key=(String)keys.next();
			 if(log.isInfoEnabled())
        		log.info("Import SDA:["+key+"]");
			 doImport(allDoc.get(key));
		 }
		 mappingParse.notifyLoadMetadataFile();
		} finally {
			zip.close();
		}
	}
	
	/**
	 * The stream must already be positioned at fileEntry by getNextEntry; the loop reads until -1,
	 * which marks the end of the current entry, buffering it 2048 bytes at a time.
	 */
	public void  addMetadataFile(ZipEntry fileEntry,ZipInputStream zipFile) throws Exception {
		if (zipFile == null) 
			throw new Exception("Can't find the configration file, the zip file formate is error!");
		ByteArrayOutputStream outEntry=new ByteArrayOutputStream();
		int c = -1;
        final byte[] buffer = new byte[2048];
        while ((c = zipFile.read(buffer)) != -1) {
             outEntry.write(buffer, 0, c);
        }
        outEntry.flush();
        // XML entries are only parsed and staged here; nothing reaches the database until submit
        // runs.
        if(fileEntry.getName().endsWith(".xml")){
	        String name = this._getSimpleFileName(fileEntry.getName());
	        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder = builderFactory.newDocumentBuilder();
	        Document doc = builder.parse(new ByteArrayInputStream(outEntry.toByteArray()));
	        mappingParse.addMetadataFile(doc, name);
	        if(!name.endsWith("metadata.xml")){
	        	if(_isASM(doc.getDocumentElement())){
		        	  metaNames.add(new ASMImporter().parseSvcId(doc.getDocumentElement()));
		          }else{
		        	  metaNames.add(doc.getDocumentElement().getNodeName());
		          }
	        	allDoc.put(name, doc);
	        }	
        }else if(fileEntry.getName().endsWith(".zip")){
        	// Backslashes become slashes so Windows-style names also reduce to the last segment,
        	// for example a\b\x.zip becomes x.zip.
        	String name = this._getSimpleFileName(fileEntry.getName().replace('\\', '/'));
        	String zipName=UPLOAD_DIR+File.separator+name;
        	File dir=new File(UPLOAD_DIR);
    		if(!dir.exists()){
    			dir.mkdirs();
    		}
        	FileOutputStream zip=new FileOutputStream(zipName);
        	zip.write(outEntry.toByteArray());
        	zip.flush();
        	zip.close();
        	CreateMetadataDesc metadataDesc=CreateMetadataDesc.getInstance();
        	MoreFileImport imp=new MoreFileImport();
        	// Unlike XML entries, each configuration in a nested zip is handled at once: its old
        	// metadata is deleted, the process is imported, and then the metadata is updated.
        	for(MetadataDesc md: metadataDesc.getConfigurations(new File(zipName))){
        		//处理旧元数据
        		new MetadataElementManager().removeMetadataElementFromDB(md.getServiceID());
        		imp.importProcess(md,"","","",true);
        		MetadataManSvc manSvc=new MetadataManSvc();
        		manSvc.updateMetadata(md.getServiceID(), "", null);
        	}
        	new File(zipName).delete();
        }
	}
	 /**
	  * Applies the staged XML entries with the same delete-then-import order as the zip methods,
	  * but sends the reload notification only when at least one service id was staged.
	  */
	 public void submit() throws Exception{
		 for(String meta:metaNames)
     	 	new MetadataElementManager().removeMetadataElementFromDB(meta);
		 Iterator keys=allDoc.keySet().iterator();
		 while(keys.hasNext()){
			 String key=(String)keys.next();
			 if(log.isInfoEnabled())
        		log.info("Import SDA:["+key+"]");
			 doImport(allDoc.get(key));
		 }
		 if(!metaNames.isEmpty())  mappingParse.notifyLoadMetadataFile();
	 }
    
	/**
	 * Runs a new-format import of a fixed local archive and prints any exception.
	 */
	public static void main(String[] args) {
		try {
			SDAImporter importer = new SDAImporter();
			importer.doImport(new File("D:/Builder/POCmetadata.zip"),true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both attributes must be present; getAttributes returns null for non-element nodes, which
	 * counts as not a mapping document.
	 */
	private boolean _isASM(Node root){
        NamedNodeMap attributes = root.getAttributes();
        if (attributes != null && attributes.getNamedItem("totype") != null
                && attributes.getNamedItem("fromtype") != null) {
            return true;
        }
        return false;
    }
	private String _getSimpleFileName(String fullName){
        // When the name has no slash, lastIndexOf returns -1 and the whole name is returned.
        return fullName.substring(fullName.lastIndexOf("/")+1);
    }
	/**
	 * 判断文件是否是元数据文件（是否能根据元数据导出的文件）<br>
	 * @param file 文件路径
	 * @return 是返回true, 否则返回false
	 */
	public static boolean isMetadataZip(File file){
		ZipInputStream zipStream = null;
		try{
			zipStream = new ZipInputStream(new FileInputStream(file));
			ZipEntry zipEntry = null;
			// The marker file name comes from the metadata.zip.flag property and falls back to
			// metadata.xml when that property is unset or blank.
			String flag=ESBConfig.getConfig().getProperty("metadata.zip.flag");
			
			
			if(flag==null||"".equals(flag.trim())){flag="metadata.xml";}
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				String fileName = zipEntry.getName().toLowerCase();
				
				if (fileName.equals(flag) || fileName.contains("/"+ flag)){
					return true;
				}
			}
		}catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("无效的文件格式", e);
			}
		}finally{
			if(zipStream != null){
				try {
					zipStream.close();
				} catch (IOException e) {
					log.error("关闭服务治理原结构文件失败", e);
				}
			}
		}
		return false;
	}
	/**
	 * 判断元数据文件是否是新版本的服务治理发布出来的。<br>
	 * @param file 文件路径
	 * @return 是返回true, 否则返回false
	 */
	public static boolean isNewSGZip(File file){
		ZipInputStream zipStream = null;
		try{
			zipStream = new ZipInputStream(new FileInputStream(file));
			ZipEntry zipEntry = null;
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				String fileName = zipEntry.getName().toLowerCase();
				// Only a top-level entry named exactly /desc.xml with a leading slash counts; for
				// example desc.xml without the slash or a/desc.xml returns false.
				if (fileName.equalsIgnoreCase("/desc.xml")){
					return true;
				}
			}
		}catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("无效的文件格式", e);
			}
		}finally{
			if(zipStream != null){
				try {
					zipStream.close();
				} catch (IOException e) {
					log.error("关闭服务治理原结构文件失败", e);
				}
			}
		}
		return false;
	}
}
