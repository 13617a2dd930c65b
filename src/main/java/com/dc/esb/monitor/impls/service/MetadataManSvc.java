package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.metadata.SchemaSvc;
import com.dc.esb.monitor.impls.server.InvokerUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.dataMng.Metadata;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetadataManSvc {
	private final static MyLog log = MyLogHelper.getFactory().getLog(MetadataManSvc.class);
	/**
	 * HTML fragments for the user; hasExist and _hasExist also append update notes here, so it is
	 * an instance field and not a local.
	 */
	private StringBuffer msg;
	/**
	 * Returns true only when every configuration entry is stored; the first bad entry returns
	 * false with its reason in msg. The description row is committed before entries are processed,
	 * so a later false return leaves that row in place.
	 */
	public boolean addMetadata(String serviceid,String description,File metadataFile){
		msg = new StringBuffer();
		List<Map<String,String>> configurations = null;
		DBProcessHelper helper = new DBProcessHelper();
		boolean flag = false;
		try{
			configurations = getConfigurations(metadataFile);
			// Besides its result, hasExist appends an update note to msg for the first
			// configuration that matches existing rows.
			flag = hasExist(configurations);
			String sql = "saveMetadataDesc";
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("serviceid", serviceid);
			param.put("description", description);
			// Stored as epoch milliseconds in text form.
			param.put("updatetime", String.valueOf(new Date().getTime()));
			param.put("filepath", metadataFile.getAbsolutePath());
			try {
				helper.addBatch(new DBGhost(sql,param));
				helper.submit();
			} catch (Exception e) {
				// Wraps any database failure so the outer catch logs it, reports it in msg and
				// returns false.
				throw new AdminServiceException(e);
			}
		}catch(AdminServiceException e1){
			if(log.isErrorEnabled()){
				log.error(e1,e1);
			}
			msg.append("<p>无法添加新的元数据配置:"+e1+"</p>");
			return false;
		}finally{
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
			}
		} 
		// configurations is never null here, because getConfigurations either returns a non-empty
		// list or throws, and a throw returns early above.
		for(Map<String,String> item:configurations){
			SchemaSvc svc = new SchemaSvc();
			// Entries without an order element default to 1, matching _hasExist's floor. A
			// non-numeric order throws NumberFormatException, which the catch below turns into a
			// false return.
			int order = 1;
			try {
				if(item.get("order")!=null){
					order = Integer.parseInt(item.get("order"));
				}
				// Each lookup reopens and rescans the whole archive for the named entry; a missing
				// or null name yields null.
				byte[] schemaData  = getDataFromFile(item.get("xsdfile"),metadataFile);
				byte[] metadata = getDataFromFile(item.get("metadatafile"),metadataFile);
				if(schemaData==null){
					msg.append("<BR>Schema配置无效:"+item.get("serviceid")+" ->"+item.get("type")+"->"+order);
					return false;
				}
				if(metadata!=null){
					// Chooses update or insert for the exact serviceid, type and order triple.
					if(_hasExist(item.get("serviceid"),item.get("type"),order)){
						svc.updateMetadata(item.get("serviceid"), item.get("type"), order,schemaData, metadata);
					}else{
						svc.addMetadata(item.get("serviceid"), item.get("type"), order,schemaData, metadata);
					}
				}else{
					msg.append("<BR>元数据配置无效:"+item.get("serviceid")+" ->"+item.get("type")+"->"+order);
					return false;
				}
			} catch (Exception e) {
				if(log.isErrorEnabled()){
					log.error("添加元数据失败:"+item.get("serviceid"), e);
				}
				msg.append("<br>"+e.getMessage());
				return false;
			}
		}
		// notify the locations to reload the service metadata
		Handler handler = this.new Handler(serviceid, FacesUtils.getCurrentNode());
		new Thread(handler).start();		
		return true;
	}
	/**
	 * Returns the bytes of the first zip entry whose name matches entryName ignoring case, or null
	 * when nothing matches, entryName is null or reading fails.
	 */
	private byte[] getDataFromFile(String entryName,File metadataFile){
		ZipInputStream jis = null;
		try{
			jis = new ZipInputStream(new FileInputStream(metadataFile));
			ZipEntry ze = null;
			while((ze=jis.getNextEntry())!=null){
				String fileName = ze.getName().toUpperCase();
				if(fileName.equalsIgnoreCase(entryName)){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int b = -1;
					// ZipInputStream.read returns -1 at the end of the current entry, so this
					// copies exactly one entry.
					while((b = jis.read())>-1){
						bos.write(b);
					}
					return bos.toByteArray();
				}
			}
		}catch(IOException e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}finally{
			if(jis!=null){
				try {
					jis.close();
				} catch (IOException e) {
				}
			}
		}
		
		return null;
	}
	
	//true 更新    false 插入
	private boolean hasExist(List<Map<String,String>> configurations) throws AdminServiceException{
		for(Map<String,String> item:configurations){
			String svcid = item.get("serviceid");
			String type = item.get("type");
			String order = item.get("order");
			if(DBProcessHelper.hasExist("serviceid", svcid, "metadata")&&DBProcessHelper.hasExist("type", type, "metadata")){
				if(order!=null){
					if(DBProcessHelper.hasExist("innerorder",order,"metadata")){
						msg.append("<BR>更新:"+svcid+" type=["+type+"] order=["+order+"]");
						return true;
					}
				}else{
					msg.append("<BR>更新:"+svcid+" type=["+type+"] order=["+order+"]");
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Orders below 1 are treated as 1. A database error is logged and reported as "not existing",
	 * which sends addMetadata down the insert path.
	 */
	public boolean _hasExist(String svcid,String type,int order){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", svcid);
		param.put("type",type);
		if(order<1) order=1;
		param.put("innerorder",order);
		String sql1 = "hasExisteMetadata";
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(sql1,param);
			if(rest!=null&&rest.size()>0){
				msg.append("<BR>更新:"+svcid+" type=["+type+"] order=["+order+"]");
				return true;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return false;
	}
	/**
	 * Processes items in order and stops at the first referenced item or failed delete, so items
	 * already handled stay deleted. param is reused across items, so keys set for an earlier item
	 * remain until overwritten.
	 */
	public boolean deleteMetadata(List<Metadata> services){
		msg = new StringBuffer();
		String sql = "deleteMetadata";
		String sql2 = "deleteRefSchema";
		String sql3 = "deleteRefMetadata";
		DBProcessHelper helper = null;
		Map<String,Object> param = new HashMap<String,Object>();
		List<Map<String,String>> rest = null;
		for(Metadata metadata:services){
			if(beUsed(metadata.getName())){
				msg.append("<p>删除服务元数据失败(原因:被引用的服务元数据)</p>"+metadata);
				return false;
			}
			String sql1 = "getMetadataRefs";
			param.put("serviceid",metadata.getName());
			param.put("type",metadata.getType());
			int order = 1;
			if(metadata.getInnerOrder()>0) order = metadata.getInnerOrder();
			param.put("order",order);
			try {
				// Each returned row holds a schemaid and metadataid pair whose records are deleted
				// below.
				rest = DBProcessHelper.execute(new DBGhost(sql1,param));
				for(Map<String,String> item:rest){
					helper = new DBProcessHelper();
					param.put("schemaid",item.get("schemaid"));
					param.put("metadataid",item.get("metadataid"));
					try {
						helper.addBatch(new DBGhost(sql,param));
						// The metadata row is committed on its own before the two reference
						// deletes are batched and committed together. A later failure can
						// therefore leave the first delete in place. Any exception is reported to
						// the user as a reference failure.
						helper.commit();
						helper.addBatch(new DBGhost(sql2,param));
						helper.addBatch(new DBGhost(sql3,param));
						helper.commit();
						msg.append("<p>删除服务元数据成功:"+metadata+"</p>");
					} catch (Exception e) {
						if(log.isErrorEnabled()){
							log.error(e, e);
						}
						try {
							helper.rollback(null);
						} catch (DBException e1) {
						}
						msg.append("<p>删除服务元数据失败(原因:被引用的服务元数据)</p>"+metadata);
						return false;
					}finally{
						helper.close();
					}
				}
			} catch (DBException e2) {
				if(log.isErrorEnabled()){
					log.error(e2, e2);
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * Only starts the reload notification for serviceid and returns false in every case.
	 */
	public boolean updateMetadata(String serviceid,String description,File metadataFile){
		Handler handler = this.new Handler(serviceid, FacesUtils.getCurrentNode());
		new Thread(handler).start();		
		return false;
	}
	/**
	 * Reads a whole plain file in one channel read, sizing the buffer from available(). Returns
	 * null for a missing path, a directory or a read error, which is also added to msg.
	 */
	private byte[] getDataFromFile(File metadataFile){
		if(!metadataFile.exists()){
			return null;
		}
		if(metadataFile.isFile()){
			FileInputStream fis = null;
			FileChannel fc = null;
			try {
				fis = new FileInputStream(metadataFile);
				fc = fis.getChannel();
				ByteBuffer bb = ByteBuffer.allocate(fis.available());
				fc.read(bb);
				return bb.array();
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
				msg.append("<p>"+e.getMessage()+"</p>");
			}finally{
				if(fc!=null){
					try {
						fc.close();
					} catch (IOException e) {
					}
				}
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
		
	}
	/**
	 * Fills only serviceid and type; a database error is logged and an empty list returned.
	 */
	public List<Metadata> getMetadataList() {
		List<Metadata> list = new ArrayList<Metadata>();
		List<Map<String,String>> rest = null;
		String sql = "getMetadatas";
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql,null));
			for(Map<String,String> item:rest){
				Metadata metadata = new Metadata(item.get("serviceid"));
				metadata.setType(item.get("type"));
				list.add(metadata);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return list;
	}

	/**
	 * Throws AdminServiceException for a missing file, a directory, an unreadable zip, or a zip
	 * with no usable entries. Matching is case-insensitive, so an entry such as
	 * "Description/svc.XML" is parsed.
	 */
	public List<Map<String,String>> getConfigurations(File file) throws AdminServiceException{
		if(file==null||!file.exists()) {
			if(log.isErrorEnabled()){
				log.error("无效的文件:"+"null");
			}
			throw new AdminServiceException("无效的文件:文件不存在");
		}
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		if(file.isFile()){
			try{
				ZipInputStream jis = new ZipInputStream(new FileInputStream(file));
				ZipEntry ze = null;
				while((ze=jis.getNextEntry())!=null){
					String fileName = ze.getName().toUpperCase();
					if(fileName.startsWith("description/".toUpperCase())&&fileName.endsWith(".xml".toUpperCase())){
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int b = -1;
						while((b = jis.read())>-1){
							bos.write(b);
						}
						ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
						List<Map<String,String>> map = parseFile(bis);
						if(map!=null&&map.size()>0){
							list.addAll(map);
						}
					}
				}
			}catch(IOException e){
				if(log.isErrorEnabled()){
					log.error("无效的文件格式", e);
				}
				throw new AdminServiceException("无效的文件格式",e);
			}
			if(log.isDebugEnabled()){			
				for(int i=0,size=list.size();i<size;i++){
					log.debug(list.get(i).get("serviceid")+" ->\t"+list.get(i).get("type"));
				}
			}
			if(list==null||list.size()==0){
				if(log.isErrorEnabled()){
					log.error("无效的服务部署包:不含任何可用的配置描述文件");
				}
				throw new AdminServiceException("无效的服务部署包:不含任何可用的描述文件");
			}
		}else{
			if(log.isErrorEnabled()){
				log.error("无效的文件格式:不能发布目录");
			}
			throw new AdminServiceException("无效的文件格式:不能发布目录");
		}
		
		return list;
	}
	/**
	 * Expects a root element holding record elements, each holding field elements. For example,
	 * <r><i><serviceid>A</serviceid><type>X</type></i></r> gives [{serviceid=A, type=X}]. Records
	 * without element children are skipped, a repeated field keeps its last value, and parse
	 * errors are logged, returning whatever was collected.
	 */
	private static List<Map<String,String>> parseFile(ByteArrayInputStream bis) {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(bis);
			// Top-level nodes of the document; only the root element passes the element check, so
			// comments and processing instructions are skipped.
			NodeList nl = doc.getChildNodes();
			/*分析:
			 * 排除 document节点、text节点
			 */
			for(int i=0,size=nl.getLength();i<size;i++){
				Node node = nl.item(i);
				if(node.getNodeType()==Node.ELEMENT_NODE){
					if(node.hasChildNodes()){
						NodeList childNodes = node.getChildNodes();
						int childCount = childNodes.getLength(); 
						for(int j=0;j<childCount;j++){
							Node child = childNodes.item(j);
							if(child.getNodeType()==Node.ELEMENT_NODE){
								Map<String,String> map = new HashMap<String,String>();
								NodeList grandChildNodes = child.getChildNodes();
								for(int k=0;k<grandChildNodes.getLength();k++){
									Node grandChild = grandChildNodes.item(k);
									if(grandChild.getNodeType()==Node.ELEMENT_NODE){
										map.put(grandChild.getNodeName(), grandChild.getTextContent());
									}
								}
								if(map!=null&&map.size()>0){
									list.add(map);
								}
							}
						}
					}
				}
			}
		} catch (SAXException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (ParserConfigurationException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return list;
	}
	
	/**
	 * Treats each sourceid as a comma-separated list and matches the id only as a whole item.
	 * "A,B" matches "B" through endsWith(",B"), while "AB" matches neither. A database error
	 * returns false, so deletion proceeds.
	 */
	public static boolean beUsed(String metadataServiceid){
		String id = String.valueOf(metadataServiceid);
		try {
			List<Map<String,String>> rest = DBProcessHelper.query("select mapping.sourceid from mapping");
			for(Map<String,String> item:rest){
				for(String sourceid:item.values()){
					if(sourceid!=null&&(sourceid.equals(id)||sourceid.startsWith(id+",")||sourceid.endsWith(id+",")||sourceid.endsWith(","+id)||sourceid.contains(","+id+","))){
						return true;
					}
				}
			}
			return false;
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return false;
		}

	}
	/**
	 * Returns the accumulated messages and starts a fresh buffer, so each message is shown once.
	 */
	public String getMessage(){
		if(msg!=null){
			String str = msg.toString();
			msg = new StringBuffer();
			return str;
		}
		return "";
	}
	
	/**
	 * Inner class, so each Handler is tied to the MetadataManSvc instance that created it.
	 */
	class Handler implements Runnable {
		private String serviceid;
		private String nodeid;
		public Handler(String serviceid) {
			this.serviceid = serviceid;
		}
		public Handler(String serviceid,String nodeid){
			this(serviceid);
			this.nodeid = nodeid;
		}
		@Override
		public void run() {
			// Must run before any callback so InvokerUtil sees the originating node on this worker
			// thread.
			InvokerUtil.setThreadLocalValue(nodeid);
			CallBackStub stub = new CallBackStub();
			// Locations of kinds 1 and 2 are merged so both receive the reload request.
			List<String> inList = LocationUtil.getLocationList(1);
			List<String> outList = LocationUtil.getLocationList(2);
			inList.addAll(outList);
			for(String location:inList){
				try {
					Properties prop = new Properties();
					// The request body is the service id in the platform default charset. A
					// failure at one location is logged at info level and the loop continues with
					// the next location.
					prop.setProperty("MXSD_LOAD_SINGLE", "true");
					byte[] request = serviceid.getBytes();
					stub.callback(location, "LOAD_SERVICE_MET",prop,request);
				} catch (Throwable th) {
					if(log.isInfoEnabled()){
						log.info("通知Location:["+location+"]异常");
					}
				}
			}
			
		}

	}
}
