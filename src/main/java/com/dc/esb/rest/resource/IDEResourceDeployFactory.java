/*
 * Deploys zipped packages of console resources into the database and undoes them, through one
 * lazily created shared instance. uploadFile stores the upload, loads its descriptor and keeps its
 * public resource lists in cfg, castlib and packlib, which deployzip and deployzipOld later read,
 * so an upload must precede its deploy and all callers share those lists. Both deploy methods save
 * public resources first, stop if any failed, then import beans type by type in
 * ImportConstants.IMPORTORDER order. deployzipOld also zips a diff descriptor and JSON log per
 * project and node for rollBackOld, while rollBack empties the console with clearConsole and
 * redeploys stored backups through normalDeployZip.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.service.ImportZipSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.importModule.bean.ImportConstants;
import com.dc.esb.monitor.view.importModule.impls.ImportFromZip;
import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importModule.loader.DeployInfoLoader;
import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.importZipResource.ImportThreadUtil;
import com.dc.esb.monitor.view.importZipResource.ImportZipResourceMng;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.monitor.view.importZipResource.ProjectsLogBean;
import com.dc.esb.monitor.view.importZipResource.PublicCfgBean;
import com.dc.esb.monitor.view.importZipResource.rollback.BackupUtil;
import com.dc.esb.monitor.view.importZipResource.rollback.CompareFileUtil;
import com.dc.esb.monitor.view.importZipResource.rollback.CompareUtil;
import com.dc.esb.monitor.view.importZipResource.rollback.ResourceInfo;
import com.dc.esb.monitor.view.importZipResource.rollback.RollbackLogInfo;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.monitor.view.util.ZipUtils;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.util.FileUpload;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDEResourceDeployFactory {
	
	/**
	 * Formats the timestamp put in front of each result line that clearConsole collects for its
	 * log file.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	private static MyLog  logger = MyLogHelper.getFactory().getLog(IDEResourcePackResource.class);

	/**
	 * Root folder for uploaded packages and rollback data, built from the com.dc.esb.deploy_path
	 * system property; if that property is absent, string concatenation puts the text null at the
	 * start of the path.
	 */
	public static String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") + File.separator + "middleware" + File.separator + "tomcat" +File.separator+"webapps"+File.separator+"esbconsole"+File.separator+"upload";
	/**
	 * Scratch folder that deployzip and deployzipOld delete before each run, so files from an
	 * earlier deploy never reach a new diff zip.
	 */
	public static String TEMP = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "rollbacktemp";
	/**
	 * Holds one folder per project id, each with the diff zips and rollback logs of every node,
	 * whose file names start with the node id and a dash.
	 */
	public static String BACKLOG = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "rollbacklog";
	public static String LOSER = TEMP + File.separator + "loser";
	/**
	 * Working folder whose console subfolder receives deploy_info.xml and deploy_log.log;
	 * deployzipOld zips the whole folder into BACKLOG.
	 */
	public static String ZIPDIR = TEMP + File.separator + "zipdir";
	
	/**
	 * Diff descriptor that deployzipOld creates fresh on each run and builtDifferent fills, so
	 * builtDifferent only works after deployzipOld has set it.
	 */
	Document doc = null;
	
	private static IDEResourceDeployFactory instance;
	
	/**
	 * The public resource lists of the package loaded last; uploadFile, rollBackOld and
	 * normalDeployZip replace them and both deploy methods read them.
	 */
	private List<PublicCfgBean> cfg = new ArrayList<PublicCfgBean>();
	private List<PublicCfgBean> castlib = new ArrayList<PublicCfgBean>();
	private List<PublicCfgBean> packlib = new ArrayList<PublicCfgBean>();
	
	private IDEResourceDeployFactory() {
	}
	
	/**
	 * The null check and the creation both run under the class lock, so concurrent first calls
	 * still end up with one shared instance.
	 */
	public static IDEResourceDeployFactory getInstance() {
		synchronized (IDEResourceDeployFactory.class) {
			if (instance == null) {
				instance = new IDEResourceDeployFactory();
			}
			return instance;
		}
	}

	public List<PublicCfgBean> getCfg() {
		return cfg;
	}

	public void setCfg(List<PublicCfgBean> cfg) {
		this.cfg = cfg;
	}

	public List<PublicCfgBean> getCastlib() {
		return castlib;
	}

	public void setCastlib(List<PublicCfgBean> castlib) {
		this.castlib = castlib;
	}

	public List<PublicCfgBean> getPacklib() {
		return packlib;
	}

	public void setPacklib(List<PublicCfgBean> packlib) {
		this.packlib = packlib;
	}
	
	/**
	 * Saves each public resource bean and reports one ResourceInfo per bean, in list order, each
	 * bean first stamped with the project id. Cast and pack beans are saved one at a time, so each
	 * gets its own outcome; common beans are not saved in the loop but batched afterwards. An
	 * owner matching none of the three leaves every entry untyped and marked success.
	 */
	public List<ResourceInfo> deployPublicResource(String projectid, String owner, List<PublicCfgBean> list) {
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		
		ImportZipSvc dbUtil = new ImportZipSvc();
		for (PublicCfgBean pcb : list) {
			pcb.setProjectid(projectid);

			ResourceInfo info = new ResourceInfo();
			String msg = null;
			List<PublicCfgBean> currList = new ArrayList<PublicCfgBean>();
			currList.add(pcb);
			// Nothing is saved here for common beans: msg stays null, so the entry is
			// provisionally success until the batch save below overwrites it.
			if (PublicCfgBean.RESOURCE_OWNER_COMMON.equals(owner)) {
				info.setType(PublicCfgBean.RESOURCE_OWNER_COMMON);
			} else if (PublicCfgBean.RESOURCE_OWNER_CAST.equals(owner)) {
				msg = dbUtil.saveServiceCastResource(currList);
				info.setType(PublicCfgBean.RESOURCE_OWNER_CAST);
			} else if (PublicCfgBean.RESOURCE_OWNER_PACK.equals(owner)) {
				// Only the pack save is timed; the bean name and elapsed milliseconds go to the
				// info log between separator lines.
				long start = System.currentTimeMillis();
				msg = dbUtil.saveServicePackResource(currList);
				info.setType(PublicCfgBean.RESOURCE_OWNER_PACK);
				long total = System.currentTimeMillis() - start;
				logger.info("---------------------------------------------------------");
				logger.info(pcb.getName() + "   " + total);
				logger.info("---------------------------------------------------------");
			}

			// The save methods are treated as returning null on success and an error text
			// otherwise.
			if (msg == null) {
				info.setResult("success");
				info.setMessage("新增公共资源成功");
			} else {
				info.setResult("failed");
				info.setMessage(msg);
			}
			result.add(info);
		}

		// Common beans are saved as one batch, and its single outcome is copied onto every common
		// entry. Example: three common beans whose batch save returns a message leave all three
		// entries failed with that same message.
		if (PublicCfgBean.RESOURCE_OWNER_COMMON.equals(owner)) {
			String msg = dbUtil.savePublicResource(list);
			String results = "success";
			if (msg != null) {
				results = "failed";
			}
			for (ResourceInfo r : result) {
				if (PublicCfgBean.RESOURCE_OWNER_COMMON.equals(r.getType())) {
					r.setResult(results);
					if ("success".equals(results)) {
						r.setMessage("新增公共资源成功!");
					} else {
						r.setMessage(msg);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Deploys an import list while recording enough to undo it: a diff descriptor for resources
	 * that already existed, a JSON log of each resource's action and result, and a zip of both
	 * under BACKLOG. Returns the RollbackLogInfo as JSON. The list must hold at least one bean,
	 * since its first bean supplies the project id.
	 */
	public String deployzipOld(List<ImportDataBean> importList) {
		String projectid = importList.get(0).getProjectid();

		// Clearing TEMP also clears ZIPDIR under it, so the new zip holds only this run's files.
		File temp = new File(TEMP);
		if (temp.exists()) {
			FileTools.deleteDir(temp);
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		doc = builder.newDocument();

		// The root element; builtDifferent adds one obj child per resource type under it.
		Element objs = doc.createElement("objs");
		doc.appendChild(objs);

		ImportZipSvc dbUtil = new ImportZipSvc();
		
		RollbackLogInfo info = new RollbackLogInfo();
		List<ResourceInfo> resource = new ArrayList<ResourceInfo>();
		info.setResource(resource);
		info.setProject(projectid);
		
		// The project is first stored with state 1, the same value the end of this method writes
		// on failure; it only changes to 0 once the whole deploy succeeds.
		ProjectBean dataBean1 = new ProjectBean();
		dataBean1.setName(projectid);
		dataBean1.setNodeid(FacesUtils.getCurrentNode());
		dataBean1.setState("1");
		dbUtil.addOrUpdateProject(dataBean1);
		

		// Public resources go in the fixed order common, cast, pack, each only when its list is
		// non-empty.
		if (cfg != null && cfg.size() > 0) {
			List<ResourceInfo> rs = deployPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_COMMON, cfg);
			resource.addAll(rs);
		}

		if (castlib != null && castlib.size() > 0) {
			List<ResourceInfo> rs = deployPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_CAST, castlib);
			resource.addAll(rs);
		}

		if (packlib != null && packlib.size() > 0) {
			List<ResourceInfo> rs = deployPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_PACK, packlib);
			resource.addAll(rs);
		}
		
		// One failed public resource returns at once: no component is imported, no diff zip is
		// written and the project keeps state 1.
		for (ResourceInfo ri : resource) {
			if ("failed".equals(ri.getResult())) {
				info.setStatus("failed");
				info.setSummary("公共资源导入失败!停止导包!");
				Gson gson = new Gson();
				return gson.toJson(info);
			}
		}
		
		// The returned instance is discarded; the call precedes the static ImplsLoad lookups used
		// below.
		ImplsLoad.getInstance();

		// Beans are grouped by IMPORTORDER position, keeping list order within a type, and a bean
		// whose type is not in IMPORTORDER is never imported. Example: order [A, B] and beans [B1,
		// A1, B2] import A1, B1, B2.
		for (int i = 0; i < ImportConstants.IMPORTORDER.length; i++) {
			for (ImportDataBean bean : importList) {
				if (ImportConstants.IMPORTORDER[i].equals(bean.getResourceType())) {
					// 数据转为相应实体类

					String objType = bean.getResourceType();
					IParser parserImpl = ImplsLoad.getParserCompute(objType);
					ICheck check = ImplsLoad.getCheckerCompute(objType);
					Object object = null;
					
					//针对protocol.server多出来zip包择重新导入
					if(objType.equals("protocol.server") && hasWSDAL(bean)){
						object = bean;
					}else{
						// A parse failure marks the whole run failed but does not skip the bean:
						// check, diff and import still run, with object left null.
						try {
							bean.setResourceCmd("add");
							object = parserImpl.parse(bean);
						} catch (Exception e) {
							if (logger.isErrorEnabled()) {
								logger.error( objType + " 对应的资源转换成对象时异常");
							}
							info.setStatus("failed");
							info.setSummary( objType + " 对应的资源转换成对象时异常");
						}
					}

					// 获取对象在数据库中已存在的旧版本。若不存在，则返回空Map；若存在，则返回Map中包含着旧版本的系统资源信息，
					// map(“basexml”, base_xml)

					Map<String, byte[]> history = null;
					try {
						// The checker's map holds the stored version under the basexml key when
						// the resource already exists; an empty map or a missing key means it is
						// new.
						history = check.check(object);
					} catch (Exception e) {
						if (logger.isErrorEnabled()) {
							logger.error(objType + " 检查对象时异常");
						}
						info.setStatus("failed");
						info.setSummary(objType + " 检查对象时异常");
					}
					ResourceInfo r = new ResourceInfo(bean);
					resource.add(r);

					// rollBackOld later deletes only entries whose action is addnew and whose
					// result is success, so this choice decides what a rollback removes.
					if (history == null || history.isEmpty() || history.get("basexml") == null) {
						r.setAction("addnew");
					} else {
						r.setAction("modify");
					}

					// 构建比对结果对象
					try {
						// Does nothing for new resources; for existing ones it writes the diff and
						// adds an item to doc.
						builtDifferent(history, bean);
					} catch (Exception e) {
						if (logger.isErrorEnabled()) {
							logger.error(objType + " 构建差异对象时异常");
						}
						info.setStatus("failed");
						info.setSummary(objType + " 构建差异对象时异常");
					}

					// 导入数据到数据库
					ImportFromZip svc = new ImportFromZip();
					// The first string from importPackage is read as JSON; a missing message or
					// status becomes an empty string, and an empty status counts as failure
					// because only success passes.
					bean.setResourceCmd("add");
					List<String> msg = svc.importPackage(bean);
					String result = JSONObject.fromObject(msg.get(0)).get("message") == null ? "" : JSONObject.fromObject(msg.get(0)).get("message").toString();
					logger.info("----[ " + bean.getResourceName() + " ] " + result);
					String status = JSONObject.fromObject(msg.get(0)).get("status") == null ? "" : JSONObject.fromObject(msg.get(0)).get("status").toString();

					r.setResult(status);
					if (!"success".equals(status)) {
						info.setStatus("failed");
					}
					r.setMessage(result);
				}
			}
		}

		// info has no status until now unless a step set failed, so success is written only when
		// no step failed.
		if (!"failed".equals(info.getStatus())) {
			info.setStatus("success");
		}
		
		try {
			FileTools.saveXmlFile(doc, ZIPDIR + File.separator + "console", "deploy_info.xml");
		} catch (Exception e1) {
			if (logger.isErrorEnabled()) {
				logger.error(e1.getMessage());
			}
			info.setStatus("failed");
			info.setSummary(e1.getMessage());
			
		}

		try {
			// The log is written before zipping and before the final project update, so failures
			// from those later steps never appear in the zipped log that rollBackOld reads.
			FileOutputStream fos = new FileOutputStream(new File(ZIPDIR + File.separator + "console" + File.separator + "deploy_log.log"));
			fos.write(new Gson().toJson(info).getBytes("utf-8"));
			fos.flush();
			fos.close();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("info日志文件写入异常");
			}
			info.setStatus("failed");
			info.setSummary("info日志文件写入异常");
		}

		// Current time in milliseconds, put in parentheses in the zip name; rollBackOld parses it
		// back to pick the newest zip.
		long version = new Date().getTime();

		try {
			File f = new File(BACKLOG);
			if (!f.exists()) {
				f.mkdirs();
			}
			// A project id resolving outside BACKLOG, such as one containing .., throws here and
			// ends in the catch below as a failed packing step.
			if (projectid != null && !isInsideBacklog(projectid)) {
				throw new IOException("无效工程标识: " + projectid);
			}
			// Deletes every file in this project's folder whose name before the first dash equals
			// this node id. That covers the node's older diff zips and also its rollback log, so
			// after a new deploy rollBackOld can no longer return an earlier success from that
			// log.
			for (File oldfile : f.listFiles()) {
				if(projectid.equals(oldfile.getName())){
					File pfList = new File(BACKLOG + File.separator + projectid);
					for (File pf : pfList.listFiles()) {
						if(info.getNodeid().equals(pf.getName().substring(0, pf.getName().indexOf("-")))){
							pf.delete();
						}
					}
				}
			}

			// Example name: node n1 and version 1234 give
			// rollbacklog/<project>/n1-ideresource_diff_version(1234).zip under the upload folder.
			ZipUtils.createZip(ZIPDIR, SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "rollbacklog" + File.separator + projectid + File.separator + info.getNodeid() + "-ideresource_diff_version(" + version + ").zip");
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("打包差异文件异常");
			}
			info.setStatus("failed");
			info.setSummary("打包差异文件异常");
			
		}

		// State 0 marks a successful deploy and 1 anything else; a failed database update of the
		// project also turns the overall status to failed.
		if (projectid != null) {
			ProjectBean dataBean = new ProjectBean();
			dataBean.setName(projectid);
			dataBean.setNodeid(FacesUtils.getCurrentNode());
			if (!"success".equals(info.getStatus())) {
				dataBean.setState("1");
			} else {
				dataBean.setState("0");
			}
			String addProMsg = dbUtil.addOrUpdateProject(dataBean);
			
			if (addProMsg != null) {
				info.setStatus("failed");
				info.setSummary("工程信息入库失败!");
			}
		}

		Gson gson = new Gson();
		return gson.toJson(info);
	}

	public List<ImportDataBean> uploadFile(InputStream fileInputStream, FormDataContentDisposition contentDispositionHeader) throws Exception {
		
		// 只保留文件名部分，防止路径穿越
		String fileName = new File(String.valueOf(contentDispositionHeader.getFileName())).getName();
		// The suffix check ignores case, so both a.zip and a.ZIP pass.
		if (!fileName.toLowerCase().endsWith(".zip")) {
			throw new Exception("无效部署包文件");
		}
		String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + fileName;
		File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
		// mkdir creates only the last folder of the path, not missing parent folders.
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdir();
		}

		byte[] bigdata = FileUpload.inputStream2ByteArray(fileInputStream);
		FileUpload.saveFile(bigdata, filePath);

		File zipFiles = new File(filePath);

		ImportZipResourceMng mng = new ImportZipResourceMng();

		// A null loader means the zip's deploy descriptor could not be loaded, and the upload is
		// rejected.
		DeployInfoLoader loader = mng.initLoaderFromZip(zipFiles);
		
		if (loader == null) {
			throw new Exception("无效部署描述文件");
		}

		// A list the manager returns as null keeps the previous package's list in the field, so a
		// later deploy may still use it.
		if (mng.getCfg() != null) {
			cfg = mng.getCfg();
		}
		if (mng.getCastlib() != null) {
			castlib = mng.getCastlib();
		}
		if (mng.getPacklib() != null) {
			packlib = mng.getPacklib();
		}
		// These beans are what the caller passes on to deployzip or deployzipOld.
		return mng.getTempTableList();

	}

	/**
	 * Produces the diff output for one resource that already exists and records it in doc as an
	 * item named after the resource, grouped under an obj element for its type. A builder failure
	 * is rethrown with a fixed message, without the original exception.
	 */
	private void builtDifferent(Map<String, byte[]> history, ImportDataBean bean) throws Exception {

		// 检查包中存在的资源与数据库中是否存在，并构建新资源到存在差异的对象中。
		if (history != null && !history.isEmpty() && history.get("basexml") != null) {
			String filePath = ZIPDIR + File.separator + "console";
			File dir = new File(filePath);
			// mkdir here needs ZIPDIR to exist already, as it only creates the last folder.
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdir();
			}

			ImplsLoad.getInstance();
			IBuilder builder = ImplsLoad.getBuilderCompute(bean.getResourceType());
			try {
				builder.build(history, bean);
			} catch (Exception e) {
				throw new Exception("构建差异文件失败!");
			}

			// The result has the shape objs, then obj, then objType and items, then item with
			// attribute cmd=add and the resource name as text.
			Element newitem = doc.createElement("item");
			newitem.setTextContent(bean.getResourceName());
			newitem.setAttribute("cmd", "add");
			NodeList nodelist = doc.getElementsByTagName("objType");
			boolean bedone = false;
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node item = nodelist.item(i);
				if (item.getTextContent().equals(bean.getResourceType())) {
					// Child 1 of an obj is its items element because each obj gets objType first
					// and items second, with no text nodes between; changing that creation order
					// would misplace items.
					item.getParentNode().getChildNodes().item(1).appendChild(newitem);
					bedone = true;
					break;
				}

			}
			// The first resource of a type creates its obj group; later ones of the same type are
			// appended to that group above.
			if (!bedone) {
				Element obj = doc.createElement("obj");
				NodeList objs = doc.getElementsByTagName("objs");
				objs.item(0).appendChild(obj);
				Element objType = doc.createElement("objType");
				objType.appendChild(doc.createTextNode(bean.getResourceType()));
				obj.appendChild(objType);
				Element items = doc.createElement("items");
				obj.appendChild(items);
				items.appendChild(newitem);
			}
		}

	}
	
	
	/**
	 * True only when the bean's input map has an uploadzip_fileName entry whose UTF-8 text ends
	 * with zip, ignoring case and not requiring a dot; UTF-8 is a charset every Java runtime
	 * supports, so the catch never normally runs.
	 */
	private boolean hasWSDAL(ImportDataBean bean) {
		Map<String, byte[]> inmap = bean.getIn();
		try {
			byte[] filebyte = inmap.get("uploadzip_fileName");
			if (filebyte == null) {
				return false;
			}
			String filename = new String(filebyte, "utf-8");
			if (!filename.toLowerCase().endsWith("zip")) {
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	
	/**
	 * Undoes the newest deployzipOld run of this project on the current node: it deletes the
	 * resources that run added and then re-imports the contents of its diff zip. The outcome is
	 * written to <node>-rollbaklog.log in the project folder and returned as JSON. A success
	 * already recorded in that log is returned as is, without repeating the work.
	 */
	public String rollBackOld(String projectid) {
		
		String nodeid = FacesUtils.getCurrentNode();
		RollbackLogInfo info = new RollbackLogInfo();
		info.setProject(projectid);
		List<ResourceInfo> resource = new ArrayList<ResourceInfo>();
		info.setResource(resource);
		File backlog = new File(BACKLOG);
		File zipFile = null;
		boolean backFlag = true;
		String backPath = "";
		// Projects whose folder would resolve outside BACKLOG are reported as not found, the same
		// as a missing backlog.
		if (!backlog.exists() || projectid == null || !isInsideBacklog(projectid)) {
			info.setStatus("failed");
			info.setSummary("回滚差异包未找到");
			Gson gson = new Gson();
			return gson.toJson(info);
		}

		// Keeps the zip with the largest parenthesised timestamp among this node's zips; on a tie
		// the file listed later wins because of >=. Example: n1-…(100).zip and n1-…(200).zip
		// select the 200 one.
		if (backlog.listFiles() != null && backlog.listFiles().length > 0) {
			for (File f : backlog.listFiles()) {
				long lastTime = 0 ;
				String name = f.getName();
				if (name.equals(projectid)) {
					for(File pf : f.listFiles()){
						String pfName = pf.getName();
							if(pfName.endsWith(".zip") && nodeid.equals(pfName.substring(0, pfName.indexOf("-")))){
								long currentTime = Long.parseLong(pfName.substring(pfName.indexOf("(")+1, pfName.lastIndexOf(")")));
								if(currentTime >= lastTime){
									backFlag = false;
									backPath = pf.getAbsolutePath();
									zipFile = pf;
									lastTime = currentTime;
								}
							}
					}
				}
			}

			// backFlag stays true when no zip of this node exists for the project.
			if (backFlag) {
				info.setStatus("failed");
				info.setSummary("回滚差异包未找到");
				Gson gson = new Gson();
				return gson.toJson(info);
			}
		}

		// The path inside the zip matches where deployzipOld wrote the log before zipping ZIPDIR.
		String logs = ZipUtils.zipFileRead(backPath, "console/deploy_log.log");
		if (logs == null) {
			info.setStatus("failed");
			info.setSummary("回滚日志文件[deploy_log.log]未找到");
			Gson gson = new Gson();
			return gson.toJson(info);
		}
		Gson gson = new Gson();
		RollbackLogInfo log = gson.fromJson(logs, RollbackLogInfo.class);
		Map<String, ResourceInfo> logmap = log.getLogs();
		
		// The diff zip is loaded like a package, and its descriptor supplies the public resources
		// and beans to re-import below.
		ImportZipResourceMng mng = new ImportZipResourceMng();
		DeployInfoLoader loader = mng.initLoaderFromZip(zipFile);
		if (loader == null) {
			info.setStatus("failed");
			info.setSummary("无效部署描述文件");
			Gson g = new Gson();
			return g.toJson(info);
		}

		ImplsLoad.getInstance();

		// Unlike uploadFile, these fields are replaced even when a getter returns null.
		cfg = mng.getCfg();
		castlib = mng.getCastlib();
		packlib = mng.getPacklib();

		// The file name must match the one written at the end of this method, or the repeat check
		// never finds it.
		File rollbackLog = new File(BACKLOG + File.separator + projectid + File.separator + nodeid + "-rollbaklog.log");
		String message = "";
		if (rollbackLog.exists()) {
			try {
				FileInputStream fis = new FileInputStream(rollbackLog);
				byte[] b = new byte[(int) rollbackLog.length()];
				fis.read(b);
				fis.close();
				message = new String(b,"utf-8");	
				
				RollbackLogInfo oldInfo = gson.fromJson(message, RollbackLogInfo.class);
				// A failed or unreadable earlier rollback falls through and runs again.
				if("success".equals(oldInfo.getStatus())){
					return message;
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// First pass walks IMPORTORDER backwards, the reverse of import order, deleting
		// successfully added component resources; public resource types are left for the second
		// pass.
		for (int i = ImportConstants.IMPORTORDER.length - 1; i >= 0; i--) {
			for (Map.Entry<String, ResourceInfo> entry : logmap.entrySet()) {
				ResourceInfo resInfo = entry.getValue();
				resInfo.setProjectid(projectid);
				String objType = resInfo.getType();
				if("pack".equals(objType) || "common".equals(objType) ||"cast".equals(objType)){
					continue;
				}
				if (ImportConstants.IMPORTORDER[i].equals(objType) && resInfo.getAction().equals("addnew") && resInfo.getResult().equals("success")) {
					// These defaults stay when the delete operator throws, so that resource is
					// reported failed.
					String result = "error";
					String status = "failed";
					try {
						IOperator operator = ImplsLoad.getImplsCompute(objType, "del");
						String msg = operator.operate(resInfo);
						result = JSONObject.fromObject(msg).get("message") == null ? "" : JSONObject.fromObject(msg).get("message").toString();
						status = JSONObject.fromObject(msg).get("status") == null ? "" : JSONObject.fromObject(msg).get("status").toString();
					} catch (Exception e) {
						e.printStackTrace();
					}

					ResourceInfo r = new ResourceInfo();
					r.setName(resInfo.getName());
					r.setType(objType);
					r.setAction("del");
					r.setMessage(result);
					r.setResult(status);
					if (!"success".equals(status)) {
						info.setStatus("failed");
					}
					resource.add(r);
				}
			}
		}

		// Public resource entries are deleted only after every component deletion, again in
		// reverse IMPORTORDER, and only if their type names appear in IMPORTORDER.
		for (int i = ImportConstants.IMPORTORDER.length - 1; i >= 0; i--) {
			for (Map.Entry<String, ResourceInfo> entry : logmap.entrySet()) {
				ResourceInfo resInfo = entry.getValue();
				resInfo.setProjectid(projectid);
				String objType = resInfo.getType();
				if("pack".equals(objType) || "common".equals(objType) ||"cast".equals(objType)){
					if (ImportConstants.IMPORTORDER[i].equals(objType)&& resInfo.getAction().equals("addnew") && resInfo.getResult().equals("success")) {
						String result = "error";
						String status = "failed";
						try {
							IOperator operator = ImplsLoad.getImplsCompute(objType, "del");
							String msg = operator.operate(resInfo);
							result = JSONObject.fromObject(msg).get("message") == null ? "" : JSONObject.fromObject(msg).get("message").toString();
							status = JSONObject.fromObject(msg).get("status") == null ? "" : JSONObject.fromObject(msg).get("status").toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						ResourceInfo r = new ResourceInfo();
						r.setName(resInfo.getName());
						r.setType(objType);
						r.setAction("del");
						r.setMessage(result);
						r.setResult(status);
						if (!"success".equals(status)) {
							info.setStatus("failed");
						}
						resource.add(r);
					}
				}
			}
		}

		// Public resources from the diff zip are saved again in the order common, cast, pack
		// before the components are re-imported.
		List<ResourceInfo> rs = addPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_COMMON, cfg);
		resource.addAll(rs);

		rs = addPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_CAST, castlib);
		resource.addAll(rs);

		rs = addPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_PACK, packlib);
		resource.addAll(rs);
		ImportFromZip svc = new ImportFromZip();
		// Re-imports the zip's beans in forward IMPORTORDER order, each recorded with action
		// rollback.
		for (int i = 0; i < ImportConstants.IMPORTORDER.length; i++) {
			for (ImportDataBean bean : mng.getTempTableList()) {
				bean.setProjectid(projectid);
				if (ImportConstants.IMPORTORDER[i].equals(bean.getResourceType())) {
					String result = "error";
					String status = "failed";

					try {
						bean.setResourceCmd("add");
						List<String> msg = svc.importPackage(bean);
						result = JSONObject.fromObject(msg.get(0)).get("message") == null ? "" : JSONObject.fromObject(msg.get(0)).get("message").toString();
						status = JSONObject.fromObject(msg.get(0)).get("status") == null ? "" : JSONObject.fromObject(msg.get(0)).get("status").toString();
					} catch (Exception e) {
						e.printStackTrace();
					}

					ResourceInfo r = new ResourceInfo(bean);
					r.setAction("rollback");
					r.setMessage(result);
					r.setResult(status);
					if (!"success".equals(status)) {
						info.setStatus("failed");
					}
					resource.add(r);
				}
			}
		}

		if (!"failed".equals(info.getStatus())) {
			info.setStatus("success");
		}

		// mkdir creates only the project folder, which needs BACKLOG to exist.
		File logDir = new File(BACKLOG + File.separator + projectid);
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		File logFile = new File(BACKLOG + File.separator + projectid + File.separator + nodeid + "-rollbaklog.log");
		try {
			FileOutputStream fos = new FileOutputStream(logFile);
			fos.write(new Gson().toJson(info).getBytes("utf-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new Gson().toJson(info);
	}
	
	/**
	 * Compares canonical paths so .. and links are resolved first. Example: p1 gives BACKLOG/p1,
	 * which starts with BACKLOG plus a separator, so it passes; ../x resolves beside BACKLOG and
	 * fails; a single dot resolves to BACKLOG itself, lacks the trailing separator and fails too.
	 */
	private boolean isInsideBacklog(String projectid) {
		try {
			String base = new File(BACKLOG).getCanonicalPath();
			String target = new File(BACKLOG, projectid).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Mirror of deployPublicResource for rollback: common and pack beans are saved one at a time,
	 * while cast beans are saved as one batch after the loop and every cast entry gets that
	 * batch's outcome. Each entry has the owner as type and the action rollback.
	 */
	public List<ResourceInfo> addPublicResource(String projectid, String owner, List<PublicCfgBean> list) {
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		
		ImportZipSvc dbUtil = new ImportZipSvc();
		for (PublicCfgBean pcb : list) {
			String msg = null;
			pcb.setProjectid(projectid);
			List<PublicCfgBean> currList = new ArrayList<PublicCfgBean>();
			currList.add(pcb);
			if (PublicCfgBean.RESOURCE_OWNER_COMMON.equals(owner)) {
				msg = dbUtil.savePublicResource(currList);
			} else if (PublicCfgBean.RESOURCE_OWNER_PACK.equals(owner)) {
				msg = dbUtil.saveServicePackResource(currList);
			}

			ResourceInfo itemInfo = new ResourceInfo();
			itemInfo.setName(pcb.getName());
			itemInfo.setType(owner);
			itemInfo.setAction("rollback");
			if (msg == null) {
				itemInfo.setResult("success");
				itemInfo.setMessage("新增公共资源成功");
			} else {
				itemInfo.setResult("failed");
				itemInfo.setMessage(msg);
			}
			result.add(itemInfo);
		}

		if (PublicCfgBean.RESOURCE_OWNER_CAST.equals(owner)) {
			String msg = dbUtil.saveServiceCastResource(list);
			String results = "success";
			if (msg != null) {
				results = "failed";
			}
			for (ResourceInfo r : result) {
				if (PublicCfgBean.RESOURCE_OWNER_CAST.equals(r.getType())) {
					r.setResult(results);
					if ("success".equals(results)) {
						r.setMessage("新增公共资源成功!");
					} else {
						r.setMessage(msg);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Rolls the console back to a stored package: clears all deployed resources, then redeploys
	 * history backups up to packageName and makes it the current package. The rollback_running
	 * thread-local value is set at the start.
	 */
	public boolean rollBack(String packageName) {
		BackupUtil backupUtil = new BackupUtil();
		File currentFolder = new File(backupUtil.CURRENT_LOCATION_FOLDER);
		File folder = new File(backupUtil.HIS_BACKUP_LOCATION_FOLDER);
		boolean resultFlag = true;
		boolean result = true;
		ImportThreadUtil.setThreadLocalValue("rollback_running");

		// The console is cleared only when a history or current backup exists; otherwise
		// resultFlag stays true and the steps below still run.
		if ((folder.exists() && folder.list().length != 0) || (currentFolder.exists() && currentFolder.list().length != 0)) {
			
			resultFlag = clearConsole();
		}
		
		if(resultFlag){
        	
        	GlobalNodeSvc globalNodeSvc = new GlobalNodeSvc();
			globalNodeSvc.initAppInvokeServiceConfig(FacesUtils.getCurrentNode());
			
			// This special name asks for the initial state: both backup folders are emptied and
			// the already cleared console is left empty.
			if(("mark_i[]"+BackupUtil.INITIAL_VERSION).equals(packageName)){
				backupUtil.deleteFile(currentFolder);
				backupUtil.deleteFile(folder);
				ImportThreadUtil.setThreadLocalValue(null);
				return result;
			}else{
			
			if (folder.exists() && folder.list().length != 0) {
				String[] fileNames = folder.list();
				// History files are redeployed in the order CompareUtil gives, up to and including
				// packageName, or all of them if it is absent; result holds only the latest
				// deploy's outcome.
				Arrays.sort(fileNames,new CompareUtil());
				for (String filename : fileNames) {
					if (filename.equals(packageName)) {
						 File hisFile = new File(backupUtil.HIS_BACKUP_LOCATION_FOLDER
								+ File.separator + packageName);
						 result = normalDeployZip(hisFile);
							break;
					}
					File hisFile = new File(backupUtil.HIS_BACKUP_LOCATION_FOLDER
							+ File.separator + filename);
					result = normalDeployZip(hisFile);
					
					}
				    File hisFile = new File(backupUtil.HIS_BACKUP_LOCATION_FOLDER+ File.separator + packageName);
				    if(result){
				    	// On success the chosen package becomes the only file in the current
				    	// folder, and it and every history file sorted after it are deleted.
				    	// Example: sorted a, b, c, d with packageName b deletes b, c and d and
				    	// keeps a.
				    	try {
					    	backupUtil.deleteFile(currentFolder);
							FileUtils.copyFile(hisFile,new File(backupUtil.CURRENT_LOCATION_FOLDER+ File.separator + hisFile.getName()));
							boolean nextDelete = false;
							File backupFolder = new File(backupUtil.HIS_BACKUP_LOCATION_FOLDER);
				    		File[] files = backupFolder.listFiles();
				    		Arrays.sort(files,new CompareFileUtil());
				    		for(File f : files){
				    			if(f.getName().equals(packageName)){
				    				nextDelete = true;
				    				backupUtil.deleteFile(hisFile);
				    			}
				    			if(nextDelete){
				    				backupUtil.deleteFile(f);
				    			}
				    		}
				    		
						} catch (IOException e) {
							e.printStackTrace();
						}
				    	ImportThreadUtil.setThreadLocalValue(null);
				    	return result;
				    }else{
				    	return false;
				    }
			} else {
				if(logger.isDebugEnabled()){
					logger.debug("==历史发布包为空 回滚当前包==");
				}
				 // With no history only the current zips are deleted; nothing is redeployed.
				 for (File currentFile : currentFolder.listFiles()) {
						if (currentFile.getName().endsWith(".zip")) {
							backupUtil.deleteFile(currentFile);
						}
					}
					
			}
				}
        }
		ImportThreadUtil.setThreadLocalValue(null);
		return resultFlag;

	}
	
	/**
	 * Deletes every deployed resource type in reverse IMPORTORDER order and returns false if any
	 * deletion reported anything but success. For most types the names come from ConsoleCache
	 * under the current node and the type, joined with commas; some types pass null to delete all.
	 * Each result message is added, timestamped, to a log file. Project records are removed only
	 * when every deletion succeeded.
	 */
	public boolean clearConsole(){
		 
		ImportFromZip svc = new ImportFromZip();
		ImportZipSvc putil = new ImportZipSvc();
		boolean resultFlag = true;
		StringBuffer sbMsg = new StringBuffer("");
        for (int i = ImportConstants.IMPORTORDER.length - 1; i >= 0; i--) {
        	if(ImportConstants.IMPORTORDER[i].equals("service.proxy")){
	   	   		 // Proxy service names come from the rows field of ProxyService.getAll, read
	   	   		 // through ServiceModel fields marked with Expose.
	   	   		 String proxy = new ProxyService().getAll(null, null);
	   	   		 String proxyName = getData(proxy);
	   	   		 List<ServiceModel> serviceModels = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(proxyName, new TypeToken<List<ServiceModel>>(){}.getType());
	   	   		 
	   	   		 if(serviceModels == null || serviceModels.size() == 0){
	   	   			continue;
	   	   		 }
	   	   		 StringBuffer sb = new StringBuffer("");
	   	   		for(ServiceModel sm : serviceModels){
	   	   			sb.append(sm.getName()).append(",");
	   	   		}
	   	   		// Drops the trailing comma. Example: names a and b build a,b, and send a,b.
	   	   		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
	   	   		
	   	   		if (msg == null || msg.size() == 0){
	   	   			continue;
	   	   		}
	   	   		 // delPackage is read as one JSON array of result strings held in its first
	   	   		 // element; each entry is checked and logged.
	   	   		 List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   	   
	   	   		 for(String m : msgs){
	   	   			
	   	   			if(isSuccess(m) == false){
	   	   				resultFlag = false;
	   	   			}
	   	   			sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   	   		}
	   	   		

        	}else if(ImportConstants.IMPORTORDER[i].equals("system.service")){
        		
        		List<?> resourceList = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+ImportConstants.IMPORTORDER[i]);	
        		
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		StringBuffer sb = new StringBuffer("");
        		
        		for(Object name : resourceList){
        			sb.append(String.valueOf(name)).append(",");
	   	   		}
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
        		
        		if (msg == null || msg.size() == 0){
	   	   			continue;
	   	   		}
	   	   		List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   	   
	   	   		 for(String m : msgs){
	   	   			if(isSuccess(m) == false){
	   	   				resultFlag = false;
	   	   			}
	   	   		sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   	   		}
        	}else if(ImportConstants.IMPORTORDER[i].equals("system.channel")){
        		List<?> resourceList = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+ImportConstants.IMPORTORDER[i]);	
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		
        		StringBuffer sb = new StringBuffer("");
        		
        		for(Object name : resourceList){
        			sb.append(String.valueOf(name)).append(",");
	   	   		}
        		
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
        		
        		if (msg == null || msg.size() == 0){
	   	   			continue;
	   	   		}
        		
	   	   		List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   	   
	   	   		 for(String m : msgs){
	   	   			 if(isSuccess(m) == false){
	   	   				resultFlag = false;
	   	   			}
	   	   		 sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   	   		
	   	   		 }
        	}else if(ImportConstants.IMPORTORDER[i].equals("service.buss")){
        		List<?> resourceList = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+ImportConstants.IMPORTORDER[i]);	
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		
        		StringBuffer sb = new StringBuffer("");
        		
        		for(Object name : resourceList){
        			sb.append(String.valueOf(name)).append(",");
	   	   		}
        		
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
        		if (msg == null || msg.size() == 0){
	   	   			continue;
	   	   		}
	   	   		List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   	   		
	   	   		 for(String m : msgs){
	   	   			if(isSuccess(m) == false){
	   	   				resultFlag = false;
	   	   			}
	   	   			sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   	   		 }
        		
        	}else if(ImportConstants.IMPORTORDER[i].equals("channel")){
        		List<?> resourceList = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+ImportConstants.IMPORTORDER[i]);	
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		
        		StringBuffer sb = new StringBuffer("");
        		
        		for(Object name : resourceList){
        			// Channel_PublicService is never deleted; if it is the only channel, nothing
        			// is sent.
        			if(!"Channel_PublicService".equals(String.valueOf(name))){
        				sb.append(String.valueOf(name)).append(",");
        			}
        			
	   	   		}
        		if(sb.length() == 0){
        			continue;
        		}
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
        		if (msg == null || msg.size() == 0){
	   	   			continue;
	   	   		}
	   	   		List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   	   		
	   	   		 for(String m : msgs){
	   	   			if(isSuccess(m) == false){
	   	   				resultFlag = false;
	   	   			}
	   	   		 sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   	   		 }
        	}else if(ImportConstants.IMPORTORDER[i].equals("adapterFlow")){
        		List<?> resourceList = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+ImportConstants.IMPORTORDER[i]);	
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		StringBuffer sb = new StringBuffer("");
        		
        		for(Object name : resourceList){
        			// The two default protocol adapter flows are kept.
        			if("default_protocolAdapter_res_in".equals(name) || "default_protocolAdapter_req_in".equals(name)){
	   	   				continue;
        			}
	   	   			sb.append(String.valueOf(name)).append(",");
	   	   		}
        		
        		if(!Util.isNull(sb.toString())){
        			// For this type, and for both identify types, every element of the returned
        			// list is itself a result string, not a JSON array in its first element.
        			List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
	   				for(String m : msg){
	   					if(isSuccess(m) == false){
	   	   					resultFlag = false;
	   	   				}
	   					sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
		   			}
        			
        		}
        		
        	}else if(ImportConstants.IMPORTORDER[i].equals("identify.system")){
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
	   			for(String m : msg){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   			sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
        	}else if(ImportConstants.IMPORTORDER[i].equals("identify.service")){
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
	   			for(String m : msg){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   				sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
        	}else if(ImportConstants.IMPORTORDER[i].equals("protocol.client")){
        		List<?> resourceList = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+ImportConstants.IMPORTORDER[i]);	
        		
        		if(resourceList == null || resourceList.size() == 0){
        			continue;
        		}
        		
        		StringBuffer sb = new StringBuffer("");
        		
        		for(Object name : resourceList){
	   	   			sb.append(String.valueOf(name)).append(",");
	   	   		}
        		
        		List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], sb.substring(0, sb.toString().length()-1).toString());
        		
        		if (msg == null || msg.size() == 0){
	   	   			continue;
	   	   		}
	   	   		List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   	   		
	   	   		 for(String m : msgs){
	   	   			if(isSuccess(m) == false){
	   	   				resultFlag = false;
	   	   			}
	   	   			sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   	   		 }
        	}else if(ImportConstants.IMPORTORDER[i].equals("service.base")){
        		ImportZipSvc dbUtil = new ImportZipSvc();
        		try {
					// Base services are undeployed with a null project; a false return or any
					// exception marks the clear failed.
					if (!dbUtil.undeployBaseSvcByProject(null)) {
						resultFlag = false;
					}
				} catch (Exception e) {
					resultFlag = false;
					
					e.printStackTrace();
				}
        		
        	}else if(ImportConstants.IMPORTORDER[i].equals("mdt.in")){
        		List<?> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
	   			if(msg == null || msg.size() == 0){
	   				continue;
	   			}
	   			List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   			for(String m : msgs){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   				sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
	   			
        	}else if(ImportConstants.IMPORTORDER[i].equals("service.definition")){
            	List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
            	
            	if(msg == null || msg.size() == 0){
            		continue;
            	}
	   			List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   			
	   			for(String m : msgs){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   				sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
	   			
	   		}else if(ImportConstants.IMPORTORDER[i].equals("common")){
	   			
	   			List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
	   			if(msg == null || msg.size() == 0){
	   				continue;
	   			}
	   			
	   			List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   			
	   			for(String m : msgs){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   				sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
	   		}else if(ImportConstants.IMPORTORDER[i].equals("cast")){
	   			
	   			List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
	   			if(msg == null || msg.size() == 0){
	   				continue;
	   			}
	   			
	   			List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   			
	   			for(String m : msgs){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   				sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
	   		}else if(ImportConstants.IMPORTORDER[i].equals("pack")){
	   			List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
	   			if(msg == null || msg.size() == 0){
	   				continue;
	   			}
	   			List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
	   			
	   			for(String m : msgs){
	   				if(isSuccess(m) == false){
	   					resultFlag = false;
	   				}
	   				sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
	   			}
	   		}else if(ImportConstants.IMPORTORDER[i].equals("dbresource")){
				List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], null);
				if(msg == null || msg.size() == 0){
					continue;
				}
				List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
				
				for(String m : msgs){
					if(isSuccess(m) == false){
						resultFlag = false;
					}
					sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
				}
			}else if(ImportConstants.IMPORTORDER[i].equals("protocoltype")){
				
				ProtocolType ptSvc = new ProtocolType();
				List<BindingDefine> ptlist = ptSvc.getAllNewProtocolType();
				if(ptlist != null&&ptlist.size()>0){
					// Each new protocol type is deleted by its own call, with the BindingDefine
					// object passed directly.
					for(BindingDefine pt :ptlist){
						List<String> msg = svc.delPackage(ImportConstants.IMPORTORDER[i], pt);
						if(msg == null || msg.size() == 0){
							continue;
						}
						List<String> msgs = new Gson().fromJson(String.valueOf(msg.get(0)), new TypeToken<List<String>>(){}.getType());
				   	   	
				   		 for(String m : msgs){
				   	   		if(isSuccess(m) == false){
				   	   			resultFlag = false;
				   	   		}
				   	   		sbMsg.append(sdf.format(new Date())+"=="+getMsg(m)).append("\r\n");
				   	   		}
				   	   		
			   		}	
				}
			}
	    }
        
        if(resultFlag){
        	List<ProjectBean> plist = putil.getAllProject();
			if(plist != null&&plist.size()>0){
				for(ProjectBean p : plist){
					// The undeploy call sits before && resultFlag, so every project is undeployed
					// even after one of them fails.
					resultFlag = putil.undeployProjectInfo(p.getName()) && resultFlag;
				}
			}
			ProjectsLogBean b = new ProjectsLogBean();
			b.setNodeid(FacesUtils.getCurrentNode());
			resultFlag = putil.deleteProjectLog(b) && resultFlag;
        }
        if(logger.isDebugEnabled()){
        	logger.debug(sdf.format(new Date())+"==="+sbMsg);
        }
        // The log goes to bin/log two levels above the install root, named with the current
        // milliseconds.
        File rollbackLog = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + ".." + File.separator + ".." + File.separator + "bin"
			+ File.separator + "log", new Date().getTime()+".log");
        FileWriter fw = null;
		try{
			rollbackLog.createNewFile();
			fw = new FileWriter(rollbackLog);
			fw.write(sbMsg.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if(fw != null){
					fw.flush();
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return resultFlag;
	}
	
	/**
	 * Parses the text as JSON and reports whether its status field reads success; text that
	 * Util.isNull reports as null gives false.
	 */
	public boolean isSuccess(String result){
		if(Util.isNull(result) || Util.isNull(JSONObject.fromObject(result))){
    		return false;
    	}
	    	
		return JSONObject.fromObject(result).get("status").toString().equals("success");
	}
	
	/**
	 * Loads a backup zip as a package, stamps each bean with the package project id and its
	 * command from the descriptor, replaces the public resource lists, then deploys through
	 * deployzip. True only when deployzip's JSON status is success.
	 */
	public boolean normalDeployZip(File file){
		boolean issuccess = false;
		ImportZipResourceMng mng = new ImportZipResourceMng();
		DeployInfoLoader currentLoader = mng.initLoaderFromZip(file);
		if (currentLoader==null) {
			try {
				throw new Exception("无效部署描述文件");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mng.getImportTableList().addAll(mng.getTempTableList());
		for (ImportDataBean bean : mng.getTempTableList()) {
			bean.setProjectid(mng.getProjectId());

			String cmd = DeployInfoLoader.getCmd(bean.getResourceType(), bean.getResourceName());
			bean.setResourceCmd(cmd);
		}
		castlib = mng.getCastlib();
		cfg = mng.getCfg();
		packlib = mng.getPacklib();

		String result = deployzip(mng.getTempTableList());
		String status = getStatus(result);
		if(logger.isDebugEnabled()){
			logger.debug("发布包[ " + file.getName() + " ]下发结果"+status);	
		}
		
		if(status.equals("success")){
			issuccess = true;
		}
		return issuccess;
	}
	
	/**
	 * Returns the message field of a JSON result, or null for text that Util.isNull reports as
	 * null.
	 */
	public String getMsg(String result){
		
		if(Util.isNull(result) || Util.isNull(JSONObject.fromObject(result))){
	    		return null;
	    }
	    	
	    return JSONObject.fromObject(result).get("message").toString();
	}
	
	/**
	 * Returns the status field of a JSON result as text.
	 */
	public String getStatus(String result){
		
		if(Util.isNull(result) || Util.isNull(JSONObject.fromObject(result))){
	    		return null;
	    }
	    	
	    return JSONObject.fromObject(result).get("status").toString();
	}
	
	/**
	 * Returns the rows field as JSON text; clearConsole parses it into the proxy service list.
	 */
	public String getData(String result){
		
		if(Util.isNull(result) || Util.isNull(JSONObject.fromObject(result))){
	    		return null;
	    }
	    	
	    return JSONObject.fromObject(result).get("rows").toString();
	}
	
	/**
	 * The same deploy as deployzipOld without parsing, checking, diff files or a backlog zip, so
	 * its runs cannot be undone by rollBackOld. Each bean's import status is stored on the bean
	 * through setDoneResult, and the JSON result lists only the public resource entries.
	 */
	public String deployzip(List<ImportDataBean> importList) {
		String projectid = importList.get(0).getProjectid();

		File temp = new File(TEMP);
		if (temp.exists()) {
			FileTools.deleteDir(temp);
		}

		ImportZipSvc dbUtil = new ImportZipSvc();
		
		RollbackLogInfo info = new RollbackLogInfo();
		List<ResourceInfo> resource = new ArrayList<ResourceInfo>();
		info.setResource(resource);
		info.setProject(projectid);
		
		ProjectBean dataBean1 = new ProjectBean();
		dataBean1.setName(projectid);
		dataBean1.setNodeid(FacesUtils.getCurrentNode());
		dataBean1.setState("1");
		// As in deployzipOld, state 1 is stored first and changed to 0 only after full success.
		dbUtil.addOrUpdateProject(dataBean1);
		

		if (cfg != null && cfg.size() > 0) {
			List<ResourceInfo> rs = deployPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_COMMON, cfg);
			resource.addAll(rs);
		}

		if (castlib != null && castlib.size() > 0) {
			List<ResourceInfo> rs = deployPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_CAST, castlib);
			resource.addAll(rs);
		}

		if (packlib != null && packlib.size() > 0) {
			List<ResourceInfo> rs = deployPublicResource(projectid, PublicCfgBean.RESOURCE_OWNER_PACK, packlib);
			resource.addAll(rs);
		}
		
		// Any failed public resource stops the deploy before components are imported.
		for (ResourceInfo ri : resource) {
			if ("failed".equals(ri.getResult())) {
				info.setStatus("failed");
				info.setSummary("公共资源导入失败!停止导包!");
				Gson gson = new Gson();
				return gson.toJson(info);
			}
		}
		
		ImplsLoad.getInstance();

		for (int i = 0; i < ImportConstants.IMPORTORDER.length; i++) {
			for (ImportDataBean bean : importList) {
				if (ImportConstants.IMPORTORDER[i].equals(bean.getResourceType())) {
					String objType = bean.getResourceType();
					
					// 导入数据到数据库
					ImportFromZip svc = new ImportFromZip();
					// Every bean is imported with the command add.
					bean.setResourceCmd("add");
					List<String> msg = svc.importPackage(bean);
					String result = JSONObject.fromObject(msg.get(0)).get("message") == null ? "" : JSONObject.fromObject(msg.get(0)).get("message").toString();
					logger.info("----[ " + bean.getResourceName() + " ] " + result);
					String status = JSONObject.fromObject(msg.get(0)).get("status") == null ? "" : JSONObject.fromObject(msg.get(0)).get("status").toString();

					if (!"success".equals(status)) {
						info.setStatus("failed");
					}
					bean.setDoneResult(status);
				}
			}
		}

		if (!"failed".equals(info.getStatus())) {
			info.setStatus("success");
		}
		
		if (projectid != null) {
			ProjectBean dataBean = new ProjectBean();
			dataBean.setName(projectid);
			dataBean.setNodeid(FacesUtils.getCurrentNode());
			if (!"success".equals(info.getStatus())) {
				dataBean.setState("1");
			} else {
				dataBean.setState("0");
			}
			String addProMsg = dbUtil.addOrUpdateProject(dataBean);
			
			if (addProMsg != null) {
				info.setStatus("failed");
				info.setSummary("工程信息入库失败!");
			}
		}

		Gson gson = new Gson();
		return gson.toJson(info);
	}
	
}
