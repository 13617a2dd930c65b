/*
 * Serves REST calls under "baseService" that look up, check, deploy from an uploaded jar, start,
 * stop, undeploy and update services of type BASE, and answers each call with a text string built
 * by Message. Lookups query SvcMngAdaptor and then fill matching Service rows with adapter type,
 * description and both parameter tables read through BaseServiceBeanUtil. Deploy and update first
 * save the jar under the upload folder and validate its contribution. They then parse the JSON
 * "data" field into a Service, pass the file to DeployBaseSvc and finally persist service beans.
 * Start and stop sort the named services into the current in and out nodes from GlobalParam and
 * make one call per node. The instance fields fileName and jarFile are written by both upload
 * handlers.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.service.BaseServiceSvc;
import com.dc.esb.monitor.impls.service.DeployBaseSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysMngBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.BaseServiceModel;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("baseService")
public class BaseService {

	/**
	 * Used by deleteByPid and deleteBusService for debug output only.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(BaseService.class);
	/**
	 * Used by deleteBusService to remove runtime file records once the jars have been undeployed.
	 */
	private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();
	/**
	 * Set from the deployment unit name inside the uploaded jar, not from the uploaded file name,
	 * and passed to the deploy calls.
	 */
	String fileName = null;
	File jarFile = null;
	/**
	 * Fetched once when the resource object is built and shared by every handler in it.
	 */
	SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();
	BaseServiceSvc baseServiceSvc = new BaseServiceSvc();
	/**
	 * Joins the system property com.dc.esb.deploy_path with
	 * middleware/tomcat/webapps/esbconsole/upload. If the property is unset, string concatenation
	 * makes the path begin with the text null.
	 */
	String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") + File.separator
			+ "middleware" + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "esbconsole"
			+ File.separator + "upload";

	/**
	 * Queries rows for one service id limited to BASE type and the given project, then fills each
	 * row from the full base service list using only the entry whose name equals the requested
	 * name.
	 */
	@GET
	@Path("getService")
	@Produces("text/plain")
	public String getService(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
			@NotNull(message = "[name] param can not be null") @QueryParam("projectid") String projectid) {
		Map<String, String> m = new HashMap<String, String>(2);
		m.put("SERVICEID", name);
		m.put("SERVICETYPE", "BASE");
		m.put("projectid", projectid);
		List<Service> list = svcMngAdaptor.query(m);
		// Anonymous DataTable that loads every base service on the first getData call and caches
		// the list in data. It is read only once here, so the load happens once per request.
		DataTable busiSvcList = new DataTable() {
			@Override
			public List getData() {
				if (data == null) {
					setData(svcMngAdaptor.getBaseServices());
				}
				return data;
			}
		};
		List<Service> allService = busiSvcList.getData();
		for (int i = 0; i < allService.size(); i++) {
			Service s = allService.get(i);
			for (int j = 0; j < list.size(); j++) {
				// Both names must match: the full-list entry must equal the row's name, and that
				// row must be the requested service. The break stops scanning rows for this entry
				// after the first fill.
				if (s.getName().equals(list.get(j).getName())) {
					if (name.equals(list.get(j).getName())) {
						list.get(j).setAdapterType(s.getAdapterType());
						list.get(j).setDescription(s.getDescription());
						list.get(j).setExtendParams(getExtendParams(s));
						list.get(j).setBsParams(getBsParams(s));
						break;
					}
				}
			}
		}
		// Rows with no matching entry in the full list are returned without adapter type,
		// description or parameters.
		return Message.buildSuccessMessage(list);
	}

	/**
	 * Answers success if the named base service is deployed on the chosen node or nodes. "in" or
	 * "1" selects the current in node, and "out" or "2" the current out node. Any other value, for
	 * example "both", checks in first and then out.
	 */
	@GET
	@Path("getServiceByName")
	@Produces("text/plain")
	public String getServiceByName(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
			@NotNull(message = "[location] param can not be null") @QueryParam("location") String location,
			@QueryParam("projectid") String projectid) {
		List<String> locationList = new ArrayList<String>(2);
		if ("in".equalsIgnoreCase(location) || "1".equals(location)) {
			location = GlobalParam.getInstance().getCurInLoc();
			locationList.add(location);
		} else if ("out".equalsIgnoreCase(location) || "2".equals(location)) {
			location = GlobalParam.getInstance().getCurOutLoc();
			locationList.add(location);
		} else {
			locationList.add(GlobalParam.getInstance().getCurInLoc());
			locationList.add(GlobalParam.getInstance().getCurOutLoc());
		}

		for (String loc : locationList) {
			// The first node that has the service ends the loop with success, so later nodes are
			// not checked.
			if (new DeployBaseSvc().hasExiste(name, loc)) {	
				return Message.buildSuccessMessage(name+" 存在此基础服务");
			} 
		}
		return Message.buildFieldMessage(name+" 不存在此基础服务");

	}

	/**
	 * Same fill as getService, but for every BASE row with no name or project filter. Each
	 * full-list entry copies its data into the first row with the same name.
	 */
	@GET
	@Path("getAllService")
	@Produces("text/plain")
	public String getAllService() {
		Map<String, String> m = new HashMap<String, String>(1);
		m.put("SERVICETYPE", "BASE");
		List<Service> list = svcMngAdaptor.query(m);
		DataTable busiSvcList = new DataTable() {
			@Override
			public List getData() {
				if (data == null) {
					setData(svcMngAdaptor.getBaseServices());
				}
				return data;
			}
		};
		List<Service> allService = busiSvcList.getData();
		for (int i = 0; i < allService.size(); i++) {
			Service s = allService.get(i);
			for (int j = 0; j < list.size(); j++) {
				if (s.getName().equals(list.get(j).getName())) {
					list.get(j).setAdapterType(s.getAdapterType());
					list.get(j).setDescription(s.getDescription());
					list.get(j).setExtendParams(getExtendParams(s));
					list.get(j).setBsParams(getBsParams(s));
					break;
				}
			}
		}
		return Message.buildSuccessMessage(list);
	}

	/**
	 * Deploys a new base service from a multipart upload in two phases. Phase one saves and
	 * validates the jar, parses "data" and deploys the file through DeployBaseSvc. Phase two
	 * persists one or two BaseServiceBeans through deployBaseSvcs. An exception in phase one is
	 * reported with the prefix about the upload error, and an exception in phase two with the
	 * prefix about the deploy error.
	 */
	@POST
	@Path("addBsaeServiceWithJar")
	@Consumes("multipart/form-data")
	public String uploadFile(@FormDataParam("content") InputStream fileInputStream,
			@FormDataParam("content") FormDataContentDisposition contentDispositionHeader,
			@NotNull(message = "[name] param can not be null") @FormDataParam("name") String name,
			@NotNull(message = "[serviceid] param can not be null") @FormDataParam("serviceid") String serviceid,
			@NotNull(message = "[location] param can not be null") @FormDataParam("location") String location,
			@NotNull(message = "[data] param can not be null") @FormDataParam("data") String data) {
		Service services = null;
		// Reads the whole upload into memory before the file name is checked.
		byte[] bigdata = FileUpload.inputStream2ByteArray(fileInputStream);
		try {
			// Throws for names that resolve outside the upload folder, before anything is written,
			// and the catch below turns that into an exception message.
			String filePath = resolveUploadPath(contentDispositionHeader.getFileName());
			File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
			// mkdir creates only the last folder level, so the deploy path above it must already
			// exist for the save to succeed.
			if (!(dir.exists() && dir.isDirectory())) {
				dir.mkdir();
			}
			FileUpload.saveFile(bigdata, filePath);
			IContribution ecb = svcMngAdaptor.getContributionFromJar(filePath);

			// Any return value other than exactly "success" is treated as the failure text and
			// sent back unchanged.
			String str = svcMngAdaptor.getSvs().validateDeployVersion("COMMON", ecb);
			if (!"success".equals(str)) {
				return Message.buildFieldMessage(str);
			}

			if (Util.isNull(ecb.getName())) {
				return Message.buildFieldMessage("jar包里面没有部署单元名称");
			}
			fileName = ecb.getName();
			jarFile = new File(filePath);
			// Throws when the service name is missing, invalid or equal to a protocol id. The
			// catch below reports this as an upload error.
			services = getServiceFromJsonData(data, true);
			
			DeployBaseSvc deployBaseSvc = new DeployBaseSvc();
			deployBaseSvc.setType("BASE");
			deployBaseSvc.setServiceImpl(services.getServiceImpl());
			svcMngAdaptor.setServiceImpl(services.getServiceImpl());
			// The service's own location from "data" decides the target nodes through
			// getLocationList. On a false result the message comes from DeployBaseSvc, and a null
			// message counts as success.
			if (deployBaseSvc.deployService(SvcMngAdaptor.getLocationList(services.getLocation()), fileName, new File(filePath), services.getProjectid())) {
				str = null;
			} else {
				str = deployBaseSvc.getMessage();
			}
			if (str != null) {
				return Message.buildFieldMessage(str);
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage("上传jar包出现错误: " + e.getMessage());
		} 
		// services is non-null here, because every failure in the first block returned before
		// reaching this point.
		try {
			List<BaseServiceBean> cl = new ArrayList<BaseServiceBean>();
			String deployType = services.getLocation();
			// A COMMON location yields two beans, IN and OUT, made from the same Service by
			// changing its location between calls. deployType keeps the original COMMON value for
			// deployBaseSvcs.
			if ("COMMON".equalsIgnoreCase(services.getLocation())) {
				services.setLocation("IN");
				cl.add(services.toBaseServiceBean());
				services.setLocation("OUT");
				cl.add(services.toBaseServiceBean());
			} else {
				cl.add(services.toBaseServiceBean());
			}
			String s = svcMngAdaptor.deployBaseSvcs(cl, deployType, fileName, services.getProjectid());
			if (s != null) {
				// A non-null result is an error text and is prefixed with the string form of
				// FacesMessage.SEVERITY_ERROR.
				return Message.buildFieldMessage(FacesMessage.SEVERITY_ERROR + s);
			}
			return Message.buildSuccessMessage("部署基础服务成功");
		} catch (Exception ex) {
			return Message.buildExceptionMessage("部署时出错" + ex);
		}
	}

	/**
	 * Accepts only names that resolve strictly inside the upload folder. Example: "a.jar" resolves
	 * to the folder plus a.jar and is accepted, while "../a.jar" resolves to the folder's parent
	 * and is rejected. String.valueOf turns null into "null", so File never gets null, and the
	 * null test below still rejects it.
	 */
	private String resolveUploadPath(String uploadedName) throws IOException {
		File base = new File(SERVER_UPLOAD_LOCATION_FOLDER).getCanonicalFile();
		File target = new File(base, String.valueOf(uploadedName)).getCanonicalFile();
		// target.equals(base) rejects names such as "" or "." that resolve to the folder itself.
		if (uploadedName == null || target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("文件名不合法: " + uploadedName);
		}
		// Returns the folder joined with the raw name, not the canonical path that was checked.
		return SERVER_UPLOAD_LOCATION_FOLDER + File.separator + uploadedName;
	}

	/**
	 * Sends the jar bytes to the admin manager as a DEPLOY_SVC admin message addressed to one
	 * node. The target is the in node only when location equals "in" exactly, case included, and
	 * the out node otherwise. Returns true only when the reply, decoded as UTF-8, equals
	 * ICompInvoker.SUCCESS ignoring case. A null reply gives false.
	 */
	private boolean doNotify(String fileName, String location, String serviceid, byte[] stream) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_FILE_NAME", fileName);
		prop.setProperty("MXSD_CON_NAME", serviceid);
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO",
				location.equals("in") ? GlobalParam.getInstance().getCurInLoc() : GlobalParam.getInstance().getCurOutLoc());
		prop.setProperty("MXSD_CB_VERSION", "0");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
		prop.setProperty("MXSD_DEPLOY_ISCREATED", String.valueOf(false));

		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = manager.process(stream, prop);
		if (ret != null) {
			String result = "";
			String result1 = "";
			try {
				result = new String(ret, "utf-8");
				result1 = new String(ICompInvoker.SUCCESS, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (result.equalsIgnoreCase(result1)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private Service getServiceFromJsonData(String data, boolean isAddwithJar) throws Exception {
		Service curService = null;
		BaseServiceModel model = null;
		try {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
			model = gson.fromJson(data, BaseServiceModel.class);
			if (model == null) {
				model = new BaseServiceModel();
			}
			curService = model.morhp2Service();
		} catch (Exception e1) {
			throw new Exception(e1);
		}
		// A null name fails before NamingUtil is consulted.
		if (curService.getName() == null || !NamingUtil.isValid(curService.getName())) {
			throw new Exception("服务名称不合法");
		}
		// Rejects a name that already appears as a protocolid in the protocolbind table.
		if (DBProcessHelper.hasExist("protocolid", curService.getName(), "protocolbind")) {
			throw new Exception("服务名称和某个协议名称冲突");
		}

		return curService;
	}

	/**
	 * name may list several services separated by commas. Every one must have a BASE row, or a
	 * warning naming the first missing one is returned before anything starts.
	 */
	@GET
	@Path("startBaseService")
	@Produces("text/plain")
	public String startBaseService(
			@NotNull(message = "[name] param can not be null") @QueryParam("name") @Size(min = 1, message = "The size of [name] param must >=1") String name) {
		try {
			List<Service> list = new ArrayList<Service>();
			List<Service> tempList = new ArrayList<Service>();
			String[] names = name.split(",");
			for (String n : names) {
				Map<String, String> m = new HashMap<String, String>(2);
				m.put("SERVICEID", n);
				m.put("SERVICETYPE", "BASE");
				tempList = svcMngAdaptor.query(m);
				if (0 == tempList.size() || null == tempList) {
					return Message.buildWarnMessage("基础服务不存在：" + n);
				}
				list.addAll(tempList);
			}
			List<String> inService = new ArrayList<String>();
			List<String> outService = new ArrayList<String>();
			for (Service s : list) {
				// ESB_PUBLIC_SVC rows start on both nodes. Rows whose location matches neither
				// current node are skipped without notice.
				if ("ESB_PUBLIC_SVC".equals(s.getLocation())) {
					inService.add(s.getName());
					outService.add(s.getName());
				} else if (GlobalParam.getInstance().getCurOutLoc().equals(s.getLocation())) {
					outService.add(s.getName());
				} else if (GlobalParam.getInstance().getCurInLoc().equals(s.getLocation())) {
					inService.add(s.getName());
				}
			}
			// The in node is handled first. If it reports a failure, the out node is never
			// started, and the returned bytes are shown as the service name.
			if (inService.size() > 0) {
				byte[] failed1 = svcMngAdaptor.startSvcs(inService, GlobalParam.getInstance().getCurInLoc());
				if (!ESBNotifyHelper.isSuccess(failed1)) {
					return Message.buildFieldMessage("基础服务" + new String(failed1) + "未找到");
				}
			}
			if (outService.size() > 0) {
				byte[] failed1 = svcMngAdaptor.startSvcs(outService, GlobalParam.getInstance().getCurOutLoc());
				if (!ESBNotifyHelper.isSuccess(failed1)) {
					return Message.buildFieldMessage("基础服务" + new String(failed1) + "未找到");
				}
			}
		} catch (AdminServiceException e1) {
			return Message.buildFieldMessage("启动基础服务失败:" + e1.toString());
		}
		return Message.buildSuccessMessage("启动基础服务成功");

	}

	/**
	 * Mirrors startBaseService with stopSvcs: it uses the same comma splitting, existence check,
	 * node sorting and in-before-out order.
	 */
	@GET
	@Path("stopBaseService")
	@Produces("text/plain")
	public String stopBaseService(
			@NotNull(message = "[name] param can not be null") @QueryParam("name") @Size(min = 1, message = "The size of [name] param must >=1") String name) {
		try {
			List<Service> list = new ArrayList<Service>();
			List<Service> tempList = new ArrayList<Service>();
			String[] names = name.split(",");
			for (String n : names) {
				Map<String, String> m = new HashMap<String, String>(2);
				m.put("SERVICEID", n);
				m.put("SERVICETYPE", "BASE");
				tempList = svcMngAdaptor.query(m);
				if (0 == tempList.size() || null == tempList) {
					return Message.buildWarnMessage("基础服务不存在：" + n);
				}
				list.addAll(tempList);
			}
			List<String> inService = new ArrayList<String>();
			List<String> outService = new ArrayList<String>();
			for (Service s : list) {
				if ("ESB_PUBLIC_SVC".equals(s.getLocation())) {
					inService.add(s.getName());
					outService.add(s.getName());
				} else if (GlobalParam.getInstance().getCurOutLoc().equals(s.getLocation())) {
					outService.add(s.getName());
				} else if (GlobalParam.getInstance().getCurInLoc().equals(s.getLocation())) {
					inService.add(s.getName());
				}
			}
			if (inService.size() > 0) {
				byte[] failed = null;
				failed = svcMngAdaptor.stopSvcs(inService, GlobalParam.getInstance().getCurInLoc());
				if (!ESBNotifyHelper.isSuccess(failed)) {
					return Message.buildFieldMessage("基础服务" + new String(failed) + "未找到");
				}
			}
			if (outService.size() > 0) {
				byte[] failed = null;
				failed = svcMngAdaptor.stopSvcs(outService, GlobalParam.getInstance().getCurOutLoc());
				if (!ESBNotifyHelper.isSuccess(failed)) {
					return Message.buildFieldMessage("基础服务" + new String(failed) + "未找到");
				}
			}
		} catch (AdminServiceException e1) {
			return Message.buildFieldMessage("停止基础服务失败:" + e1.toString());
		}
		return Message.buildSuccessMessage("停止基础服务成功");

	}

	/**
	 * Undeploys every base service jar of one project on the current node. Rows from the
	 * getSvcByPid query become bare Service objects holding only name and location. Their jars get
	 * the project id and are passed to undeployJars. Only a null result counts as success; a
	 * non-null list, even an empty one, falls through to the failure message at the end.
	 */
	@DELETE
	@Path("deleteByPid")
	@Produces("text/plain")
	public String deleteByPid(
			@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {
		Map<String, Object> m = new HashMap<String, Object>(1);
		m.put("SERVICETYPE", "BASE");
		m.put("projectid", projectid);
		m.put("nodeid", FacesUtils.getCurrentNode());
		List<Service> tempList = new ArrayList<Service>();
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost("getSvcByPid", m));
			for (Map<String, String> maps : result) {
				Service svc = new Service();
				svc.setName(maps.get("serviceid"));
				svc.setLocation(maps.get("location"));
				tempList.add(svc);
			}
			List<DataObject> selectedServices = new ArrayList<DataObject>();
			// Compiles because Service is a DataObject, which getJarsList expects.
			selectedServices.addAll(tempList);
			List<Jar> svcs = Util.getSvcMngAdaptor().getJarsList("BASE", selectedServices);
			List<Jar> deleteList = new ArrayList<Jar>();
			for (int i = 0; i < svcs.size(); i++) {
				Jar s = svcs.get(i);
				s.setProjectid(projectid);
				deleteList.add(s);
			}
			List<String> failedJars = Util.getSvcMngAdaptor().undeployJars(deleteList);
			if (failedJars == null) {
				return Message.buildSuccessMessage("卸载基础服务成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.debug("===工程[ " + projectid + " ]卸载基础服务失败");
			return Message.buildFieldMessage("卸载基础服务失败:" + e.toString());
		}
		return Message.buildFieldMessage("卸载基础服务失败:");

	}

	/**
	 * Undeploys the comma-separated base services at the given location, with an empty location
	 * meaning both current nodes. A name that has no row, or that is deployed on none of the
	 * checked nodes, returns success at once, and the remaining names are then not processed.
	 */
	@DELETE
	@Path("undepoyBusinessService")
	@Produces("text/plain")
	public String deleteBusService(
			@NotNull(message = "[name] param can not be null") @QueryParam("name") @Size(min = 1, message = "The size of [name] param must >=1") String name,
			@QueryParam("location") String location) {
		List<DataObject> selectedServices = new ArrayList<DataObject>();
		List<Service> tempList = new ArrayList<Service>();
		String[] names = name.split(",");
		for (String n : names) {
			Map<String, String> m = new HashMap<String, String>(2);
			m.put("SERVICEID", n);
			m.put("SERVICETYPE", "BASE");
			m.put("LOCATION", location);
			tempList = svcMngAdaptor.query(m);
			if (null == tempList || 0 == tempList.size()) {
				return Message.buildSuccessMessage("卸载成功");
			}
			List<String> locationList = new ArrayList<String>(2);
			if ("".equals(location)) {
				locationList.add(GlobalParam.getInstance().getCurInLoc());
				locationList.add(GlobalParam.getInstance().getCurOutLoc());
			} else {
				locationList.add(location);
			}

			boolean isExist = false;
			for (String loc : locationList) {
				if (new DeployBaseSvc().hasExiste(n, loc)) {
					isExist = true;
				} 
			}

			if (!isExist)
				return Message.buildSuccessMessage("卸载成功");
			// Only the first queried row is taken, and only when its name equals the requested one
			// exactly.
			if (tempList.get(0).getName().equals(n))
				selectedServices.add(tempList.get(0));
		}
		
		// Reached when every first row had a different name from the one requested.
		if (0 == selectedServices.size()) {
			return Message.buildWarnMessage("location对应的基础服务不存在");
		}
		List<Jar> svcs = null;
		try {
			svcs = svcMngAdaptor.getJarsList("BASE", selectedServices);
		} catch (Exception e) {
			return Message.buildFieldMessage("无法获取指定服务的部署单元,服务可能未部署完成");
		}
		for (int i = 0; i < svcs.size(); i++) {
			Jar jar = svcs.get(i);
			// One jar in use stops the whole request before anything is undeployed.
			if (SvcMngAdaptor.isUsedJar(jar)) {
				return Message.buildFieldMessage("服务单元" + jar.getName() + "内的服务已经被使用，请到故障维护和服务系统管理删除对该服务单元内服务的使用");
			}
		}
		List<Jar> deleteList = new ArrayList<Jar>();
		for (int i = 0; i < svcs.size(); i++) {
			Jar s = svcs.get(i);
			deleteList.add(s);
		}
		try {
			if (0 == deleteList.size()) {
				return Message.buildFieldMessage("获取卸载列表信息失败");
			}
			List<String> failedJars = svcMngAdaptor.undeployJars(deleteList);
			// Runtime file records named after each requested service plus ".jar" are deleted only
			// when no jar failed. Empty name segments are skipped with a debug log.
			if (failedJars == null || failedJars.isEmpty()) {
				for (String n : names) {
					if (n.length() != 0) {
						db.deleteRuntimeFile(n, n + ".jar");
					} else {
						log.debug("name is null");
					}
				}
			}
			// Failed names are joined with leading commas and substring(1) drops the first one.
			// Example: ["x","y"] gives ",x,y", which becomes "x,y". An empty list leaves s empty
			// and reports success.
			String s = "";
			if (failedJars == null) {
				return Message.buildSuccessMessage("卸载成功");
			}
			for (String f : failedJars) {
				s += ("," + f);
			}
			if (s.length() > 0) {
				return Message.buildFieldMessage("卸载失败：" + s.substring(1));
			} else {
				return Message.buildSuccessMessage("卸载成功");
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage("卸载失败：" + e);
		}
	}

	/**
	 * Updates a base service from a multipart upload in this order. First it parses "data" with
	 * morhpService and checks the name, location and parent. Next it fills parameter tables and
	 * confirms the service exists. Then it validates the submitted parameters, saves and checks
	 * the jar, redeploys it with updateDeployService and finally persists the bean through
	 * updateSevice.
	 */
	@POST
	@Path("updateBaseService")
	@Produces("text/plain")
	public String updateService(@FormDataParam("content") InputStream fileInputStream,
			@FormDataParam("content") FormDataContentDisposition contentDispositionHeader,
			@NotNull(message = "[name] param can not be null") @FormDataParam("name") String name,
			@NotNull(message = "[serviceid] param can not be null") @FormDataParam("serviceid") String serviceid,
			@NotNull(message = "[location] param can not be null") @FormDataParam("location") String location,
			@NotNull(message = "[data] param can not be null") @FormDataParam("data") String data) {
		String s = null;
		Service curService = null;
		BaseServiceModel model = null;
		try {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
			model = gson.fromJson(data, BaseServiceModel.class);
			if (model == null) {
				return Message.buildFieldMessage("data 参数不合法");
			}
			curService = model.morhpService();
		} catch (Exception e1) {
			return Message.buildExceptionMessage(e1);
		}
		if (curService.getName() == null || !NamingUtil.isValid(curService.getName())) {
			return Message.buildFieldMessage("服务名称不合法");
		}
		if (curService.getLocation() == null) {
			return Message.buildFieldMessage("所属节点location不合法");
		}
		Map<String, String> tempMap = new HashMap<String, String>(1);
		tempMap.put("SERVICETYPE", "BASE");
		List<Service> AllList = svcMngAdaptor.getBaseServices();
		// Holds every base service name except the model's own. If no base services exist, it
		// stays empty, so any non-null parent is rejected.
		List otherBaseService = new ArrayList<String>();
		if (null != AllList && 0 != AllList.size()) {
			for (int i = 0; i < AllList.size(); i++) {
				Service ss = AllList.get(i);
				otherBaseService.add(ss.getName());
			}
			otherBaseService.remove(model.getName());
		}
		// A null parent is allowed. A parent naming the service itself is rejected because its own
		// name was removed above.
		if (null != curService.getParent() && !otherBaseService.contains(curService.getParent())) {
			return Message.buildFieldMessage("parent不合法");
		}
		curService.setExtendParams(getExtendParams(curService));
		// Stored own parameters are used only when the request sent none.
		if (null == model.getBsParams()) {
			curService.setBsParams(getBsParams(curService));
		}

		Map<String, String> m = new HashMap<String, String>(3);
		m.put("SERVICEID", curService.getName());
		m.put("LOCATION", curService.getLocation());
		m.put("SERVICETYPE", "BASE");
		List<Service> list = svcMngAdaptor.query(m);
		// With no row for this name and location, existence is checked on the node or nodes chosen
		// by the request's location field, using the serviceid field rather than the parsed name.
		if (list.size() == 0) {
			List<String> locationList = new ArrayList<String>(2);
			if ("in".equalsIgnoreCase(location) || "1".equals(location)) {
				location = GlobalParam.getInstance().getCurInLoc();
				locationList.add(location);
			} else if ("out".equalsIgnoreCase(location) || "2".equals(location)) {
				location = GlobalParam.getInstance().getCurOutLoc();
				locationList.add(location);
			} else {
				locationList.add(GlobalParam.getInstance().getCurInLoc());
				locationList.add(GlobalParam.getInstance().getCurOutLoc());
			}
			boolean isExist = false;
			for (String loc : locationList) {
				if (new DeployBaseSvc().hasExiste(serviceid, loc)) {
					isExist = true;
					break;
				} 
			}
			if (!isExist){
				return Message.buildFieldMessage("名称为[" + curService.getName() + "]的基础服务不存在");
			}
		}

		// s stays null when the model has no parameters, which lets the upload go ahead.
		if (null != model.getBsParams()) {
			s = validateParamList(model.getBsParams());
		}
		try {
			if (s == null) {
				// Inside the try, so a rejected file name becomes an exception message.
				String filePath = resolveUploadPath(contentDispositionHeader.getFileName());
				Service services = null;
				byte[] bigdata = FileUpload.inputStream2ByteArray(fileInputStream);
				File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
				if (!(dir.exists() && dir.isDirectory())) {
					dir.mkdir();
				}
				FileUpload.saveFile(bigdata, filePath);
				IContribution ecb = svcMngAdaptor.getContributionFromJar(filePath);

				String str = svcMngAdaptor.getSvs().validateDeployVersion("COMMON", ecb);
				if (!"success".equals(str)) {
					return Message.buildFieldMessage(str);
				}

				if (Util.isNull(ecb.getName())) {
					return Message.buildFieldMessage("jar包里面没有部署单元名称");
				}
				fileName = ecb.getName();
				jarFile = new File(filePath);
				// Parses "data" a second time with morhp2Service to get the project id. This also
				// applies the protocol id clash check, whose exception the catch below reports.
				services = getServiceFromJsonData(data, true);
				DeployBaseSvc deployBaseSvc = new DeployBaseSvc();
				deployBaseSvc.setType("BASE");
				// The target nodes come from the parsed location, not from the request's location
				// field.
				if (!deployBaseSvc.updateDeployService(SvcMngAdaptor.getLocationList(curService.getLocation()),
						fileName, new File(filePath), services.getProjectid())) {
					return Message.buildFieldMessage("更新服务失败");
				} else {
					s = updateSevice(model);
				}
				if (s != null) {
					return Message.buildFieldMessage("更新服务失败:" + s);
				}
				return Message.buildSuccessMessage("更新基础服务成功!");
			}
			// Reached only when validateParamList returned a row error.
			return Message.buildFieldMessage("更新服务失败:" + s);
		} catch (Exception e1) {
			return Message.buildExceptionMessage(e1);
		}
	}

	/**
	 * 更新服务系统对应的服务
	 */
	private String saveServicesys(ServiceSys old, Service curService) {
		ServiceSysMngBean g = new ServiceSysMngBean(false);
		ServiceSys news = curService.getServiceSys();
		String s = null;
		// Nothing is changed and null is returned unless Util.nequals reports a difference between
		// the old system and the service's current one.
		if (!Util.nequals(old, curService.getServiceSys())) { // 服务系统修改了的处理方案

			// 先从旧服务系统中去除该服务
			List svcsyslist = g.getDataList().getData();
			// indexOf relies on ServiceSys.equals. The list's own instance then replaces the
			// argument, so edits go to the loaded object.
			int indexOf = svcsyslist.indexOf(old);
			if (indexOf >= 0) {
				// -1表示列表中未存在该服务系统
				old = (ServiceSys) svcsyslist.get(indexOf);
				// The service leaves the old system before joining the new one. A failed update of
				// the old system returns at once, so the new one is not touched.
				old.getServices().remove(curService);
				old.setServicesChanged(true);// 指示服务系统的服务组成成分需要更新
				s = Util.getCommonDataAdpt().updateServiceSystem(old);
				if (s != null) {
					return "更新服务系统" + old.getName() + "失败：" + s;
				}
			}
			// 再保存到新的服务系统中去
			indexOf = svcsyslist.indexOf(news);
			if (indexOf >= 0) {
				news = (ServiceSys) svcsyslist.get(indexOf);
				news.addService(curService);
				news.setServicesChanged(true);
				s = Util.getCommonDataAdpt().updateServiceSystem(news);
				if (s != null) {
					return "更新服务系统" + news.getName() + "失败：" + s;
				}
			}
		}

		return s;
	}

	/**
	 * 
	 * @param s
	 *            基础服务描述
	 * @return null if updated OK, otherwise the error message
	 * @throws Exception
	 */
	private String updateSevice(BaseServiceModel s) throws Exception {
		Util.logger.debug("update Service:" + s.getName());

		// The update is keyed by the model name. On failure the message from BaseServiceSvc is
		// returned, and null means success.
		if (baseServiceSvc.update(s.getName(), toBaseServiceBean(s))) { // 基础服务部分更新成功
			return null;
		}
		return baseServiceSvc.getMessage();
	}

	/**
	 * Maps "in" and "out" in any case to the current node locations, while other values, including
	 * "1" and "2", are copied unchanged. Each parameter must be a Param, or the cast throws
	 * ClassCastException.
	 */
	public BaseServiceBean toBaseServiceBean(BaseServiceModel s) throws Exception {
		BaseServiceBean b = new BaseServiceBean(s.getName(), null);
		b.setAdapterType(s.getAdapterType());
		if ("in".equalsIgnoreCase(s.getLocation()))
			b.setLocation(GlobalParam.getInstance().getCurInLoc());
		else if ("out".equalsIgnoreCase(s.getLocation()))
			b.setLocation(GlobalParam.getInstance().getCurOutLoc());
		else
			b.setLocation(s.getLocation());
		b.setDescription(s.getDescription());
		b.setParent(s.getParent());
		if (s.getBsParams() != null && s.getBsParams().size() != 0) {
			for (Object o : s.getBsParams()) {
				Param p = (Param) o;
				b.addPropery(p.getName(), p.getValue(), p.getDescription());
			}
		}
		return b;
	}

	/**
	 * Lists the inherited, extended properties of the named service, without merging in its own
	 * properties.
	 */
	public DataTable getExtendParams(Service s) {
		BaseServiceBean bean = new BaseServiceBeanUtil().getExtendBeanByID(s.getName());
		return importBaseSvcExtProperties(bean, false);
	}

	/**
	 * Wraps properties in a DataTable whose getData never returns null. With merge true, own
	 * properties are written into the bean's extended map itself and override extended ones with
	 * the same key. With merge false, as in the only call shown, only extended properties are
	 * listed.
	 */
	private DataTable importBaseSvcExtProperties(BaseServiceBean bsb, boolean merge) {
		DataTable extendParams = new DataTable() {
			@Override
			public List getData() {
				if (data == null) {
					data = new ArrayList();
				}
				return data;
			}
		};
		if (bsb != null) {
			Map<String, PropertyBean> extd = bsb.getExtPropbeans();
			Map<String, PropertyBean> self = bsb.getPropsMap();
			if (merge) {
				extd.putAll(self);
			}
			// A bean with no extended map leaves the table empty rather than null.
			if (extd != null) {
				List<Param> r = new ArrayList(extd.size());
				for (PropertyBean p : extd.values()) {
					r.add(new Param(p));
				}
				extendParams.setData(r);
			}
		}
		return extendParams;
	}

	/**
	 * Lists the named service's own properties. The result can be null, as explained in
	 * importBaseSvcProperties.
	 */
	public DataTable getBsParams(Service s) {
		return importBaseSvcProperties(new BaseServiceBeanUtil().getBeanByID(s.getName()));
	}

	private DataTable importBaseSvcProperties(BaseServiceBean bsb) {
		DataTable bsParams = new DataTable() {
			@Override
			public List getData() {
				if (data == null) {
					data = new ArrayList();
				}
				return data;
			}
		};
		if (bsb != null) {
			Map<String, PropertyBean> pb = bsb.getPropsMap();
			if (pb != null) {
				List<Param> r = new ArrayList(pb.size());
				for (PropertyBean p : pb.values()) {
					// A map whose single property has an empty name yields null instead of a
					// table. Example: {"" -> p} returns null, while {"a" -> p} gives a one-row
					// table.
					if (pb.size() == 1 && p.getName().equals("")) {
						return null;
					}
					r.add(new Param(p));
				}
				bsParams.setData(r);
			}
		}
		return bsParams;
	}

	/**
	 * Checks rows in order and returns the first problem with a 1-based row number, or null when
	 * every row passes. Each Param is trimmed in place, so the caller's list is modified.
	 * Duplicates are found through Param.equals; for example, a second row equal to the first
	 * gives the message for row 2.
	 */
	public String validateParamList(List params) {
		ArrayList<Param> list = new ArrayList(params.size());
		for (int i = 0; i < params.size(); i++) {
			Param p = (Param) params.get(i);
			p.trim();
			if (Util.isNull(p.getName())) {
				return "第" + (i + 1) + "行，参数名称必填";
			}
			if (list.contains(p)) {
				return "第" + (i + 1) + "行，同名参数已存在";
			}
			if (Util.isNull(p.getValue())) {
				return "第" + (i + 1) + "行，参数值必填";
			}
			list.add(p);
		}
		return null;
	}
}
