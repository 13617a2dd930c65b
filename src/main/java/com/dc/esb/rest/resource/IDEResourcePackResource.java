/*
 * Offers a rollback GET and a multipart deploy POST under idepacker, both delegating to one static
 * IDEResourceDeployFactory. Deploy first has the factory turn the uploaded file into a list of
 * import beans, then returns whatever deployzip produces from that list. The static paths derive
 * the upload, rollback temp, zip, log and loser folders from one root.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.importZipResource.rollback.RollbackLogInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("idepacker")
public class IDEResourcePackResource {

	/**
	 * Resolved once at class load; if the deploy_path system property is unset, the path starts
	 * with the literal text null.
	 */
	public static String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")
			+ File.separator + "middleware" + File.separator + "tomcat" + File.separator + "webapps"
			+ File.separator + "esbconsole" + File.separator + "upload";
	public static String TEMP = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "rollbacktemp";
	public static String ZIPDIR = TEMP + File.separator + "zipdir";
	public static String BACKLOG = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "rollbacklog";
	public static String LOSER = TEMP + File.separator + "loser";	
	public static IDEResourceDeployFactory ideRDFactory = IDEResourceDeployFactory.getInstance();
	
	@GET
	@Path("rollback")
	@Produces(MediaType.TEXT_PLAIN)
	public boolean rollback(@QueryParam("projectid") String projectid) {
		return ideRDFactory.rollBack(projectid);	
	}

	@Path("deploy")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String addMetadataWithoutBound(
			@FormDataParam("file") InputStream fileInputStream,
			@FormDataParam("file") FormDataContentDisposition contentDispositionHeader) {
	
		List<ImportDataBean> importList = null;
		try{
			importList = ideRDFactory.uploadFile(fileInputStream, contentDispositionHeader);
		}catch(Exception ex){
			RollbackLogInfo rbInfo = new RollbackLogInfo();
			rbInfo.setStatus("failed");
			rbInfo.setSummary(ex.getMessage());
			Gson g = new Gson();
			return g.toJson(rbInfo);
		}
		
		return ideRDFactory.deployzip(importList);
	}
}
