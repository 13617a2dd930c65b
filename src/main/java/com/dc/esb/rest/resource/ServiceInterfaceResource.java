/*
 * Serves the servicepack REST endpoints, which store uploaded pack files on disk per node and
 * project, keep a project-to-node mapping in projectlist.properties, and push changes to two ESB
 * locations through the admin manager. An upload passes from addServiceCastResource into
 * addPublicResourceByModel. That method writes the files, records the mapping for a new project
 * and then calls doNotify for each file. getServiceCastResource uses the same mapping to find a
 * project folder and returns either one file or a zip of the folder. deleteServiceCastByPid
 * notifies both locations before deleting a single file; the other two delete methods remove whole
 * node or project folders along with their mapping entries.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.importZipResource.PublicCfgBean;
import com.dc.esb.monitor.view.importZipResource.rollback.PropertiesUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.IpAddressUtils;
import com.dc.esb.rest.util.Message;
import com.dc.esb.util.ZipUtil;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import net.sf.json.JSONObject;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("servicepack")
public class ServiceInterfaceResource {
	
	/**
	 * Creates the upload root whenever an instance is built, if it is missing. mkdir creates only
	 * the last directory level, so the parent path under the deploy path must already exist.
	 */
	public ServiceInterfaceResource() {
		File dir=new File(SERVER_UPLOAD_LOCATION_FOLDER);
		if (!dir.exists()||!dir.isDirectory()) {
			dir.mkdir();
		}	
	}

	private static final MyLog log=MyLogHelper.getFactory().getLog(ServiceInterfaceResource.class);
	/**
	 * Built from the system property com.dc.esb.deploy_path by string concatenation, so an unset
	 * property makes the path begin with "null".
	 */
	public String SERVER_UPLOAD_LOCATION_FOLDER =System.getProperty("com.dc.esb.deploy_path")
			+ File.separator + "middleware" + File.separator + "tomcat" + File.separator
			+ "webapps" + File.separator + "esbconsole" + File.separator + "packResourceUpload";
	
	/**
	 * Maps each project id (key) to the node id (value) whose folder holds that project's files,
	 * as written by addPublicResourceByModel.
	 */
	String PROJECTLISTPATH=SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "projectlist.properties";

	/**
	 * Returns an empty stream rather than an error when the mapping file or project entry is
	 * missing, when the folder does not exist, or when any step fails.
	 */
	@GET
	@Produces("text/plain")
	@Path("getResource")
	public InputStream getServiceCastResource(
			@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
			@NotNull(message = "[nodeid] param can not be null") @QueryParam("nodeid") String nodeid,
			@QueryParam("filename") String filename) {
			if(name==null){
				return null;
			}
			Properties p=PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
			if(p!=null){
				// The nodeid query parameter is overwritten here by the mapped value, so the
				// caller's nodeid never selects the folder. name acts as the project id key.
				nodeid=p.getProperty(name);
				if(nodeid==null||nodeid.isEmpty()){
					return new ByteArrayInputStream(new byte[0]);
				}
			}else
			{
				return new ByteArrayInputStream(new byte[0]);
			}
			// Folder layout is <root>/<nodeid>/<projectid>; for example, name p1 mapped to n1
			// gives <root>/n1/p1.
			String pfolderpath=SERVER_UPLOAD_LOCATION_FOLDER +File.separator+nodeid+File.separator+name;
			File pFolder=new File(pfolderpath);
			OutputStream zos=null;
			if(pFolder.exists()){
					try{
						if(filename!=null&&!filename.isEmpty()){
							// A filename such as ../other/a.jar resolves outside pFolder in the
							// canonical check below, so the request falls through to the empty
							// stream at the end.
							File file=new File(pFolder,filename);
							// only serve files that lie inside the project folder
							if(file.exists()&&file.getCanonicalPath().startsWith(pFolder.getCanonicalPath()+File.separator)){
								return new ByteArrayInputStream(ZipUtil.readFile(file.getAbsolutePath()));
							}
						}else{
							// With no filename, the whole folder is zipped into
							// <root>/<nodeid>/<name>.zip, which overwrites any earlier zip, and
							// the zip's bytes are read back into memory.
							File ziFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator+nodeid+File.separator+ name+".zip");
							zos = new ZipOutputStream(new FileOutputStream(ziFile));
						    File[] files=pFolder.listFiles();
						    if(files!=null&&files.length>0){
						    	for(File file:files){
						    		if (log.isDebugEnabled()) {
										log.debug("保存Cast资源:" + file.getName() + " 到本地");
									}
									// Only the folder's top-level entries are added, each under
									// its bare file name.
									ZipUtil.saveIntoZip(new FileInputStream(file),(ZipOutputStream) zos, file.getName());
						    	}
						    	 // The stream is closed before the file is read back so that the
						    	 // finished zip is complete on disk; the finally block closes it
						    	 // once more.
						    	 zos.flush();
							     zos.close();
							     return new ByteArrayInputStream(ZipUtil.readFile(ziFile.getAbsolutePath()));
						    }
						    new ByteArrayInputStream(new byte[0]);
						}
					}catch (Exception e) {
						// Failures are only printed, and control continues to the empty stream
						// returned at the end.
						e.printStackTrace();
					}finally{
						if(zos!=null){
							try {
								zos.flush();
								zos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
			}
			return new ByteArrayInputStream(new byte[0]);
	}
	/**
	 * The project id comes from the form, while the node id in the bean is the console's current
	 * node from FacesUtils.
	 */
	@POST
	@Consumes("multipart/form-data")
	@Path("add")
	public String addServiceCastResource(
			@FormDataParam("file") InputStream fileInputStream,
			@FormDataParam("file") FormDataContentDisposition contentDispositionHeader,
			@NotNull(message = "[projectid] param can not be null") @FormDataParam("projectid") String projectid) {
		if (fileInputStream == null) {
			return Message.buildFieldMessage("下发Pack资源为空");
		}
		List<PublicCfgBean> list = new ArrayList<PublicCfgBean>();
		try {
			// strip any directory part from the client supplied file name
			String fileName = new File(contentDispositionHeader.getFileName()).getName();
			String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + fileName;
			// The upload is first saved flat under the root and then read back into bytes;
			// addPublicResourceByModel later writes the per-project copy.
			FileUpload.saveFile(fileInputStream, filePath);
			// The id is a UUID with hyphens removed (32 hex characters). The extension is the text
			// after the last dot, so api.jar gives jar and a name with no dot gives "".
			list.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""), fileName, "lib/serviceInterfaces/" + fileName, fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1), input2byte(new FileInputStream(filePath)),
					new Date(), projectid,FacesUtils.getCurrentNode(),PublicCfgBean.RESOURCE_OWNER_PACK));
		} catch (Exception e2) {
			e2.printStackTrace();
			return Message.buildExceptionMessage("下发Pack资源异常:" + e2.getMessage());
		}
		return addPublicResourceByModel(list);
	}


	/**
	 * The first bean alone decides the node and project folder, and every bean in the list is
	 * written there. If the mapping file does not load, nothing is saved, but notifications are
	 * still sent. An empty list returns success without doing anything.
	 */
	public String addPublicResourceByModel(List<PublicCfgBean> list) {
		String opt = "add";
		if(list!=null&&list.size()>0){
			String projectListPath=SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "projectlist.properties";
			Properties p=PropertiesUtil.LoadProjectList(projectListPath);
			if(p!=null){
				PublicCfgBean bean=list.get(0);
				String pfolderpath=SERVER_UPLOAD_LOCATION_FOLDER +File.separator+bean.getNodeid()+File.separator+bean.getProjectid();
				File pFolder=new File(pfolderpath);
				try {
					// Rejects a node or project id whose canonical folder would leave the upload
					// root, for example a projectid of ../../x.
					if (!pFolder.getCanonicalPath().startsWith(new File(SERVER_UPLOAD_LOCATION_FOLDER).getCanonicalPath() + File.separator)) {
						return Message.buildFieldMessage("Pack资源下发失败");
					}
				} catch (IOException e) {
					e.printStackTrace();
					return Message.buildExceptionMessage("下发Pack资源异常:" + e.getMessage());
				}
				if (!pFolder.exists()) {
					pFolder.mkdirs();
				}
				// The mapping is written only for a new project, so an existing project keeps its
				// first node id even when this bean carries a different one.
				if(!p.containsKey(bean.getProjectid())){
					p.setProperty(bean.getProjectid(), bean.getNodeid());
					try {
						OutputStream out = new FileOutputStream(projectListPath);
						p.store(out, "add "+bean.getProjectid());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (PublicCfgBean cfg : list) {
					String pfilepath=pfolderpath+File.separator+cfg.getName();
					FileUpload.saveFile(cfg.getContent(),pfilepath);
					if (log.isInfoEnabled()) {
						log.info("保存Pack资源" + cfg.getName() + "成功");
					}
				}
			}
		}
		// Notification starts only after all files are saved, and it stops at the first failure,
		// so later beans are not notified.
		for (PublicCfgBean cfg : list) {
			if (!doNotify(cfg, opt)) {
				return Message.buildFieldMessage("Pack资源:" + cfg.getName() + "下发失败");
			}
		}
		return Message.buildSuccessMessage("Pack资源下发成功");
	}

	@DELETE
	@Produces("text/plain")
	@Path("remvoe")
	public String deleteServiceCastByPid(@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid,
										 @NotNull(message = "[name] param can not be null") @QueryParam("name") String name) {
		try {
			// One header object is reused for both calls; MXSD_DISTINCT_TO is switched from the
			// out location to the in location before the second call.
			Properties head=createHeader(projectid, "UpdateServiceInterfeceInvoker", "delete");
			head.setProperty("MXSD_DISTINCT_TO",GlobalParam.getInstance().getCurOutLoc());
			Map<String, String> prop = new HashMap<String, String>();
			prop.put("BODY", projectid);
			head.setProperty("MXSD_FILENAME", name);
			byte[] result= ICompInvoker.SUCCESS;
			byte[] result1= ICompInvoker.SUCCESS;
			boolean failed=false;
			// Both locations are always attempted, even when the first call throws. An exception
			// or a non-success reply from either one leaves the file on disk and returns a failure
			// message.
			try{
				result=ManagerFactory.getManager()
						.process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);
			}catch (Exception e) {
				failed=true;
				e.printStackTrace();
			}
			try{
				head.setProperty("MXSD_DISTINCT_TO",GlobalParam.getInstance().getCurInLoc());
				result1=ManagerFactory.getManager()
						.process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);
			}catch (Exception e) {
				failed=true;
				e.printStackTrace();
			}
			boolean flag=true;
			if(!failed&&ESBNotifyHelper.isSuccess(result)&&ESBNotifyHelper.isSuccess(result1)){
				log.debug(GlobalParam.getInstance().getCurOutLoc()+" 通知成功");
				log.debug(GlobalParam.getInstance().getCurInLoc()+" 通知成功");
				flag=true;
			}else{
				flag=false;
				log.debug( GlobalParam.getInstance().getCurOutLoc()+" 通知失败");
			}
			if(flag){
				Properties p=PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
				String nodeid=p.getProperty(projectid);
				// A project with no mapping entry deletes nothing but still reports success.
				if(nodeid!=null){
					File pFolder=new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator +nodeid+ File.separator + projectid);
					File file=new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator +nodeid+ File.separator + projectid + File.separator + name);
					// only delete files that lie inside the project folder
					if(file.exists()&&file.getCanonicalPath().startsWith(pFolder.getCanonicalPath()+File.separator)){
						FileUtil.deleteAll(file);
					}
				}
				return Message.buildSuccessMessage("卸载Pack资源成功");
			}else{
				return Message.buildFieldMessage("卸载Pack资源失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("卸载Pack资源异常：[" + projectid + "]" + e.getMessage());
			return Message.buildExceptionMessage("卸载Pack资源异常:" + e.getMessage());
		}
	}

	/**
	 * Removes every name listed in the node folder from the mapping, writes the mapping back, and
	 * then deletes the whole node folder, with no ESB notification. A node folder that does not
	 * exist counts as success.
	 */
	public String deleteServiceInterface(String nodeid){
		File interfacesFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator + nodeid);
		if (interfacesFile.exists()) {
			boolean flag=true;
			try{
				if(interfacesFile.isDirectory()){
					String[] projectlist=interfacesFile.list();
					if(projectlist!=null&&projectlist.length>0){
						Properties p=PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
						for(String projectid:projectlist){
							p.remove(projectid);
						}
						OutputStream out=new FileOutputStream(PROJECTLISTPATH);
						p.store(out, "delete");
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				log.error("卸载Pack资源异常：" + e.getMessage());
				return Message.buildExceptionMessage("卸载Pack资源异常:" + e.getMessage());
			}
			flag=FileUtil.deleteAll(interfacesFile);
			if(flag){
				return Message.buildSuccessMessage("卸载Pack资源成功");
			}else{
				return Message.buildFieldMessage("卸载Pack资源失败");
			}
		}
		return Message.buildSuccessMessage("卸载Pack资源成功");
	}
	/**
	 * The project folder is found through the mapping. Each file in it goes through
	 * deleteServiceCastByPid, and the folder and its mapping entry are removed only when every one
	 * of those calls reports success.
	 */
	public String deleteServiceInterfaceByProject(String projectid){
		Properties p=PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
		String nodeid=p.getProperty(projectid);
		File interfacesFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator + nodeid + File.separator + projectid);
		if (interfacesFile.exists()) {
			boolean flag=true;
			try{
				if(interfacesFile.isDirectory()){
					String[] names=interfacesFile.list();
					if(names!=null&&names.length>0){
						for(String name:names){
							// The delete call runs before the flag is combined, so every file is
							// attempted even after an earlier failure.
							String result=deleteServiceCastByPid(projectid,name);
							flag=isSuccess(result)&&flag;
						}				
					}
				}
				if(flag){
					FileUtil.deleteAll(interfacesFile);
					p.remove(projectid);
					OutputStream out=new FileOutputStream(PROJECTLISTPATH);
					p.store(out, "delete");
				}
			}catch (Exception e) {
				e.printStackTrace();
				log.error("卸载Pack资源异常：" + e.getMessage());
				return Message.buildExceptionMessage("卸载Pack资源异常:" + e.getMessage());
			}
			if(flag){
				return Message.buildSuccessMessage("卸载Pack资源成功");
			}else{
				return Message.buildFieldMessage("卸载Pack资源失败");
			}
		}
		return Message.buildSuccessMessage("卸载Pack资源成功");
	}

	/**
	 * Sends an admin message whose body points to this console's servicepack/getResource endpoint
	 * on port 8081, with the project id in BODY. If the local IP cannot be resolved, the map stays
	 * empty and the messages are still sent. The out location goes first, and the in location is
	 * tried only after the out location succeeds.
	 */
	private boolean doNotify(PublicCfgBean bean, String opt) {
		byte[] result= ICompInvoker.SUCCESS;
			String ip=null;
			Map<String, String> prop = new HashMap<String, String>();
			try {
				ip = IpAddressUtils.getIp();
				prop.put("CONSOLE_REST_ADDRESS", "http://"+ip+":8081/esbconsole/rest/");
				prop.put("CONSOLE_REST_RESOURCE","servicepack/getResource");
				prop.put("BODY", bean.getProjectid());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			}
			Properties head=createHeader(bean.getProjectid(), "UpdateServiceInterfeceInvoker", opt);
			head.setProperty("MXSD_DISTINCT_TO",GlobalParam.getInstance().getCurOutLoc());
			head.setProperty("MXSD_FILENAME", bean.getName());
			try{
				result=ManagerFactory.getManager()
						.process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if(ESBNotifyHelper.isSuccess(result)){
				log.debug(GlobalParam.getInstance().getCurOutLoc()+" 通知成功");
				  // The header is rebuilt for the in location rather than reused from the first
				  // call.
				  head=createHeader(bean.getProjectid(), "UpdateServiceInterfeceInvoker", opt);
				  head.setProperty("MXSD_FILENAME",bean.getName());
				  head.setProperty("MXSD_DISTINCT_TO",GlobalParam.getInstance().getCurInLoc());
				  try{
				    result=ManagerFactory.getManager()
						.process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);
				  }catch (Exception e) {
					  e.printStackTrace();
					  return false;
				  }
				  if(ESBNotifyHelper.isSuccess(result)){
					  log.debug(GlobalParam.getInstance().getCurInLoc()+" 通知成功");
					  return true;
				  }else{
					  log.debug(GlobalParam.getInstance().getCurInLoc()+" 通知失败");
					  return false;
				  }
			}else{
				log.debug( GlobalParam.getInstance().getCurOutLoc()+" 通知失败");
				return false;
			}
	}

	/**
	 * Holds only the fields shared by every admin message here; callers add MXSD_DISTINCT_TO and
	 * MXSD_FILENAME.
	 */
	private Properties createHeader(String projectId,String subType, String opt) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", subType);
		prop.setProperty("MXSD_PROJECT", projectId);
		prop.setProperty("MXSD_OPERATION", opt);
		return prop;
	}

	/**
	 * Reads the stream to its end in 1 KB chunks. The caller's stream is not closed here.
	 */
	public byte[] input2byte(InputStream inStream) throws Exception
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] bs = new byte[1024];
	    int len = -1;
	    while ((len = inStream.read(bs)) != -1)
	    {
	        bos.write(bs, 0, len);
	    }
	    byte[] b = bos.toByteArray();
	    bos.close();
	    return b;
	}
	/**
	 * Treats a result as successful only when it parses as JSON and its status field equals
	 * "success". Text that Util.isNull rejects gives false.
	 */
	public boolean isSuccess(String result){
		if(Util.isNull(result)){
			return false;
		}
		if(Util.isNull(JSONObject.fromObject(result))){
			return false;
		}
		return JSONObject.fromObject(result).get("status").toString().equals("success");
	}
}
