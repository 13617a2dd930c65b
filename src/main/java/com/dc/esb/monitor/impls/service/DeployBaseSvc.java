/*
 * Deploys a package of base services to one or more locations and records it in the database.
 * deployService and updateDeployService first check each location: the unit's name must be absent
 * for a new deployment and present for an update. They also parse the package's service list into
 * the svcList field. saveSvcs or updateSvcs then queue service-info rows on a shared
 * DBProcessHelper. submit sends the file bytes to each location through the management component,
 * commits a per-location deployment record after each accepted send, and commits the shared batch
 * only after all locations succeed. Errors build up in msg, which callers read through getMessage
 * after a call returns false.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.CompositeTool;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DeployBaseSvc {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DeployBaseSvc.class);
	/**
	 * Collects error text for the caller; deployService and updateDeployService replace it with a
	 * fresh buffer, so it reflects only the latest call.
	 */
	private StringBuffer msg = new StringBuffer();
	/**
	 * Upper bound in bytes used by checkFile: 1024 * 1024 * 10 = 10,485,760 bytes; because it is
	 * static, setMax changes it for every instance.
	 */
	public static long MAX_FILE_SIZE = 1024 * 1024 * 10;
	/**
	 * Written into each deployment record by saveInfo; setDesc ignores null, so the default stays
	 * an empty string.
	 */
	private String description = "";
	/**
	 * name and filepath are set by the public entry points and read later by saveInfo, so saveInfo
	 * depends on one of those calls having run first.
	 */
	private String name;
	private String filepath;
	/**
	 * Copied into the serviceImpl column of each deployment record by saveInfo.
	 */
	private String serviceImpl = "";

	public String getServiceImpl() {
		return serviceImpl;
	}

	public void setServiceImpl(String serviceImpl) {
		this.serviceImpl = serviceImpl;
	}

	/**
	 * Returns true only when every location passes the checks, the service rows are queued and
	 * submit succeeds; on false, getMessage holds the reason.
	 */
	public boolean deployService(List<String> locationList, String name, File filePath, String projectId) {
		this.msg = new StringBuffer();

		this.name = name;
		this.filepath = filePath.getAbsolutePath();

		// 检查:list 1存在同名 2重名服务

		for (String location : locationList) {
			// A single location that already holds a unit with this name stops the whole
			// deployment before anything is queued.
			if (this.hasExiste(name, location)) {
				msg.append(location + "中已存在一个同名的部署单元[" + name + "],请重新命名");
				return false;
			}

			// svcList is reloaded for each location; saveSvcs and updateSvcs read that field, not
			// the return value. If parsing fails, the error is logged and the deployment stops.
			try {
				List<String[]> list = this.getSvcList(filePath);
				String errMsg = this.checkSvclist(list, location);
				if (errMsg != null) {
					msg.append(errMsg);
					return false;
				}

			} catch (AdminServiceException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				msg.append(e.getMessage());
				return false;
			}
		}

		DBProcessHelper helper = new DBProcessHelper();

		try {
			// Every deployment is recorded with version "0".
			String version = "0";
			if (!this.saveSvcs(locationList, name, filePath, helper, projectId)) {
				return false;
			}

			return this.submit(locationList, name, version, filePath, helper, projectId);

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Redeploys an existing unit: each location must already hold the name, and the package is
	 * parsed so svcList is ready for updateSvcs, but checkSvclist is not applied here.
	 */
	public boolean updateDeployService(List<String> locationList, String name, File filePath, String projectId) {

		msg = new StringBuffer();
		this.name = name;
		this.filepath = filePath.getAbsolutePath();

		// 检查:list 中已经存在相同名称组件
		for (String location : locationList) {
			if (!this.hasExiste(name, location)) {
				msg.append(location + "中不存在名为" + name + "的部署单元");
				return false;
			}

			try {
				// The return value is ignored; the call is made to fill svcList.
				getSvcList(filePath);

			} catch (AdminServiceException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				msg.append(e.getMessage());
				return false;
			}
		}

		DBProcessHelper helper = new DBProcessHelper();

		try {
			String version = "0";
			if (!this.updateSvcs(locationList, name, filePath, helper, projectId)) {
				return false;
			}

			return this.submit(locationList, name, version, filePath, helper, projectId);

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append(e.getMessage());
			return false;
		}
	}

	/**
	 * 返回null表示没有错误 服务重名 协议冲突
	 */
	private String checkSvclist(List<String[]> list, String location) {
		// 检查:list 2存在重名服务 3服务名和已经存在的协议名冲突
		StringBuffer sb = new StringBuffer();

		// Every service is checked instead of stopping at the first clash, so the message lists
		// all conflicts, each prefixed with a carriage return; svc[0] is the service name.
		for (String[] svc : list) {
			if (ServiceUtil.hasExists(svc[0], location)) {
				log.debug("部署包中包含重名服务:" + svc[0]);
				sb.append("\r部署包中包含重名服务:" + svc[0]);
			}

			if (DBProcessHelper.hasExist("protocolid", svc[0], "protocolbind")) {
				log.debug("服务名称和已经存在的协议名称冲突:" + svc[0]);
				sb.append("\r服务名称和已经存在的协议名称冲突:" + svc[0]);
			}
		}

		// An empty buffer means no conflict was found; one clashing service X instead yields
		// "\r部署包中包含重名服务:X".
		if (sb.length() == 0) {
			return null;
		}

		return sb.toString();
	}

	/**
	 * Runs the named query checkContribution for the current node and compares the contribution
	 * column of the first row with the given name; an empty result and a DBException both yield
	 * false.
	 */
	public boolean hasExiste(String contribution, String location) {
		String sql = "checkContribution";
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("name", contribution);
		params.put("location", location);

		params.put("nodeid", FacesUtils.getCurrentNode());

		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql,
					params));

			// only the first row is compared
			Iterator<Map<String, String>> iterator = result.iterator();
			if (!iterator.hasNext()) {
				return false;
			}
			Map<String, String> item = iterator.next();
			return item.get("contribution").equals(contribution);
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return false;
		}

	}

	/**
	 * Queues one addSvcInfo02 row per parsed service for each location where the unit is not yet
	 * present; nothing runs here, because the rows wait in helper until submit commits or rolls
	 * them back.
	 */
	private boolean saveSvcs(List<String> locations, String name, File filePath, DBProcessHelper helper,
			String projectid) throws DBException {

		for (String location : locations) {

			if (!this.hasExiste(name, location)) {

				if (this.svcList != null) {
					try {
						for (String[] svc : this.svcList) {
							String svcName = svc[0];

							String sql = "addSvcInfo02";
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("serviceid", svcName);
							if (log.isInfoEnabled()) {
								log.info("服务[" + svcName + "] 类型[" + type + "]");
							}
							param.put("location", location);
							param.put("servicetype", "BASE");
							param.put("contribution", name);
							param.put("projectid", (projectid == null ? "" : projectid));
							// The timestamp is formatted per row down to milliseconds, so rows in
							// one batch can carry slightly different times.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
							String timestamp = sdf.format(new Date());
							param.put("timestamp", timestamp);

							param.put("nodeid", FacesUtils.getCurrentNode());
							helper.addBatch(new DBGhost(sql, param));
						}

					} catch (Exception e) {
						e.printStackTrace();
						msg.append(e.getMessage());
						return false;
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn("没有任何服务信息");
					}
				}

			} else {
				msg.append("系统中已存在一个同名的部署单元[" + name + "]:location:[" + location + "],请重新命名");
			}
		}
		return true;

	}

	/**
	 * For each location that holds the unit, queues a delFromSvcInfo keyed by unit name and
	 * location, followed by an addSvcInfo02 row for each service, all on the shared helper.
	 */
	private boolean updateSvcs(List<String> locations, String name, File filePath, DBProcessHelper helper,
			String projectId) throws DBException {

		for (String location : locations) {
			if (this.hasExiste(name, location)) {
				if (this.svcList != null) {
					try {
						for (String[] svc : this.svcList) {
							String svcName = svc[0];

							String del = "delFromSvcInfo";
							Map<String, Object> dpm = new HashMap<String, Object>();
							dpm.put("name", name);
							dpm.put("location", location);
							dpm.put("hubnodeid", FacesUtils.getCurrentNode());
							helper.addBatch(new DBGhost(del, dpm));

							String sql = "addSvcInfo02";
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("serviceid", svcName);
							if (log.isInfoEnabled()) {
								log.info("服务[" + svcName + "] 类型[" + type + "]");
							}
							param.put("location", location);
							param.put("servicetype", "BASE");
							param.put("contribution", name);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
							String timestamp = sdf.format(new Date());
							param.put("timestamp", timestamp);

							param.put("nodeid", FacesUtils.getCurrentNode());
							param.put("projectid", (projectId == null ? "" : projectId));
							helper.addBatch(new DBGhost(sql, param));
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.append(e.getMessage());
						return false;
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn("没有任何服务信息");
					}
				}
			} else {
				msg.append("系统中不存在名为[" + name + "],location:[" + location + "]的部署单元");
			}
		}
		return true;
	}

	/**
	 * Reads the whole package into memory, then for each location queues a deployment record on
	 * its own helper, sends the bytes with routing properties to the management component, and
	 * commits that record if the reply is absent or successful. Only after every location succeeds
	 * is the shared batch committed and the file stored per location through
	 * DeploySvc.saveFile2DB.
	 */
	private boolean submit(List<String> locations, String name, String version, File filePath,
			DBProcessHelper helper, String projectId) {

		FileInputStream inputStream = null;
		FileChannel channel = null;
		try {
			inputStream = new FileInputStream(filePath);
			channel = inputStream.getChannel();
			// The buffer is sized from available() and filled by one read; its backing array
			// becomes the payload sent to each location.
			ByteBuffer rest_buf = ByteBuffer.allocate(inputStream.available());
			channel.read(rest_buf);
			channel.close();

			byte[] stream = rest_buf.array();
			// dest is a separate copy of the bytes, handed to saveFile2DB after the sends.
			byte[] dest = new byte[stream.length];
			System.arraycopy(stream, 0, dest, 0, stream.length);

			for (String location : locations) {
				// Each location has its own helper so its deployment record is committed once
				// the package is accepted; a failure there rolls back only that location plus the
				// shared service batch.
				DBProcessHelper helper2 = new DBProcessHelper();
				if (log.isDebugEnabled()) {
					log.info("Location:" + location + "\t文件大小:" + stream.length);
				}
				this.name = name;
				try {
					this.saveInfo(helper2, location, GlobalParam.getInstance().getCurrentUser(), version);

					// These properties mark the message as an admin DEPLOY_SVC message for a BASE
					// contribution and route it to this location; MXSD_PROJECT is added only when
					// a project id is given.
					Properties prop = new Properties();
					prop.setProperty("MXSD_FILE_NAME", filePath.getName());
					prop.setProperty("MXSD_CON_NAME", name);
					prop.setProperty("MXSD_CB_TYPE", "BASE");
					prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
					prop.setProperty("MXSD_DISTINCT_TO", location);
					prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
					if (projectId != null) {
						prop.setProperty("MXSD_PROJECT", projectId);
					}
					IManageComponent manager = ManagerFactory.getManager();
					byte[] ret = manager.process(stream, prop);
					// no response is treated as success
					if (ret != null && !ESBNotifyHelper.isSuccess(ret)) {
						helper2.rollback();
						helper.rollback();
						return false;
					}
					helper2.submit();

				} catch (Throwable e) {
					if (log.isWarnEnabled()) {
						log.warn("无法记录部署包信息", e);
					}
					msg.append("无法记录部署包信息");
					msg.append(e.getMessage());

					helper2.rollback();
					helper.rollback(null);
					return false;
				} finally {
					try {
						helper2.close();
					} catch (DBException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
				}
			}

			// The shared batch is committed before the files are stored, so the service rows are
			// persisted before saveFile2DB runs for any location.
			try {
				helper.submit();
				for (String loc : locations) {
					new DeploySvc().saveFile2DB(loc, name, version, dest);
				}

			} catch (Throwable e) {
				// Failures here are logged and added to msg before false is returned.
				if (log.isWarnEnabled()) {
					log.warn("发布服务失败", e);
				}
				msg.append("发布服务失败");
				msg.append(e.getMessage());
				helper.rollback(null);
				return false;
			}

			return true;
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("发布服务失败", e);
			}
			msg.append("发布服务失败");
			msg.append(e.getMessage());
			return false;
		} finally {
			// The finally block closes the shared helper, the channel and the stream on every exit
			// path, including the early returns inside the location loop.
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

	}

	private ArrayList<String[]> svcList;
	private String type;

	/**
	 * Replaces svcList with the services parsed from the package; the first element of each entry
	 * is the service name used by the checks and inserts.
	 */
	private ArrayList<String[]> getSvcList(File file) throws AdminServiceException {
		this.svcList = CompositeTool.getServiceList(file);
		return svcList;
	}

	public ArrayList<String[]> getServiceList() {
		return this.svcList;
	}

	/**
	 * The fallback text appears only when msg is null; after a call that appended nothing, the
	 * result is an empty string.
	 */
	public String getMessage() {
		if (this.msg == null) {
			return "部署成功";
		}
		return msg.toString();
	}

	public static void setMax(long maxSize) {
		MAX_FILE_SIZE = maxSize;
	}

	public void setDesc(String desc) {
		if (desc != null) {
			this.description = desc;
		}
	}

	/**
	 * Queues a deleteDeployment for this unit and location, then an addDeployment with a new id
	 * from the deployment_sq sequence, so the location is left with a single fresh record. Returns
	 * the formatted deploy date, or null if queuing failed.
	 */
	private String saveInfo(DBProcessHelper helper, String location, String user, String version) {
		Date now = new Date();
		// The no-argument SimpleDateFormat uses the default pattern and locale, so the stored date
		// text depends on the platform settings.
		SimpleDateFormat formatter = new SimpleDateFormat();
		String deployDate = formatter.format(now);
		if (log.isDebugEnabled()) {
			log.debug("添加服务部署记录:" + deployDate);
		}

		try {
			// Windows separators are normalised before storage; for example C:\pkg\a.jar becomes
			// C:/pkg/a.jar.
			String path = this.filepath.replace("\\", "/");

			String del = "deleteDeployment";
			Map<String, Object> dmp = new HashMap<String, Object>();
			dmp.put("location", location);
			dmp.put("name", name);
			dmp.put("nodeid", FacesUtils.getCurrentNode());

			String sql = "addDeployment";
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", location);
			map.put("name", name);
			map.put("username", user == null ? "" : user);
			map.put("version", version);
			map.put("deploydate", deployDate);
			map.put("filepath", path);
			map.put("description", this.description);
			map.put("serviceImpl", this.serviceImpl);

			map.put("id", SequenceManagerFactory.getInstance().getSequenceManager("deployment_sq").nextValue());
			map.put("nodeid", FacesUtils.getCurrentNode());

			try {
				helper.addBatch(new DBGhost(del, dmp));
				helper.addBatch(new DBGhost(sql, map));

				return deployDate;
			} catch (Exception e) {
				helper.rollback(null);
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return null;
		}

	}

	/**
	 * Accepts only names longer than four characters whose extension after the last dot is .jar in
	 * any case, and whose stream reports no more than MAX_FILE_SIZE bytes. For example, "a.jar"
	 * has length 5 and extension ".jar". Every other case appends a reason to msg and returns
	 * false.
	 */
	private boolean checkFile(File filePath) {
		String name = filePath.getName();
		if (name != null && name.length() > 4) {
			int index = name.lastIndexOf(".");
			String ext = name.substring(index, name.length());
			if (ext.equalsIgnoreCase(".jar")) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(filePath);

					if (fis.available() > MAX_FILE_SIZE) {
						msg.append("部署文件过大");
						msg.append(fis.available() + ">" + MAX_FILE_SIZE);
						return false;
					}

					return true;
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
					msg.append("文件检查异常");
					msg.append(e);
				}
			} else {
				msg.append("无效的部署文件类型:" + ext);
			}

		} else {
			msg.append("无效的文件类型:" + name);
		}
		return false;
	}

	/**
	 * type is read only by the info log lines in saveSvcs and updateSvcs.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

}
