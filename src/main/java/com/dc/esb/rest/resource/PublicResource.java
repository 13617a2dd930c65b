/*
 * Manages a project's shared resources, the rows with the common owner, in the monitor database
 * through REST calls. An uploaded zip is saved to the upload folder and each entry whose name
 * contains a dot becomes a PublicCfgBean. addPublicResourceByModel then inserts each bean as a new
 * row, or updates the content of a row that already exists, and reloads the environment entries
 * when mxsd_process.properties is among them. Once every bean is saved, doNotify sends an admin
 * message to the outbound location and then to the inbound one. getPublicResource rebuilds those
 * rows into a .jar for one project and node, and the delete methods remove rows by project, by
 * project and name, or for the whole current node.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.configMng.appenvMng.EnvBean;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.monitor.view.importZipResource.ProjectsLogBean;
import com.dc.esb.monitor.view.importZipResource.PublicCfgBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.IpAddressUtils;
import com.dc.esb.rest.util.Message;
import com.dc.esb.util.ZipUtil;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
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
import java.util.zip.ZipOutputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.ibatis.session.SqlSession;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("publicResource")
public class PublicResource {
	
	/**
	 * Field initializers run before the constructor body, so the folder path is already set here.
	 * mkdir creates only the last folder level, and its result is not checked.
	 */
	public PublicResource(){
		File dir=new File(SERVER_UPLOAD_LOCATION_FOLDER);
		if(!dir.exists()||!dir.isDirectory()){
			dir.mkdir();
		}
	}

    private static final MyLog log = MyLogHelper.getFactory().getLog(PublicResource.class);
    /**
     * Read once when the class loads and put into the console address in doNotify as it is.
     */
    private static String tomcat_port = System.getProperty("com.dc.esb.tomcat_port");

    /**
     * Built from the deploy_path system property; with deploy_path /opt/esb this gives
     * /opt/esb/middleware/tomcat/webapps/esbconsole/publicResourceUpload.
     */
    String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") + File.separator + "middleware" + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "esbconsole" + File.separator + "publicResourceUpload";

	/**
	 * Writes <upload folder>/<name>.jar with one entry per stored common resource of the project
	 * and node, then returns a stream over that file. It returns null when no name is given, when
	 * no project matches, or when building the archive throws.
	 */
	@GET
	@Path("getPublicResource")
	@Produces(MediaType.TEXT_PLAIN)
	public InputStream getPublicResource
			(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
			 @NotNull(message = "[nodeid] param can not be null") @QueryParam("nodeid") String nodeid) {

		// Returns at once, without opening a database session.
		if (name == null) {
			return null;
		}
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("nodeid", nodeid);
		// MyBatis selectOne throws if the statement yields more than one row; the name check below
		// keeps the bean only when its name equals the requested name exactly.
		ProjectBean bean = (ProjectBean) session.selectOne("getAllProjectByNameOrNodeId", map);

		if (bean != null && name.equals(bean.getName())) {
			File ziFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator + bean.getName() + ".jar");
			OutputStream zos = null;
			boolean hasData = false;
			try {
				zos = new ZipOutputStream(new FileOutputStream(ziFile));
				// The same map is reused, so it is cleared first to keep the first query's "name"
				// key out of the second query.
				map.clear();
				map.put("projectid", bean.getName());
				map.put("owner", PublicCfgBean.RESOURCE_OWNER_COMMON);
				map.put("nodeid", nodeid);
				List<PublicCfgBean> list = session.selectList("getAllPublicResource", map);
				for (PublicCfgBean pBean : list) {
					hasData = true;
					if (log.isDebugEnabled()) {
						log.debug("打包公共资源:" + pBean.getName());
					}
					// Each resource's stored bytes become one zip entry, named by its stored path.
					ZipUtil.saveIntoZip(new ByteArrayInputStream(pBean.getContent()), (ZipOutputStream) zos, pBean.getPath());
				}
				// The stream is opened now, but the finally block runs before the caller can read
				// it, so by then the archive is closed and its trailing directory is written.
				return new FileInputStream(ziFile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (zos != null) {
					try {
						zos.flush();
						// 没有条目的zip流关闭时会抛异常，所以只在有数据时关闭
						if (hasData) {
							zos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached when no project matches or when the zip step threw and its exception was only
		// printed.
		return null;
		} finally {
			// The outer finally closes the session on every path, including the return from the
			// inner try.
			session.close();
		}
	}
	
	/**
	 * Saves the uploaded zip, turns its file entries into beans for projectid on the current node,
	 * and hands them to addPublicResourceByModel. It returns an error message when no file stream
	 * arrives or when reading the zip fails.
	 */
	@POST
	@Path("addPublicResource")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String addPublicResource(@FormDataParam("file") InputStream fileInputStream,
			@FormDataParam("file") FormDataContentDisposition contentDispositionHeader,
			@NotNull(message = "[projectid] param can not be null")
			@FormDataParam("projectid") String projectid) {
		if (fileInputStream == null) {
			return Message.buildFieldMessage("下发公共资源为空");
		}
		ZipEntry fileEntry = null;
		ZipInputStream zipFile = null;
		ZipFile zFile = null;
		List<PublicCfgBean> list = new ArrayList<PublicCfgBean>();
		try {
			// getName keeps only the last segment of the client's file name, so "a/b/res.zip" is
			// saved as "res.zip"; String.valueOf turns a missing name into the text "null".
			String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + new File(String.valueOf(contentDispositionHeader.getFileName())).getName();
			FileUpload.saveFile(fileInputStream, filePath);
			// Two readers over the same file: the ZipInputStream walks the entries in order, and
			// the ZipFile reads each entry's bytes by name.
			zipFile = new ZipInputStream(new FileInputStream(filePath));
			zFile=new ZipFile(filePath);
			while (null != (fileEntry = zipFile.getNextEntry())) {
				// Entries whose full name holds no dot are skipped, so a directory entry "conf/"
				// is dropped and "conf/a.xml" is kept.
				if (fileEntry.getName().indexOf(".")!=-1) {
					// For "conf/sub/a.xml" the bean gets the name "a.xml", the path
					// "conf/sub/a.xml", the type "xml" and a 32-character UUID id without hyphens.
					String entryName = fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1];
					list.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""),
							entryName,
							fileEntry.toString(),
							entryName.lastIndexOf('.') < 0 ? "" : entryName.substring(entryName.lastIndexOf('.') + 1),
							input2byte(zFile.getInputStream(fileEntry)),
							new Date(),projectid,FacesUtils.getCurrentNode(),
							PublicCfgBean.RESOURCE_OWNER_COMMON));
				}
			}
			zipFile.closeEntry();
		} catch (Exception e) {
			e.printStackTrace();
			return Message.buildExceptionMessage("下发公共资源异常:" + e.getMessage());
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e2) {}
			}
			if (zFile != null) {
				try {
					zFile.close();
				} catch (IOException e2) {}
			}
		}
		// Runs only after both zip readers are closed. Every bean built here carries the same
		// projectid, which doNotify relies on.
		return addPublicResourceByModel(list);
	}
	
	/**
	 * For each bean it looks for an existing row by name, node, project, path and owner. A new row
	 * is inserted through MyBatis and committed at once; an existing row gets its CONTENT replaced
	 * over a separate JDBC connection, matched on name, project, node and the bean's owner but not
	 * its path. Because every row commits as it goes, a rollback after an error undoes only
	 * uncommitted work.
	 */
	public String addPublicResourceByModel(List<PublicCfgBean> list){
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		Connection con=null;
		try {
			for (PublicCfgBean cfg : list) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", cfg.getName());
				map.put("nodeid", cfg.getNodeid());
				map.put("projectid", cfg.getProjectid());
				map.put("path", cfg.getPath());
				map.put("owner", PublicCfgBean.RESOURCE_OWNER_COMMON);
				List<?> queryList = session.selectList("getPublicResourceByName", map);
				if (queryList.isEmpty()) {
					session.insert("addLibResource", cfg);
					session.commit();
				} else {
					if(con==null){
						// Opened lazily, once for the whole loop, and only when some bean matches
						// an existing row.
						con=DBConnection.getIndependentConnection("esbmonitor");
						con.setAutoCommit(false);
					}
					PreparedStatement st=con.prepareStatement("update ESB_PUBLICRESOURCE set CONTENT=? where name=? and projectid=? and nodeid=? and owner=?");
					st.setBytes(1, cfg.getContent());
					st.setString(2, cfg.getName());
					st.setString(3, cfg.getProjectid());
					st.setString(4, cfg.getNodeid());
					st.setString(5, cfg.getOwner());
					st.executeUpdate();
					con.commit();
				}
				// Reloads the project's environment entries from this file. initEnv handles its
				// own parse errors, so a bad file does not stop this loop.
				if(cfg.getName().equals("mxsd_process.properties")){
					initEnv(cfg.getContent(), cfg.getProjectid());
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("更新失败,开始回滚数据", e);
			}
			if (session != null) {
				session.close();
			}
			if(con!=null){
				try {
					con.rollback();
				} catch (Exception e2) {}
			}
			return Message.buildExceptionMessage("保存公共资源异常:" + e.getMessage());
		} finally {
			if (session != null) {
				session.close();
			}
			if(con!=null){
				try {
					con.close();
				} catch (Exception e2) {}
			}
		}
		// The notification goes out only after every bean is saved, using the first bean's
		// project.
		if(!doNotify(list.get(0).getProjectid())){
			return Message.buildFieldMessage("公共资源下发失败");
		}
		return Message.buildSuccessMessage("下发公共资源成功");
	}
	
	/**
	 * Replaces the project's environment rows with one row per key in the given properties bytes,
	 * read as UTF-8. The delete and all inserts share a session that commits once at the end, or
	 * rolls back and returns an error text if anything throws. It returns null on success.
	 */
	private String initEnv(byte[] body, String projectid) {
	    String sql="addEnvinfo";
	    String del="deleteEnvinfo";
	    SqlSession session = DAOFactory.getInstance().getSqlSession();
        try {
                PropertiesConfiguration propConfiguration=new PropertiesConfiguration();
                propConfiguration.setEncoding("utf-8");
                propConfiguration.load(new ByteArrayInputStream(body));
                Iterator keys = propConfiguration.getKeys();
                EnvBean b=new EnvBean();
                b.setProjectid(projectid);
                // Removing the old rows first means keys dropped from the file do not remain.
                session.insert(del,b);
                List<EnvBean> list=new ArrayList<EnvBean>();
                while (keys.hasNext()) {
                    String pkey=(String) keys.next();
                    StringBuffer pvaluebuffer=new StringBuffer();
                    Object property=propConfiguration.getProperty(pkey);
                    // A value the configuration splits into a list, such as "a,b" with the default
                    // comma delimiter, is joined with a space after each part to give "a b ".
                    if(property instanceof List){
                        for(int i=0;i<((List<String>)property).size();i++){
                            String v=((List<String>)property).get(i);
                            pvaluebuffer.append(v+" ");
                        }
                    }
                    else{
                        pvaluebuffer.append(property.toString());
                    }
                    String pvalue=pvaluebuffer.toString();
                    // One leading '#' is removed, so "#x" is stored as "x".
                    if(pvalue!=null&&pvalue.startsWith("#")){
                        pvalue=pvalue.substring(1, pvalue.length());
                    }
                    // The comment written above the key in the file becomes its description, or an
                    // empty string when there is none.
                    String descs=propConfiguration.getLayout().getComment(pkey)!=null?propConfiguration.getLayout().getComment(pkey):"";
                    EnvBean envBean=new EnvBean();
                    envBean.setProjectid(projectid);
                    envBean.setPkey(pkey);
                    envBean.setPvalue(pvalue);
                    envBean.setDescs(descs);
                    session.insert(sql,envBean);
                    list.add(envBean);
                }
                session.commit();
        } catch (Exception e) {
            e.printStackTrace();
            session.rollback();
            return "解析mxsd_process.properties出错";
        }finally{
            session.close();
        }
        return null;
    }
	
	/**
	 * Deletes the project's log rows and its common resources on the current node, and commits
	 * both in one transaction.
	 */
	@DELETE
	@Path("deleteByPid")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteByPid(@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			ProjectsLogBean bean = new ProjectsLogBean();
			bean.setProjectid(projectid);
			bean.setNodeid(FacesUtils.getCurrentNode());
			session.delete("deleteProjectsLog", bean);

			Map<String, String> map = new HashMap<String, String>();
			map.put("nodeid", FacesUtils.getCurrentNode());
			map.put("projectid", projectid);
			map.put("owner", PublicCfgBean.RESOURCE_OWNER_COMMON);
			session.delete("deleteLibResource", map);
			session.commit();
			return Message.buildSuccessMessage("卸载公共资源成功");
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			log.error("卸载公共资源异常：[" + projectid + "]" + e.getMessage());
			return Message.buildExceptionMessage("卸载公共资源异常:" + e.getMessage());
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Like deleteByPid, but removes only the one named resource and leaves the project log rows
	 * alone.
	 */
	@DELETE
	@Path("deleteByName")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteByName(@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid,
							   @NotNull(message = "[projectid] param can not be null") @QueryParam("name") String name) {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("nodeid", FacesUtils.getCurrentNode());
			map.put("projectid", projectid);
			map.put("owner", PublicCfgBean.RESOURCE_OWNER_COMMON);
			map.put("name", name);
			session.delete("deleteLibResource", map);
			session.commit();
			return Message.buildSuccessMessage("卸载公共资源成功");
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			log.error("卸载公共资源异常：[" + projectid + "]" + e.getMessage());
			return Message.buildExceptionMessage("卸载公共资源异常:" + e.getMessage());
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Has no REST annotation. It removes every common resource on the current node, whatever the
	 * project.
	 */
	public String delete() {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("nodeid", FacesUtils.getCurrentNode());
			map.put("owner", PublicCfgBean.RESOURCE_OWNER_COMMON);
			session.delete("deleteLibResource", map);
			session.commit();
			return Message.buildSuccessMessage("卸载公共资源成功");
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			log.error("卸载公共资源异常：" + e.getMessage());
			return Message.buildExceptionMessage("卸载公共资源异常:" + e.getMessage());
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Sends an UPDATE_PUBLIC_RESOURCE admin message to the outbound location and then to the
	 * inbound one. The body carries the console REST address, the getPublicResource path and the
	 * project id. It returns false at the first call that throws or returns a non-success result,
	 * so the inbound location is not told when the outbound one fails.
	 */
	private boolean doNotify(String projectId) {
		Properties head=createHeader(projectId, "UPDATE_PUBLIC_RESOURCE");
		byte[] result=ICompInvoker.SUCCESS;
		head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
        String ip = null;
		Map<String, String> prop = new HashMap<String, String>();
		// If looking up the local address fails, the body map stays empty and the messages are
		// still sent.
		try{
			ip = IpAddressUtils.getIp();
			prop.put("CONSOLE_REST_ADDRESS", "http://" + ip + ":" + tomcat_port + "/esbconsole/rest/");
			prop.put("CONSOLE_REST_RESOURCE", "publicResource/getPublicResource");
	        prop.put("BODY", projectId);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		try{
			result=ManagerFactory.getManager().process(FormatHeaderUtilExt.getInstance().map2bytes(prop),
				head);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		if (ESBNotifyHelper.isSuccess(result)){
			log.debug(GlobalParam.getInstance().getCurOutLoc()+" 通知成功");
		}else{
			log.debug(GlobalParam.getInstance().getCurOutLoc()+" 通知失败");
			return false;
		}
		// A fresh header is built, so the second message differs from the first only in its
		// destination.
		head=createHeader(projectId, "UPDATE_PUBLIC_RESOURCE");
		head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
		try{
			result=ManagerFactory.getManager().process(FormatHeaderUtilExt.getInstance().map2bytes(prop),
				head);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		if (ESBNotifyHelper.isSuccess(result)){
			log.debug(GlobalParam.getInstance().getCurInLoc()+" 通知成功");
		}else{
			log.debug(GlobalParam.getInstance().getCurInLoc()+" 通知失败");
			return false;
		}
		return true;
	}
	
	/**
	 * Every admin message carries the same three header keys; doNotify adds the destination
	 * separately.
	 */
	private Properties createHeader(String projectId, String subType) {
		Properties prop=new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", subType);
		prop.setProperty("MXSD_PROJECT", projectId);
		return prop;
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1; the input stream is
	 * left open for the caller to close.
	 */
	public byte[] input2byte(InputStream inStream)  
            throws Exception {  
        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        byte[] bs = new byte[1024];  
        int len = -1;  
        while ((len = inStream.read(bs)) != -1) {  
            bos.write(bs, 0, len);  
        }  
        byte[] b = bos.toByteArray();  
        bos.close();  
        return b;  
    } 
	
	/**
	 * Calls getPublicResource over HTTP with name=Test and no nodeid, then prints how many bytes
	 * came back.
	 */
	public static void main(String[] args) {
		try {
			HttpClient client = new HttpClient();
			GetMethod getMethod = new GetMethod("http://203.0.113.10:8081/esbconsole/rest/publicResource/getPublicResource");
			NameValuePair nvp = new NameValuePair();
			nvp.setName("name");
			nvp.setValue("Test");
			getMethod.setQueryString(new NameValuePair[] { nvp });
			client.executeMethod(getMethod);
			byte[] ins = getMethod.getResponseBody();
			System.out.println(ins.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
