/*
 * Imports a zipped resource package into the bus console. The public parseDescXml indexes the
 * zip's entries, then a private overload reads the package's desc.xml and sends each listed entry,
 * by its type attribute, to a parser for channels, metadata, services, SLA/OLA files, system
 * relations, interfaces or jars. Each parser stores its content, either in the runtime file table
 * or as a public resource, and then sends a notification. Channel and service relation entries go
 * through _updateProtocols, which creates a missing channel or service and binds it to a service
 * system. During one descriptor run, the node id is held in a thread-local and a project row
 * exists in ESB_PROJECTS; a finally block clears both.
 */
package com.dc.esb.rest.util;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.server.InvokerUtil;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.impls.util.ServiceQueryUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.importZipResource.PublicCfgBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.rest.model.InterfaceServiceRelationModel;
import com.dc.esb.rest.resource.InterfacePlusResource;
import com.dc.esb.rest.resource.InterfaceServiceRelationResource;
import com.dc.esb.rest.resource.MetadataPlusResource;
import com.dc.esb.rest.resource.ServiceCastResource;
import com.dc.esb.rest.resource.ServiceInterfaceResource;
import com.dc.esb.rest.resource.ServicePlusResource;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ParseResourceUtil {
	
	/**
	 * Upload folder for jar resources:
	 * <deploy_path>/middleware/tomcat/webapps/esbconsole/packResourceUpload, where deploy_path is
	 * the com.dc.esb.deploy_path system property. If that property is unset, string concatenation
	 * puts the text "null" in its place, which gives a relative path.
	 */
	String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")
			+ File.separator + "middleware"
			+ File.separator + "tomcat"
			+ File.separator + "webapps"
			+ File.separator + "esbconsole"
			+ File.separator + "packResourceUpload";
	
	/**
	 * Service management adaptor taken from Util; serviceNotExists submits the definition of a
	 * newly created service through it.
	 */
	protected SvcMngAdaptor svcMngAdaptor;
	
	 public ParseResourceUtil(){
		  // mkdir creates only the last folder level and its result is not checked, so the parent
		  // folders are expected to exist already.
		  File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
		if (!(dir.exists() && dir.isDirectory())) {
	        	dir.mkdir();
	   	}
	     svcMngAdaptor = Util.getSvcMngAdaptor() ;
	     // Map from entry name to stream. The public parseDescXml fills it and the private one
	     // reads it. It belongs to the instance and is not cleared between calls.
	     zipMap=new HashMap<String,InputStream>();
	     db=new EsbRuntimeDbOperateImpl();
	}
	 
	private static MyLog logger = MyLogHelper.getFactory().getLog(ParseResourceUtil.class);
	 
	//进行中所有Zip包
	 Map<String,InputStream> zipMap;
	/**
	 * Runtime file store. The parsers cast it to EsbRuntimeDbOperateImpl to reach
	 * saveOrUpdateRuntimeFileSg.
	 */
	private EsbRuntimeDbOperate db;

	/**
	 * 初始化desc.xml,并对解析进行一个简单流程的分析
	 * @param zfile
	 * @param file
	 */
	public Map<String,String> parseDescXml(ZipFile zfile,File file) throws Exception{
		
    	// The ZipInputStream is used only to walk the entry names in order. The streams stored in
    	// zipMap come from the ZipFile, which can open any entry on its own.
    	ZipInputStream zis = null;
    	Map<String,String> res=new HashMap<String,String>();
    	try{
    		InputStream is = new FileInputStream(file);
           	zis = new ZipInputStream(is);
		    ZipEntry entry = null;
		    String entryName=null;
		    while((entry=zis.getNextEntry())!=null){
		    	if (entry.isDirectory()) {
		            continue;
		         }
		    	// Only entries ending in .xml, .zip, .jar or .rar are indexed, under their full
		    	// name, e.g. "service/S1/S1.xml". Entries with other extensions cannot be reached
		    	// by the descriptor.
		    	if(entry.getName().endsWith(".xml")||entry.getName().endsWith(".zip")||entry.getName().endsWith(".jar")||entry.getName().endsWith(".rar")) {
		    		zipMap.put(entry.getName(), zfile.getInputStream(entry));
		    	}
		    	// contains is used rather than endsWith, so a name such as "a/mydesc.xml" also
		    	// matches. When several entries match, the last one listed wins.
		    	if(entry.getName().contains("desc.xml")) {
		    		entryName=entry.getName();
		    	}
		    }
		    // Without a descriptor entry nothing is imported, yet the status below is still
		    // success.
		    if(entryName!=null&&!"".equals(entryName)) {
		    	parseDescXml(zipMap,entryName);
		    }
		    res.put("status", "success");
    	}catch (Exception e) {
    		// Any failure from the dispatcher or the parsers becomes status error with the
    		// exception message instead of propagating. Only an exception thrown by the closes in
    		// finally leaves the method.
    		res.put("status", "error");
    		res.put("message",e.getMessage());
    		e.printStackTrace();
		}finally{
			// Closing the ZipFile also closes every stream it handed out into zipMap. This is why
			// all parsing runs inside the try, before this block.
			if(zfile != null){
	            zfile.close();
	        }
	        if(zis != null) {
	            zis.close();
	        }
		}
    	return res;
	}
	
	/**
	 * 进行解析描述文件
	 * @param zipMap
	 * @param descName
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void parseDescXml(Map<String,InputStream> zipMap,String descName) throws Exception{
        InputStream inputStreamDesc=zipMap.get(descName);
        SAXReader reader = new SAXReader();  
        String nodeid = null;
        String projectid=null;// 描述文件新增属性，存在则使用该名称
        try {  
			Document doc = reader.read(inputStreamDesc);
            Element root = doc.getRootElement();
            Iterator it=root.elementIterator();
            // The root attribute nodename is the node id for every entry. It is stored in the
            // InvokerUtil thread-local so that calls made on this thread can see it, and it is
            // reset to null in finally.
            nodeid=root.attributeValue("nodename");
            InvokerUtil.setThreadLocalValue(nodeid);
            // Without a projectid attribute, every entry is filed under the project "default".
            projectid=root.attributeValue("projectid")!=null?root.attributeValue("projectid"):"default";
            // 保存项目名称,若存在则略过
			 saveProjects(projectid,nodeid);
        	// Children are handled in document order, and the first exception stops the rest.
        	// Entries handled before the failure stay stored and notified.
        	while(it.hasNext()){
	            Element element=(Element)it.next();
	            String type = element.attributeValue("type");  
	            String path = element.attributeValue("entryname");
	            String interfaceType = element.attributeValue("interfacetype");
	          
	            InputStream inputStream = null;
	            // entryname must equal an indexed zip entry name after trimming. A missing
	            // attribute throws on trim. A name not found in the zip yields a null stream, and
	            // the parser then fails when reading it.
	            inputStream = zipMap.get(path.trim());
	            // 根据type的不同调用不同的处理函数
	            if(type.equals("channelrel")){
	            	parseChannel(inputStream, nodeid,projectid);
	            }else if(type.equals("metadata")){
	            	parseMetadata(inputStream, nodeid, path,projectid);
	            }else if(type.equals("service")){
	            	parseService(inputStream,type, nodeid, path,projectid);
	            }else if(type.equals("system_service_relation")){
	            	parseSysServiceRela(inputStream, nodeid, path, interfaceType,projectid);
	            }else if(type.equals("service_sla_ola")){
	            	parseServiceSlaOla(inputStream,type, nodeid, path,projectid);
	            }else if(type.equals("servicerel")){
	            	parseServicerel(inputStream, nodeid, projectid);
	            }else if(type.equals("cast_jar")){
	            	parseServiceCast(inputStream,type, nodeid, path,projectid);
	            }else if(type.equals("interface")){
	            	parseInterface(inputStream, nodeid, path, interfaceType,projectid);
	            }else if(type.equals("interface_jar")){
	            	parseInterfaceJar(inputStream, nodeid, path, interfaceType,projectid);
	            }
	        }
        } catch (DocumentException e) {  
            // Only DocumentException is caught here. All other exceptions pass through unchanged,
            // and finally runs in every case.
            e.printStackTrace();
            throw e;
        }finally{
        	InvokerUtil.setThreadLocalValue(null);
        	// If the descriptor itself cannot be read, projectid and nodeid are still null. The
        	// delete then matches no row, because an SQL comparison with NULL is never true.
        	clearProjects(projectid, nodeid);
        }
	}

	private void saveProjects(String projectid,String nodeid) throws Exception {
	    // 保存项目名称,若存在则略过
		if(!this.isExistProjects(projectid,nodeid)){
			this.addProjects(projectid, nodeid);
			}
	}
	
	private void clearProjects(String projectid,String nodeid) throws Exception {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count=0;
		try {
			conn = DBConnection.getConnection();
			// Removes every ESB_PROJECTS row with this name and node. SQL errors are rethrown to
			// the caller; errors on closing are only printed, each in its own try so the next
			// close still runs.
			pstmt = conn.prepareStatement("delete from ESB_PROJECTS  where name=? and nodeid=?");
			pstmt.setString(1, projectid);
			pstmt.setString(2, nodeid);
			count = pstmt.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addProjects(String projectid,String nodeid) throws Exception {
        Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnection.getConnection();
			pstmt = conn.prepareStatement("insert into ESB_PROJECTS  (id,name,nodeid,state,dplydate) values(?,?,?,?,CURRENT_TIMESTAMP)");
			// The id is the current epoch time in milliseconds as text; a call at 1234 ms stores
			// "1234". The state is "0", and the deployment date comes from the database clock
			// through CURRENT_TIMESTAMP.
			pstmt.setString(1, (new Date().getTime())+"");
			pstmt.setString(2, projectid);
			pstmt.setString(3,nodeid);
			pstmt.setString(4,"0");
			pstmt.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true when at least one ESB_PROJECTS row matches the name and node. Any error is
	 * printed and reported as false.
	 */
	private boolean isExistProjects(String projectid,String nodeid) {
		boolean flag=false;
		StringBuffer sql = new StringBuffer("select * from  ESB_PROJECTS  where name=? and nodeid=?");
		List params=new ArrayList();
		params.add(projectid);
		params.add(nodeid);
	    Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;	
		try{
		conn = DBConnection.getConnection();	
		pstmt = conn.prepareStatement(sql.toString());
		if(params!=null&&params.size()>0){
			for(int i=0;i<params.size();i++){
				pstmt.setObject(i+1, params.get(i));
			}
		}
		rs = pstmt.executeQuery();
		InputStream is =null;
		if(rs.next()){
	    flag=true;
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(rs != null){
		       try {
				rs.close();
		       } catch (SQLException e) {
				e.printStackTrace();
			}
			}
			if(pstmt != null){
			       try {
					pstmt.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
			       try {
					conn.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * 处理渠道的描述文件
	 * @param inputStream
	 * @param nodeid
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void parseChannel(InputStream inputStream, String nodeid,String projectid) throws Exception {
		SAXReader reader = new SAXReader();  
        try {  
            Document doc = reader.read(inputStream);  
            Element root = doc.getRootElement();
            Iterator it=root.elementIterator();
            String channelid = null;
            String protocolid = null;
            String serviceid = null;
            String systemid =  null;
            // Each child element binds channel channelid to protocol protocolid as an inbound
            // (local_in) channel, with channelsystem as its service system. The first failing
            // element stops the loop; elements before it stay applied.
            while(it.hasNext()){
	            Element element=(Element)it.next();
	              channelid = element.attributeValue("channelid");  
	              protocolid = element.attributeValue("protocolid");
	              serviceid = element.attributeValue("serviceid");
	              systemid =  element.attributeValue("channelsystem");
	              this._updateProtocols(channelid, protocolid,nodeid,"local_in",systemid,projectid);
            }
            
        } catch (Exception e) {  
            e.printStackTrace(); 
            throw e;
        }  
	}

	/**
	 * 处理元数据的描述文件
	 * @param inputStream
	 * @param nodeid
	 * @param Path 
	 * @throws Exception
	 */
	
	public void parseMetadata(InputStream inputStream, String nodeid, String Path,String projectid) throws Exception {
		// The file name is the second path segment: "metadata/m.xml" gives arr[1] = "m.xml". A
		// path with fewer than two segments throws ArrayIndexOutOfBoundsException, which the catch
		// below rethrows.
		String[] arr = Path.split("/");
		try {
				EsbRuntimeFileInBean bean=null;
				bean = new EsbRuntimeFileInBean(); 
				bean.setFilename(arr[1]); 
				bean.setFileext("xml");
				// readFile ends every line with CRLF, so the stored bytes can differ from the
				// bytes in the zip.
				String content = readFile(inputStream);
				bean.setFileblob(content.getBytes("UTF-8")); 
				bean.setInoutside("all");
				bean.setNodeid(nodeid);
				bean.setProjectid(projectid);
				List<EsbRuntimeFileInBean> list=new ArrayList<EsbRuntimeFileInBean>();
				list.add(bean);
				// Saved with a null first argument and "metadata" as both the type arguments. A
				// failed save and a failed notification are both only logged, not thrown, so the
				// import carries on.
				boolean isSuccess=((EsbRuntimeDbOperateImpl)db).saveOrUpdateRuntimeFileSg(null, "metadata", "metadata", list);
				if (isSuccess) {
					// 进行通知-新增
					MetadataPlusResource MpR=new MetadataPlusResource();
					// The empty branch is the success case; only a failure is logged.
					if (MpR.doNotify("append", content)) {
						
					} else {
						logger.error("新增元数据失败");
					}
				}else{
					logger.error("新增元数据入库失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
	}

	/**
	 * 处理服务定义文件
	 * @param inputStream
	 * @param nodeid
	 * @throws Exception
	 */
	public void parseService(InputStream inputStream, String type,String nodeid, String Path,String projectid) throws Exception {
		// Expects three segments. "service/S1/S1.xml" gives arr[1] = "S1", the first argument to
		// the save, and arr[2] = "S1.xml", the file name sent in the add notification.
		String[] arr = Path.split("/");
		try {
			EsbRuntimeFileInBean bean=null;
			bean = new EsbRuntimeFileInBean();
			bean.setFilename(arr[2]); 
			bean.setFileext("xml");
			String content = readFile(inputStream);
			bean.setInoutside("all");
			bean.setFileblob(content.getBytes("UTF-8"));
			bean.setNodeid(nodeid);
			bean.setProjectid(projectid);
			List<EsbRuntimeFileInBean> list=new ArrayList<EsbRuntimeFileInBean>();
			list.add(bean);
			// The add notification is sent only after the save returns true. Either failure is
			// only logged.
			if (((EsbRuntimeDbOperateImpl)db).saveOrUpdateRuntimeFileSg(arr[1], "busi", "service", list)) {
				ServicePlusResource spr = new ServicePlusResource();
				if (spr.doNotify("add",arr[2], content)) {
					
				} else {
					logger.error("新增服务定义失败");
				}
			} else {
				logger.error("新增服务定义到数据库失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("新增服务定义异常:" + e);
			// Every failure is rethrown as a plain Exception whose message embeds the original.
			// The original exception is not attached as its cause.
			throw new Exception("新增服务定义异常:" + e);
		}
	}

	/**
	 * 处理服务SLA、OLA的描述文件
	 * 
	 * @param inputStream
	 * @param nodeid
	 * @param Path 
	 * @throws Exception
	 */
	public void parseServiceSlaOla(InputStream inputStream, String type,String nodeid, String Path,String projectid)
			throws Exception {
		// Same three-segment layout as parseService: arr[1] goes to the save and arr[2] is the
		// stored file name.
		String[] arr = Path.split("/");
		try {
			EsbRuntimeFileInBean bean=null;
			bean = new EsbRuntimeFileInBean();// 构造"esb_runtime_file"表bean
			bean.setFilename(arr[2]); // 文件名称
			bean.setFileext("xml");// 文件扩展名
			String content = readFile(inputStream);
			bean.setFileblob(content.getBytes("UTF-8"));
			bean.setInoutside("all");
			bean.setNodeid(nodeid);
			bean.setProjectid(projectid);
			List<EsbRuntimeFileInBean> list=new ArrayList<EsbRuntimeFileInBean>();
			list.add(bean);
			boolean isSuccess=((EsbRuntimeDbOperateImpl)db).saveOrUpdateRuntimeFileSg(arr[1], "sla_ola", "sla_ola",list);
			if (isSuccess) {
				// 发送消息-新增sla_ola
				if(!this.doNotifyForSlaOla("append", content,nodeid,bean.getFilename())){
					logger.error("新增sla_ola失败");
				}
			} else {
				logger.error("新增sla_ola入库失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void parseServiceCast(InputStream inputStream,String type, String nodeid, String Path,String projectid)
			throws Exception {
		// arr[2] is the cast jar's file name. The stream is written under the upload folder, then
		// the file is read back whole into memory for the resource record.
		String[] arr = Path.split("/");
		List<PublicCfgBean> list=new ArrayList<PublicCfgBean>();
		try {
			// resolveUploadFile rejects a name that would land outside the upload folder, so a
			// path segment like "../x.jar" throws before anything is written.
			String filePath=resolveUploadFile(arr[2]).getPath();
			FileUpload.saveFile(inputStream, filePath);
			File file=new File(filePath);
			byte[] content=readFileByte(new FileInputStream(file));
			// The id is a random UUID with its dashes removed: 36 characters minus the four
			// hyphens leaves 32 hex characters. The stored relative path is lib/castRules/<name>,
			// the type is jar, and the owner is the cast owner.
			list.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""), arr[2],
					"lib/castRules/"+arr[2], "jar", content, new Date(),projectid,nodeid,PublicCfgBean.RESOURCE_OWNER_CAST));
			ServiceCastResource sincR=new ServiceCastResource();
			sincR.addPublicResourceByModel(list);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("下发Cast资源异常:"+e.getMessage());
			throw new Exception("下发Cast资源异常:"+e.getMessage());
		}
		
	}

	private File resolveUploadFile(String name) throws IOException {
		// Both paths are canonicalized, which resolves ".." and symbolic links before they are
		// compared. "a.jar" gives base/a.jar and is accepted; "../a.jar" gives a sibling of base
		// and is rejected; "" or "." resolves to base itself and is rejected. Path.startsWith
		// compares whole name components, so a sibling folder such as packResourceUploadX does not
		// count as inside base.
		File base = new File(SERVER_UPLOAD_LOCATION_FOLDER).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("非法文件名:" + name);
		}
		return target;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. If reading throws an
	 * IOException, the trace is printed and null is returned in place of the bytes.
	 */
	private byte[] readFileByte(FileInputStream fileInputStream) {
		byte[] content=null;
		try {
		      ByteArrayOutputStream outpuStream = new ByteArrayOutputStream();
		      int read = 0;
		      byte[] bytes = new byte[1024];
		      while ((read = fileInputStream.read(bytes)) != -1) {
		        outpuStream.write(bytes, 0, read);
		      }
		      outpuStream.flush();
		      content = outpuStream.toByteArray();
		      outpuStream.close();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		return content;
	}

	
	/**
	 * 处理服务关系文件
	 * @param inputStream
	 * @param nodeid
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void parseServicerel(InputStream inputStream, String nodeid,String projectid) throws Exception {
		SAXReader reader = new SAXReader();  
        try {  
            Document doc = reader.read(inputStream);  
            Element root = doc.getRootElement();
            Iterator it=root.elementIterator();
            String protocolid = null;
            String serviceid = null;
            String systemid =  null;
            // Each child element binds service serviceid to protocol protocolid as an outbound
            // (local_out) service, with systemid as its service system. The elements are applied
            // one by one in document order.
            while(it.hasNext()){
	            Element element=(Element)it.next();
	              protocolid = element.attributeValue("protocolid");  
	              serviceid = element.attributeValue("serviceid");
	              systemid =  element.attributeValue("systemid");
	              this._updateProtocols(serviceid, protocolid,nodeid, "local_out",systemid,projectid);
            }
        } catch (DocumentException e) {  
            e.printStackTrace(); 
            throw new Exception("服务关系绑定异常:"+e.getMessage());
        }  
	}

	/**
	 * 解析服务到系统的关系文件
	 * @param inputStream
	 * @param nodeid
	 * @param Path 
	 * @param projectid 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void  parseSysServiceRela(InputStream inputStream, String nodeid,
			String Path, String interfaceType,String projectid) throws Exception {
		// Merges the uploaded relation file into the relation file already stored for this project
		// and node, then saves the result and sends it as an add notification. The file name is
		// arr[2] of a three-segment path.
		String[] arr = Path.split("/");
		Document doc=null;
		Document docCurr=null;
		SAXReader reader = new SAXReader();
		SAXReader reader1 = new SAXReader();
		try {
			EsbRuntimeFileInBean bean=null;
            bean = new EsbRuntimeFileInBean();// 构造"esb_runtime_file"表bean
            bean.setFilename(arr[2]); 
            bean.setFileext("xml");
			bean.setInoutside("all");
			bean.setNodeid(nodeid);
			bean.setProjectid(projectid);
            // Looks up the stored relation file for this project and node. Only the first row
            // returned is used.
            StringBuffer sql = new StringBuffer(
			"select b.* from esb_runtime_file b where b.serviceid ='relation'   and b.filetype = 'relation' and b.projectid=? and b.nodeid = ? ");
    		List params=new ArrayList();
    		params.add(String.valueOf(projectid));
    		params.add(nodeid);
    		
    		
    	    Connection conn=null;
    		PreparedStatement pstmt=null;
    		ResultSet rs = null;	
    		
    		try{
    		conn = DBConnection.getConnection();	
    		pstmt = conn.prepareStatement(sql.toString());
    		if(params!=null&&params.size()>0){
    			for(int i=0;i<params.size();i++){
    				pstmt.setObject(i+1, params.get(i));
    			}
    		}
    		rs = pstmt.executeQuery();
    		InputStream is =null;
    		// The blob stream belongs to the open result set. It is parsed inside this try, before
    		// finally closes the result set and the connection.
    		if(rs.next()){
    		Blob blob = rs.getBlob("fileblob");
    		is = blob.getBinaryStream();
    		}
    		if(is!=null){	
    			doc = reader1.read(inputStream);  
    			docCurr=reader.read(is);
    			
    	        Element parent=docCurr.getRootElement();
    			
    			
    			List<Element> elements=doc.getDocument().getRootElement().elements();
    			List<Element> dbelements=docCurr.getDocument().getRootElement().elements();
    			
    			List<Element> other = new ArrayList<Element>();
    			
    			// An uploaded element counts as already present when some stored element has the
    			// same interfaceid, interfacetype, sysid and serviceid. Example: uploaded
    			// (I1,0,SYS1,S1) and (I2,1,SYS1,S2), stored (I1,0,SYS1,S1): only the I2 element is
    			// added. An element missing any of the four attributes is also treated as present,
    			// unless the stored root has no children, in which case every uploaded element is
    			// added.
    			if(elements!=null&&elements.size()>0)
    			for(Element e : elements){
    				boolean flag = false;
    				if(dbelements!=null&&dbelements.size()>0){
    				for(Element de : dbelements){
    					String interfaceid = e.attribute("interfaceid")!=null?e.attribute("interfaceid").getText():null;
    					String interfacetype = e.attribute("interfacetype")!=null?e.attribute("interfacetype").getText():null;
    					String sysid = e.attribute("sysid")!=null?e.attribute("sysid").getText():null;
    					String serviceid = e.attribute("serviceid")!=null?e.attribute("serviceid").getText():null;
    					
    					String d_interfaceid = de.attribute("interfaceid")!=null?de.attribute("interfaceid").getText():null;
    					String d_interfacetype = de.attribute("interfacetype")!=null?de.attribute("interfacetype").getText():null;
    					String d_sysid = de.attribute("sysid")!=null?de.attribute("sysid").getText():null;
    					String d_serviceid = de.attribute("serviceid")!=null?de.attribute("serviceid").getText():null;
    					if(interfaceid==null||interfacetype==null||sysid==null||serviceid==null){
    						flag=true;
    						continue;
    					}
    					if(interfaceid.equals(d_interfaceid)&&interfacetype.equals(d_interfacetype)&&sysid.equals(d_sysid)&&serviceid.equals(d_serviceid)){
    						flag = true;
    					}
    				}
    				}
    				if(!flag){
    					other.add(e);
    				}
    			}
    			// New elements are collected first and moved afterwards, so the loop over the
    			// uploaded elements is not changed while it runs. detach is needed because an
    			// element that still has a parent cannot be added under another one.
    			if(other.size() > 0){
    				for(Element e : other){
    					parent.add(e.detach());
    				}
    			}
    		}else{
    			// With no stored file, the uploaded document is used as is.
    			docCurr=reader1.read(inputStream);
    		}
    		}catch(Exception e){
    			throw e;
    		}finally{
    			if(rs != null){
    		       try {
    				rs.close();
    		       } catch (SQLException e) {
    				e.printStackTrace();
    			}
    			}
    			if(pstmt != null){
    			       try {
    					pstmt.close();
    			       } catch (SQLException e) {
    					e.printStackTrace();
    				}
    			}
    			if(conn != null){
    			       try {
    					conn.close();
    			       } catch (SQLException e) {
    					e.printStackTrace();
    				}
    			}
    		}
           // The saved content is the whole merged document, not only the new elements.
           String content=docCurr.asXML();
		   // 构造"esb_runtime_file"表bean
           bean.setFileblob(content.getBytes("UTF-8"));
           List<EsbRuntimeFileInBean> list=new ArrayList<EsbRuntimeFileInBean>();
           list.add(bean);
           // Saved with a null first argument and "relation" as both type arguments, which matches
           // the serviceid and filetype values the lookup above selects on.
           boolean isSuccess=((EsbRuntimeDbOperateImpl)db).saveOrUpdateRuntimeFileSg(null, "relation", "relation", list);
			if (isSuccess) {
				// 进行发送-新增服务等系统关系
				InterfaceServiceRelationResource intsr=new InterfaceServiceRelationResource();
				// The notification body is built by getbody from the merged content.
				if (intsr.doNotify("add",this.getbody(bean))) {
				} else {
					logger.error("新增服务系统关系异常:");
				}
			}else{
				logger.error("新增服务系统关系入库失败");
			}
		} catch (Exception e) {
			logger.error("新增服务系统关系异常:" + e);
			// Any failure, including ones from the merge, is rethrown with the original's text in
			// the message.
			throw new Exception("新增服务系统关系异常:" + e);
		}

	}

	private String getbody(EsbRuntimeFileInBean bean) {
		try {
			// Builds a single-element list holding the file text, decoded as UTF-8 (empty when the
			// bean has no bytes), and the project id, then serializes it with Gson. An empty
			// string is returned only if decoding throws.
			InterfaceServiceRelationModel m=new InterfaceServiceRelationModel();
			m.setBody(new String(bean.getFileblob()==null?new byte[0]:bean.getFileblob(),"utf-8"));
			m.setProjectid(bean.getProjectid());
			List<InterfaceServiceRelationModel> list=new ArrayList<InterfaceServiceRelationModel>();
			list.add(m);
			return new Gson().toJson(list).toString();
		} catch (UnsupportedEncodingException e) {
			if (logger.isErrorEnabled()) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * 处理接口的描述文件文件
	 * @param inputStream
	 * @param nodeid
	 * @param Path 
	 * @param interfaceType 
	 * @param projectid 
	 * @throws Exception
	 */
	public void parseInterface(InputStream inputStream, String nodeid,
			String Path, String interfaceType,String projectid) throws Exception {
		// Expects four segments. "a/b/c/d.xml" gives arr[1] = "b", the first argument to the save,
		// and arr[3] = "d.xml", the file name.
		String[] arr = Path.split("/");
		try {
			EsbRuntimeFileInBean bean=null;
			bean = new EsbRuntimeFileInBean();// 构造"esb_runtime_file"表bean
			bean.setFilename(arr[3]); // 文件名称
			bean.setFileext("xml");
			// An interfacetype of "0" marks an inbound interface. Any other value, null included,
			// marks it outbound. The same choice picks the notification location below.
			if("0".equals(interfaceType)){
				 bean.setInoutside("in");
			}else{
				 bean.setInoutside("out");
			}
	        String content = readFile(inputStream);
			bean.setFileblob(content.getBytes("UTF-8"));// 文件内容
			bean.setNodeid(nodeid);
			bean.setProjectid(projectid);
			List<EsbRuntimeFileInBean> list=new ArrayList<EsbRuntimeFileInBean>();
			list.add(bean);
			boolean isSuccess=((EsbRuntimeDbOperateImpl)db).saveOrUpdateRuntimeFileSg(arr[1], "busi", "interface",list);
			String location=null;
			if (isSuccess) {
				if("0".equals(interfaceType)){
					// The location is the current inbound or outbound location from GlobalParam.
					// It is passed to sendSg together with the file name and content.
					location=GlobalParam.getInstance().getCurInLoc();
				}else{
					location=GlobalParam.getInstance().getCurOutLoc();
				}
				InterfacePlusResource inPr=new InterfacePlusResource();
				if (inPr.sendSg("add", arr[3], location, content,nodeid)) {
				}else {
					logger.error("新增接口定义失败");
				}
			}else{
				logger.error("新增接口定义到数据库失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are rethrown with only the original message.
			throw new Exception("解析接口定义异常:"+e.getMessage());
		}
	}
	
	public void parseInterfaceJar(InputStream inputStream, String nodeid, String Path,String interfaceType,String projectid)
			throws Exception {
		// Expects five segments. "a/b/c/t/x.jar" gives the type "t" from arr[3] and the jar name
		// "x.jar" from arr[4], stored under interface/jar/x.jar with the pack owner.
		String[] arr = Path.split("/");
		List<PublicCfgBean> list=new ArrayList<PublicCfgBean>();
		String type="";
		type=arr[3];
		try {
			// The same folder check as for cast jars applies to arr[4] before the file is written.
			String filePath=resolveUploadFile(arr[4]).getPath();
			FileUpload.saveFile(inputStream, filePath);
			File file=new File(filePath);
			byte[] content=readFileByte(new FileInputStream(file));
			list.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""), arr[4],
					"interface/jar/"+arr[4], type, content, new Date(),projectid,nodeid,PublicCfgBean.RESOURCE_OWNER_PACK));
			ServiceInterfaceResource sinfR=new ServiceInterfaceResource();
			 sinfR.addPublicResourceByModel(list);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("下发Pack资源异常:"+e.getMessage());
			throw new Exception("下发Pack资源异常:"+e.getMessage());
		}
	}

	/**
	 * Reads the stream as UTF-8 line by line and ends each line with CRLF, so "a\nb" becomes
	 * "a\r\nb\r\n" and an empty stream gives "". Closing the reader also closes the given stream.
	 */
	public static String readFile(InputStream ins) throws Exception{
		InputStreamReader isr=new InputStreamReader(ins,"UTF-8");
		BufferedReader br= new BufferedReader(isr);
        StringBuffer sbf = new StringBuffer("");
        String line=null;
        while((line=br.readLine())!=null)
        {
            sbf.append(line).append("\r\n");
        }
        br.close();
        return sbf.toString();
    }
	
	private boolean _updateProtocols(String chanelId, String potocolId,String nodeid,String location,String systemid,String projectid) throws Exception {  
        // Builds a channel bean and a service description, both named by the given id, plus a
        // single-protocol list. The location chooses the branch: local_out treats the id as a
        // business service, anything else as a channel. An existing one is bound and updated; a
        // missing one is created.
        ChannelBean channelBean = new ChannelBean();   
        List<Protocol>chProtocols = new ArrayList<Protocol>();
        Protocol protoclo = new Protocol();
        protoclo.setName(potocolId);
        protoclo.setID(potocolId);
        protoclo.setProjectid(projectid);
        chProtocols.add(protoclo);
        channelBean.setName(chanelId);  
        ChannelSvc chSvc = new ChannelSvc(); 
        Service service = new Service ();
        service.setLocation(location);
        service.setName(chanelId);
        service.setNodeid(nodeid);
        service.setProjectid(projectid);
        //判断协议是否存在
        boolean flag=new ProtocolManager().isExistProtocols(nodeid, potocolId);
        if(flag){
			if ("local_out".equals(location)) {
				service.setType("BUSS");
				if (ServiceQueryUtil.getServiceInfo(service) != null) {// 检查服务是否存在
					// 设置渠道
					DataAdapterBeanUtil util = new DataAdapterBeanUtil();
					// The adapter template is copied only when an adapter is registered for this
					// id and location.
					DataAdapterBean adatapter = util.getBeanByID(chanelId, location);
					if (adatapter != null) {
						channelBean.setAdapterTemplate(adatapter.getAdapterTemplate());
					}
					ServiceMappingBean smBean = null;
					// Binding happens only when the service system exists on the node. realChannel
					// is false for business services, and a failed binding throws.
					if ("local_out".equals(location) && this.isExistSystemid(systemid, nodeid)) {
						boolean saveFlag=savebinds(systemid,chanelId,potocolId,nodeid,projectid,false);
						if(!saveFlag){
							throw new Exception("保存服务系统关系失败!");
						}
					}
					// For an existing service, the result of the channel service update is
					// returned.
					return chSvc._updateProtocols(channelBean, location, chProtocols,nodeid,projectid);
				} else {// 服务不存在，新建
					// Runtime rows left under this service name are removed before the service is
					// created anew.
					this.unDeployRuntimeService(service);
					this.serviceNotExists(service,potocolId,systemid);
				}
			}else {
			// Channel branch: the id must exist as a CHANNEL service, and bindings use realChannel
			// true.
			service.setType("CHANNEL");
			if(ServiceQueryUtil.getServiceInfo(service) != null){//检查服务是否存在
				if (this.isExistSystemid(systemid, nodeid)) {
					boolean saveFlag=savebinds(systemid,chanelId,potocolId,nodeid,projectid,true);
					if(!saveFlag){
						throw new Exception("保存渠道系统关系失败!");
					}
				}
				return chSvc._updateProtocols(channelBean, location, chProtocols,nodeid,projectid);
			}else{//服务不存在，新建
				channelNotExists(chProtocols, nodeid, chanelId, systemid, potocolId, projectid);
			}
			}
		}else{
			throw new Exception("协议名称为:"+potocolId+"不存在!");
		}
		// Reached only after one of the create paths. They signal failure by throwing, so true is
		// returned here.
		return true;
    }

	private void unDeployRuntimeService(Service service) throws Exception {
		Connection conn =null;
		PreparedStatement pstmt = null;
		int count = 0;
		try{
		conn = DBConnection.getConnection();
	    // Deletes the service's runtime rows for this node and project in three steps: the service
	    // row, then the file contents, then the file rows.
	    pstmt=conn.prepareStatement("delete from esb_runtime_service  where serviceid=? and nodeid=? and projectid=?");
	    pstmt.setString(1, service.getName());
	    pstmt.setString(2, service.getNodeid());
	    pstmt.setString(3,service.getProjectid());
	    count = pstmt.executeUpdate();
	    pstmt.close();
	    // File contents go before the file rows because this subquery finds their fileids through
	    // esb_runtime_file.
	    pstmt=conn.prepareStatement("delete from esb_runtime_file_content a where a.fileid in (select b.fileid from esb_runtime_file b where b.serviceid=? and b.nodeid=? and b.projectid=?)");
	    pstmt.setString(1, service.getName());
	    pstmt.setString(2, service.getNodeid());
	    pstmt.setString(3,service.getProjectid());
	    count = pstmt.executeUpdate();
	    pstmt.close();
	    pstmt=conn.prepareStatement("delete from esb_runtime_file where serviceid=? and nodeid=? and projectid=?");
	    pstmt.setString(1, service.getName());
	    pstmt.setString(2, service.getNodeid());
	    pstmt.setString(3,service.getProjectid());
	    count = pstmt.executeUpdate();
		}catch(Exception e){
			throw e;
		}finally{
			if(pstmt != null){
			       try {
					pstmt.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
			       try {
					conn.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void channelNotExists(List<Protocol> chProtocols, String nodeid,
			String chanelId,String systemid,String potocolId,String projectid) throws Exception {
			// New channels get fixed settings: publish mode "2", route type "Y", and fixed inbound
			// and outbound routes to the local address on port 4141.
			Channel channel = new Channel();
			channel.setName(chanelId);
			channel.setProtocolAdaptor(chProtocols);
			channel.setPublishMode("2");
			channel.setNodeId(nodeid);
			channel.setProjectid(projectid);
			channel.setRouteType("Y");
			channel.setDescription("自服务创建渠道");
			channel.setRouteIn("consumer.in tcp://127.0.0.1:4141");
			channel.setRouteInid("a31578d478cb9d20de4c67a8aa75f975");
			channel.setRouteOut("default.out tcp://127.0.0.1:4141");
			channel.setRouteOutid("70022232c41f240289cac75d5b3e3884");
			// addChannel returns null on success. Any other value aborts with an exception, and no
			// binding or cache entry is made.
			String cc = Util.getCommonDataAdpt().addChannel(channel, chProtocols, nodeid,projectid);
			if (cc == null) {
				if (this.isExistSystemid(systemid, nodeid)) {
					boolean saveFlag=savebinds(systemid,chanelId,potocolId,nodeid,projectid,true);
					if(!saveFlag){
						throw new Exception("保存渠道系统关系失败!");
					}
				}
				// The cache key joins the node and "channel"; node "N1" gives "N1#channel".
				String key = nodeid + "#" + "channel";
				ConsoleCache.getInstance().add(key, chanelId);
			}else{
				throw new Exception("保存渠道失败!");
			}
	}

	/**
	 * 服务不存在的情况
	 * @throws Exception 
	 */
	private void serviceNotExists(Service service,String potocolId,String systemid) throws Exception {
		// The name must pass NamingUtil and must not equal any protocolid in protocolbind,
		// otherwise nothing is deployed.
		if (!NamingUtil.isValid(service.getName())) {
			throw new Exception("服务名称不合法");
		}
		if (DBProcessHelper.hasExist("protocolid", service.getName(), "protocolbind")) {
			throw new Exception("服务名称和某个协议名称冲突");
		}
		
		DeploySvc deploySvc = new DeploySvc();
		IContribution contribution = new LscContribution();
		contribution.setName(service.getName());
		contribution.setVersion("0");
		contribution.setDesc("自服务创建服务" + service.getName());
		String s = null;
		deploySvc.setType("BUSS");
		// Deploys an empty contribution, version "0", as a BUSS service at local_out before its
		// definition is submitted.
		if (deploySvc._deployService("local_out", contribution, true,service.getNodeid(),service.getProjectid())) {
			com.renribex.impls.esb.admin.config.beans.Service serv = new com.renribex.impls.esb.admin.config.beans.Service(service.getName(), null, 20, "2",service.getNodeid(),service.getProjectid());
        	List svcMaping = new ArrayList(50);
        	// The submission map holds one service mapping, an empty adapter list, null deploy
        	// name and jar, one outbound channel, and the binding of the service name to the given
        	// protocol.
        	ServiceMappingBean ss11 = new ServiceMappingBean(serv, "", "false", "", "false");
			svcMaping.add(ss11);
			List<ChannelBean> cl = new ArrayList<ChannelBean>();
			ChannelBean chBean = new ChannelBean();
			chBean.setLocation("local_out");
			chBean.setNodeid(service.getNodeid());
			chBean.setDeliveryMode("2");//Delivery mode为持久化1代表非持久化，2代表持久化
			chBean.setName(service.getName());
			chBean.setNeedRouter(true);
			chBean.setRouteType("Y");
			chBean.setProjectid(service.getProjectid());
			chBean.setIn("4cc95abd8b9cba4705f290b39dee3d6a");
			chBean.setOut("70022232c41f240289cac75d5b3e3884");
			cl.add(chBean);
			Map<String, List<Protocol>> bl = new HashMap<String, List<Protocol>>();
			List<Protocol> pts = new ArrayList<Protocol>();
			Protocol pro = new Protocol();
			pro.setProjectid(service.getProjectid());
			pro.setNodeid(service.getNodeid());
			pro.setName(potocolId);
			pro.setID(potocolId);
			pro.setLocation("local_out");
			pro.setProjectid(service.getProjectid());
			pts.add(pro);
			bl.put(service.getName(), pts);
			List adpts = new ArrayList(50);
			Map<String, Object> map = new HashMap<String, Object>(5);
			map.put("SVC_MAPPING", svcMaping);
			map.put("ADAPTERS", adpts);
			map.put("DEPLOY_NAME", null);
			map.put("JAR_FILE", null);
			map.put("CHANNEL_LIST", cl);
			map.put("BINDING_LIST", bl);
			String ss = null;
			try {
				// doSubbmit returns null on success; the success is written through logger.error.
				// Any other value aborts with its message.
				ss = svcMngAdaptor.doSubbmit(map,service.getNodeid());
				if(ss == null){
					logger.error("保存服务"+service.getName()+"成功!");
				}else{
					throw new Exception("保存服务"+service.getName()+"失败:"+ss);
				}
				// Binding happens only when the service system exists, with realChannel false. A
				// failure to bind aborts.
				if(this.isExistSystemid(systemid, service.getNodeid())){
					boolean saveFlag=savebinds(systemid ,service.getName(),potocolId,service.getNodeid(),service.getProjectid(),false);
					if(!saveFlag){
						throw new Exception("保存服务系统关系失败!");
					}
				}
			} catch (Exception ex) {
					// Any failure after deployment is rethrown with the service name and cause
					// text.
					logger.error("部署时出错", ex);
					throw new Exception("部署服务"+service.getName()+"时出错,原因:"+ex);
			}
		} else {
			s = deploySvc.getMessage();
			// A failed deployment reports the message DeploySvc kept.
			throw new Exception("创建服务失败:" + s);
		}
	}
	
	/**
	 * 判断某个系统下是否存在某协议
	 * @param systemid
	 * @param protocolid
	 * @param nodeid
	 * @return
	 */
	private boolean IsExistProtocolUnderSystem(String systemid,String protocolid,String nodeid) throws Exception{
		boolean flag=false;
		// Matches servicesystem rows whose adapter contains the protocol id as a substring. P1
		// also matches an adapter value that contains P10, and % or _ inside the id act as LIKE
		// wildcards.
		StringBuffer sql = new StringBuffer("select * from servicesystem  where name=? and adapter like ? and nodeid=?");
		List params=new ArrayList();
		params.add(systemid);
		params.add("%"+protocolid+"%");
		params.add(nodeid);
		
	    Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;	
		
		try{
		conn = DBConnection.getConnection();	
		pstmt = conn.prepareStatement(sql.toString());
		if(params!=null&&params.size()>0){
			for(int i=0;i<params.size();i++){
				pstmt.setObject(i+1, params.get(i));
			}
		}
		rs = pstmt.executeQuery();
		InputStream is =null;
		if(rs.next()){
	    flag=true;
		}
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){
		       try {
				rs.close();
		       } catch (SQLException e) {
				e.printStackTrace();
			}
			}
			if(pstmt != null){
			       try {
					pstmt.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
			       try {
					conn.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	/**
	 * 判断某个服务在某个下面的某个协议中是否存在
	 * @param systemid
	 * @param serviceid
	 * @param nodeid
	 * @return
	 * @throws Exception 
	 */
	private boolean IsExistServiceUnderSystem(String systemid,String serviceid,String nodeid,String protocolid) throws Exception{
		boolean flag=false;
		// True when the system's adapter on this node contains the protocol id and BINDMAP has a
		// row for the service. If the subquery finds no system, its value is NULL, the LIKE is
		// unknown and no row matches.
		StringBuffer sql = new StringBuffer(
"select * from BINDMAP where (select adapter from servicesystem where name=? and adapter like ? and nodeid=? ) like ? and serviceid =?"
		        );
		List params=new ArrayList();
		params.add(systemid);
		params.add("%"+protocolid+"%");
		params.add(nodeid);
		params.add("%"+protocolid+"%");
		params.add(serviceid);
		
	    Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;	
		
		try{
		conn = DBConnection.getConnection();	
		pstmt = conn.prepareStatement(sql.toString());
		if(params!=null&&params.size()>0){
			for(int i=0;i<params.size();i++){
				pstmt.setObject(i+1, params.get(i));
			}
		}
		rs = pstmt.executeQuery();
		InputStream is =null;
		if(rs.next()){
	    flag=true;
		}
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){
		       try {
				rs.close();
		       } catch (SQLException e) {
				e.printStackTrace();
			}
			}
			if(pstmt != null){
			       try {
					pstmt.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
			       try {
					conn.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	private boolean savebinds(String systemid,String serviceid,String protocolid,String nodeid,String projectid,boolean realChannel){
    	//保存服务系统关系
    	boolean flag=false;
    	DBProcessHelper helper = new DBProcessHelper();
		try {
			//系统下是否存在服务
			boolean outFlag=this.IsExistProtocolUnderSystem(systemid, protocolid, nodeid, serviceid);
			if(outFlag){
				ServiceSys s=new ServiceSys();
		    	s.setName(systemid);
		    	s.setRealChannel(realChannel);
		    	s.setNodeid(nodeid);
		    	ServiceSystemSvc ss = new ServiceSystemSvc();
		    	List<ServiceSys> sys=new ArrayList<ServiceSys>();
					sys = ss.getProtocolsList(s);
					List<Protocol> protocolAdaptor = new ArrayList<Protocol>();
					// Protocol adaptors are taken from the first system returned by the lookup, or
					// start empty when none is found.
					if (sys != null && sys.size() > 0) {
						protocolAdaptor = sys.get(0).getProtocolAdaptor();
					}
					Protocol pro = new Protocol();
					boolean isExistProtocol=false;
					// The protocol is added only if no adaptor with that name is present, so
					// repeated imports do not add it twice.
					if(protocolAdaptor!=null&&protocolAdaptor.size()>0){
							Iterator iterator=protocolAdaptor.iterator();
							while (iterator.hasNext()) {
								Protocol m = (Protocol) iterator.next();
								if(m.getName().equals(protocolid)){
									isExistProtocol=true;
									break;
								}
							}
					}
					if(!isExistProtocol){
						pro.setNodeid(nodeid);
						pro.setProjectid(projectid);
						pro.setName(protocolid);
						pro.setID(protocolid);
						pro.setServiceid(serviceid);
						protocolAdaptor.add(pro);
					}
					s.setProtocolAdaptor(protocolAdaptor);
					s.setServicesChanged(true);
					List<Service>services=new ArrayList<Service>();
					Service service = new Service();
					service.setName(serviceid);
					service.setNodeId(nodeid);
					service.setNodeid(nodeid);
					service.setRecv_protocol(protocolid);
					services.add(service);
					s.setServices(services);
					s.setProjectid(projectid);
					s.setRealChannel(realChannel);
					// s is appended after the looked-up systems, so the list given to the notifier
					// is never empty.
					sys.add(s);
					//进行通知
					doNotifiyServiceSystemRelation(sys,nodeid);
					flag=true;
			}else{
				ServiceSys s=new ServiceSys();
		    	s.setName(systemid);
		    	s.setRealChannel(realChannel);
		    	s.setNodeid(nodeid);
		    	ServiceSystemSvc ss = new ServiceSystemSvc();
		    	List<ServiceSys> sys=new ArrayList<ServiceSys>();
					sys = ss.getProtocolsList(s);
					List<Protocol> protocolAdaptor = new ArrayList<Protocol>();
					if (sys != null && sys.size() > 0) {
						protocolAdaptor = sys.get(0).getProtocolAdaptor();
					}
					Protocol pro = new Protocol();
					boolean isExistProtocol=false;
					if(protocolAdaptor!=null&&protocolAdaptor.size()>0){
							Iterator iterator=protocolAdaptor.iterator();
							while (iterator.hasNext()) {
								Protocol m = (Protocol) iterator.next();
								if(m.getName().equals(protocolid)){
									isExistProtocol=true;
									break;
								}
							}
					}
					if(!isExistProtocol){
						pro.setNodeid(nodeid);
						pro.setProjectid(projectid);
						pro.setName(protocolid);
						pro.setID(protocolid);
						pro.setServiceid(serviceid);
						protocolAdaptor.add(pro);
					}
					s.setProtocolAdaptor(protocolAdaptor);
					s.setServicesChanged(true);
					List<Service>services=new ArrayList<Service>();
					Service service = new Service();
					service.setName(serviceid);
					service.setNodeId(nodeid);
					service.setNodeid(nodeid);
					service.setRecv_protocol(protocolid);
					services.add(service);
					s.setServices(services);
					s.setProjectid(projectid);
					s.setRealChannel(realChannel);
					sys.add(s);
					String res;
						// updateServiceSystemByNodeid returns null on success. A non-null result
						// only skips the debug line; the notification still goes out and true is
						// returned.
						res = Util.getCommonDataAdpt().updateServiceSystemByNodeid(s,nodeid);
					if(res == null){
						logger.debug("系统"+systemid+"更新成功!");
					}
					//进行通知
				doNotifiyServiceSystemRelation(sys,nodeid);
				flag=true;
			}
		} catch (Exception e1) {
			// Any exception is logged, the helper is rolled back and false is returned. The
			// callers turn false into a thrown Exception.
			logger.error(e1,e1);
			try {
				helper.rollback(null);
			} catch (DBException e) {
				logger.error(e,e);
			}
		}finally {
	        try {
				helper.close();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
		return flag;
    }
	
	/**
	 * 判断某个系统下某个服务中是否存在某个协议
	 * @param systemid
	 * @param protocolid
	 * @param nodeid
	 * @return
	 * @throws Exception 
	 */
	private boolean IsExistProtocolUnderSystem(String systemid,String protocolid,String nodeid,String serviceid) throws Exception{
		boolean flag=false;
		// Exact match on system name, adapter, node and service in servicesystemmap.
		// String.valueOf turns a null protocol or service id into the text "null".
		StringBuffer sql = new StringBuffer("select * from servicesystemmap  where name=? and adapter =? and nodeid=? and serviceid=?");
		List params=new ArrayList();
		params.add(systemid);
		params.add(String.valueOf(protocolid));
		params.add(nodeid);
		params.add(String.valueOf(serviceid));
		
	    Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;	
		
		try{
		conn = DBConnection.getConnection();	
		pstmt = conn.prepareStatement(sql.toString());
		if(params!=null&&params.size()>0){
			for(int i=0;i<params.size();i++){
				pstmt.setObject(i+1, params.get(i));
			}
		}
		rs = pstmt.executeQuery();
		InputStream is =null;
		if(rs.next()){
	    flag=true;
		}
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){
		       try {
				rs.close();
		       } catch (SQLException e) {
				e.printStackTrace();
			}
			}
			if(pstmt != null){
			       try {
					pstmt.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
			       try {
					conn.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
    private void doNotifiyServiceSystemRelation(List<ServiceSys> tempList,String nodeid) {
		// Takes the first system, reloads its services for the node, puts it back at the front,
		// and sends the whole list as an update. The list must be non-empty.
		ServiceSys ss = tempList.remove(0);
		List<Service> services = new ServiceSystemSvc().getServicesList(ss,nodeid);
		ss.getServices().clear();
		ss.setServices(services);
		tempList.add(0, ss);
		new ServiceSystemSvc().doNotifySg(tempList,"update",nodeid);
	}
	
    public boolean doNotifyForSlaOla(String opt, String data,String nodeid,String filename) {
		// Sends the same payload twice, first to the outbound location and then to the inbound
		// one. The second send happens even when the first fails, and the result is true only if
		// both succeed.
		boolean flag = true;
		Properties head = createHeader(opt,nodeid,filename);
		// result starts as SUCCESS and keeps its previous value if encoding throws, so a send that
		// throws there is judged by that earlier value.
		byte[] result = ICompInvoker.SUCCESS;
		head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
		try {
			result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (ESBNotifyHelper.isSuccess(result)) {
			logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
		} else {
			logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
			flag = false;
		}
		// A fresh header is built for the inbound send, with only its destination changed.
		head = createHeader(opt,nodeid,filename);
		head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
		try {
			result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (ESBNotifyHelper.isSuccess(result)) {
			logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
		} else {
			logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
			flag = false;
		}
		return flag;
	}
	
    private Properties createHeader(String opt,String nodeid,String filename) {
		// Fixed admin header for an SLA/OLA update. Properties rejects null values with a
		// NullPointerException, so nodeid and filename must be non-null.
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_SERVICE_SLA_OLA");
		prop.setProperty("MXSD_OPERATION", opt);
		prop.setProperty("nodeid", nodeid);
		prop.setProperty("MXSD_FILENAME", filename);
		prop.setProperty("MXSD_TARGET", "sla_ola");
		return prop;
	}
	
	private boolean isExistSystemid(String systemid,String nodeid){
		boolean flag=false;
		// True when a service system with this name exists on the node. Query errors are printed
		// and reported as false, so the callers then skip the binding.
		StringBuffer sql = new StringBuffer("select * from servicesystem where name=? and nodeid=?");
		List params=new ArrayList();
		params.add(systemid);
		params.add(nodeid);
		
	    Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;	
		
		try{
		conn = DBConnection.getConnection();	
		pstmt = conn.prepareStatement(sql.toString());
		if(params!=null&&params.size()>0){
			for(int i=0;i<params.size();i++){
				pstmt.setObject(i+1, params.get(i));
			}
		}
		rs = pstmt.executeQuery();
		InputStream is =null;
		if(rs.next()){
	    flag=true;
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(rs != null){
		       try {
				rs.close();
		       } catch (SQLException e) {
				e.printStackTrace();
			}
			}
			if(pstmt != null){
			       try {
					pstmt.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
			       try {
					conn.close();
			       } catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
}
