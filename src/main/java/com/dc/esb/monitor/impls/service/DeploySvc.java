/*
 * Deploys ESB service packages ("contributions") to a location and records them in the database.
 * The deploy methods first check whether a contribution with this name already exists. They then
 * build the service list, from the package or as a single entry for a locally created service, and
 * reject names that clash with other services, groups or protocol ids. Service rows and a
 * deployment record are queued in a DBProcessHelper batch, and the package bytes go with admin
 * properties to the manager from ManagerFactory. The batch is committed only when a success reply
 * comes back, and the bytes are then stored through their own SqlSession. Instance fields carry
 * state between these steps (saveInfo reads location, name, filepath, description and serviceImpl
 * set earlier), and msg gathers the text that getMessage returns.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.CompositeTool;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.serviceMng.Jar;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class DeploySvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DeploySvc.class);
	/**
	 * Gathers user-facing error and reply text; each deploy method replaces it with a fresh
	 * buffer, so getMessage reports only the latest call.
	 */
	private StringBuffer msg = new StringBuffer();
	/**
	 * 1024 * 1024 * 10 = 10485760 bytes (10 MiB); static and changed by setMax, so a new value
	 * applies to every instance.
	 */
	public static long MAX_FILE_SIZE = 1024 * 1024 * 10;
	/**
	 * Written into the deployment record by saveInfo; setDesc replaces it only with non-null
	 * values.
	 */
	private String description = "";

	private String name;
	private String filepath;
	private String location;
	/**
	 * Each entry holds the service name at index 0 and a second value at index 1. saveSvcs reads
	 * this list, so getSvcList or the byCreate branch must fill it first.
	 */
	private ArrayList<String[]> svcList;

	/**
	 * Stored as the type of every queued service row, as "" when null, so setType must be called
	 * before deploying.
	 */
	private String type;

	/**
	 * Copied into the deployment record by saveInfo and updateInfo.
	 */
	private String serviceImpl = "";

	/**
	 * Deploys a packaged (not locally created) contribution to the current out location taken from
	 * GlobalParam.
	 */
	public boolean deployService(IContribution contribution,String projectId) {
		String outContainerLoc = GlobalParam.getInstance().getCurOutLoc();
		return deployService(outContainerLoc, contribution, projectId);
	}

	/**
	 * 创建本地加工服务
	 */
	public boolean deployService(IContribution contribution, boolean byCreate, String projectId) {
		// byCreate true means there is no package file: the service list is the contribution name
		// alone, and the payload sent is the location text.
		String outContainerLoc = GlobalParam.getInstance().getCurOutLoc();
		return _deployService(outContainerLoc, contribution, byCreate, projectId);
	}

	/**
	 * Packaged deploy to an explicit location; a null location falls back to the current out
	 * location inside _deployService.
	 */
	public boolean deployService(String location, IContribution contribution,String projectId) {
		return _deployService(location, contribution, false, projectId);
	}

	/**
	 * Packaged update of an existing contribution; see the four-argument update_deployService.
	 */
	public boolean update_deployService(String location, IContribution contribution,String projectId) {
		return update_deployService(location, contribution, false, projectId);
	}

	/**
	 * 
	 * @param location
	 * @param contribution
	 *            服务组件
	 * @param byCreate
	 *            是否本地创建
	 */
	public boolean _deployService(String location, IContribution contribution, boolean byCreate, String projectId) {
		// For a packaged deploy the file comes from the contribution's deploy location; a locally
		// created one has no file, so filePath stays null and is never dereferenced on that path.
		File filePath = byCreate ? null : new File(contribution.getDeployLocation());
		this.msg = new StringBuffer();

		ServiceVersionSvc vService = new ServiceVersionSvc();
		// Continues only when no deployment record matches this name, location and the current
		// node.
		if (!hasExiste(contribution.getName(), location == null ? GlobalParam.getInstance().getCurOutLoc() : location)) {
			// The existence check above uses the default location when none is passed; the
			// location variable itself is filled in here.
			if (location == null) {
				location = GlobalParam.getInstance().getCurOutLoc();
			}
			this.location = location;
			this.name = contribution.getName();
			// saveInfo later stores this path with backslashes turned into slashes; "" for a
			// locally created service.
			this.filepath = byCreate ? "" : filePath.getAbsolutePath();

			DBProcessHelper helper = new DBProcessHelper();
			try {
				ArrayList<String[]> list = new ArrayList<String[]>();
				String errMsg = null;
				if (byCreate) {
					// A locally created service has exactly one service, named like the
					// contribution, with an empty second element.
					list.add(new String[] { this.name, "" });
					this.svcList = list;
				} else {
					// getSvcList also stores the list in svcList, which saveSvcs reads next.
					list = getSvcList(filePath);
				}

				errMsg = checkSvclist(list);
				if (errMsg != null) {
					this.msg.append(errMsg);
					return false;
				}

				// Only queues inserts in helper; nothing is written until submit calls
				// helper.submit after a successful reply.
				saveSvcs(location, contribution.getName(), filePath, byCreate, helper, projectId, contribution.getDesc(), false);
				String version = contribution.getVersion();
				// submit closes helper in its finally block, so helper cannot be reused after this
				// call.
				boolean submit = submit(location, contribution.getName(), version, filePath, helper, byCreate, projectId);
				if (submit == false) {
					return false;
				}
				// errMsg is already null here, because a non-null value returned earlier, so a
				// successful submit always registers the contribution version.
				if (errMsg == null) {
					vService.addContribution(location, contribution);
					return true;
				}
				this.msg.append(errMsg);
				return false;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				// Any exception, such as a failure reading the service list or queuing rows,
				// removes the version entry for this name and version.
				vService.deleteContribution(location, contribution.getName(), contribution.getVersion());
				this.msg.append(e.getMessage());
				return false;
			}
		}
		// Reached only when a contribution with this name already exists at the location.
		msg.append("系统中已存在一个同名的部署单元[" + contribution.getName() + "],请重新命名");
		return false;
	}

	/**
	 * 
	 * @param location
	 * @param contribution
	 *            服务组件
	 * @param byCreate
	 *            是否本地创建
	 */
	public boolean update_deployService(String location, IContribution contribution, boolean byCreate, String projectId) {
		File filePath = byCreate ? null : new File(contribution.getDeployLocation());
		this.msg = new StringBuffer();

		ServiceVersionSvc vService = new ServiceVersionSvc();
		// The reverse of _deployService: an update requires the contribution to exist already.
		if (hasExiste(contribution.getName(), location == null ? GlobalParam.getInstance().getCurOutLoc() : location)) {
			if (location == null) {
				location = GlobalParam.getInstance().getCurOutLoc();
			}
			this.location = location;
			this.name = contribution.getName();
			this.filepath = byCreate ? "" : filePath.getAbsolutePath();

			DBProcessHelper helper = new DBProcessHelper();
			try {
				ArrayList<String[]> list = new ArrayList<String[]>();
				String errMsg = null;
				if (byCreate) {
					list.add(new String[] { this.name, "" });
					this.svcList = list;
				} else {
					list = getSvcList(filePath);
				}

				errMsg = checkSvclist(list);
				if (errMsg != null) {
					this.msg.append(errMsg);
					return false;
				}

				// update = true queues rows only for services not yet present at the location.
				saveSvcs(location, contribution.getName(), filePath, byCreate, helper, projectId, contribution.getDesc(), true);
				String version = contribution.getVersion();
				// update_submit queues no new deployment record; it commits the service rows
				// queued above.
				boolean submit = update_submit(location, contribution.getName(), version, filePath, helper, byCreate, projectId);
				if (submit == false) {
					return false;
				}
				if (errMsg == null) {
					vService.addContribution(location, contribution);
					return true;
				}
				this.msg.append(errMsg);
				return false;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				vService.deleteContribution(location, contribution.getName(), contribution.getVersion());
				this.msg.append(e.getMessage());
				return false;
			}
		}
		// Reached when there is nothing to update.
		msg.append("系统中不存在名为:[" + contribution.getName() + "]" + "的部署单元");
		return false;
	}

	/**
	 * Returns null when no service clashes, otherwise all clash messages joined; each name is
	 * checked against existing services at this location other than this contribution's own,
	 * groups and protocol ids.
	 */
	private String checkSvclist(List<String[]> list) {
		// Example: if service "A" already exists at this location under another contribution, "A"
		// is reported. If it belongs to this.name, as in a redeploy of the same contribution, it
		// is not, so this.name and this.location must be set before the call.
		StringBuffer sb = new StringBuffer();
		for (String[] svc : list) {
			if (ServiceUtil.hasExists(svc[0], this.location) && !ServiceUtil.getSvcsByCtr(this.name).contains(svc[0])) {
				log.error("部署包中包含重名服务:" + svc[0]);
				sb.append("\r部署包中包含重名服务:" + svc[0]);
			}

			// A service name may not equal an existing group name either.
			if (GroupBeanUtil.hasExist(svc[0])) {
				log.error("该服务和已存在的分组重名:" + svc[0]);
				sb.append("部署包中包含重名服务和分组[" + svc[0] + "]重名");
			}

			// Or an existing protocolid in the protocolbind table.
			if (DBProcessHelper.hasExist("protocolid", svc[0], "protocolbind")) {
				log.error("服务名称和已经存在的协议名称冲突:" + svc[0]);
				sb.append("\r服务名称和已经存在的协议名称冲突:" + svc[0]);
			}
		}

		if (sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}

	/**
	 * Returns true as soon as the checkContribution query returns any row for this name, location
	 * and the current node.
	 */
	public boolean hasExiste(String contribution, String location) {
		String sql = "checkContribution";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", contribution);
		params.put("location", location);
		params.put("nodeid", FacesUtils.getCurrentNode());		
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));
			// The loop body runs at most once; it only tests whether the result has a row.
			for (Map<String, String> item : result) {
				return true;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}

	/**
	 * Same check as above but for an explicit node id instead of the current node.
	 */
	public boolean hasExiste(String contribution, String location, String nodeid) {
		String sql = "checkContribution";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", contribution);
		params.put("location", location);
		params.put("nodeid", nodeid);		
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));
			for (Map<String, String> item : result) {
				return true;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}

	private void saveSvcs(String location, String name, File filePath, boolean isCreate, DBProcessHelper helper,
			String projectId, String desc, boolean update) throws DBException {
		// saveSvcs re-checks existence itself; when the contribution exists and this is no update,
		// nothing is queued and only a message is appended, with no error raised. An update queues
		// the services that have no row here yet.
		if (update || !hasExiste(name, location)) {
			// With no service list, only a warning is logged; no rows are queued and the
			// deployment still goes on.
			if (this.svcList != null) {
				for (String[] svc : this.svcList) {
					String svcName = svc[0];
					// During an update, services that already have a row at this location are left
					// as they are.
					if (update && ServiceUtil.hasExists(svcName, location)) {
						continue;
					}
					String sql = "addServiceInfo3";
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("name", svcName);
					// A null projectId is stored as "".
					param.put("projectid", (projectId == null ? "" : projectId));
					param.put("nodeid", FacesUtils.getCurrentNode());
					if (log.isInfoEnabled()) {
						log.info("服务[" + svcName + "] 类型[" + this.type + "]");
					}
					param.put("type", (this.type != null ? this.type : ""));
					param.put("contribution", name);
					param.put("isCreate", isCreate);
					param.put("p", "true");
					param.put("description", desc);
					param.put("location", location);
					// Each row gets its own timestamp with millisecond precision, taken when the
					// row is queued.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
					String timestamp = sdf.format(new Date());
					param.put("timestamp", timestamp);

					helper.addBatch(new DBGhost(sql, param));
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn("没有任何服务信息");
				}
			}
		} else {
			this.msg.append("系统中已存在一个同名的部署单元[" + name + "]:" + "location:[" + location + "],请重新命名");
		}
	}

	/**
	 * Node-specific variant. Unlike the one above, projectId is passed through unchanged, so a
	 * null stays null, and there is no update mode.
	 */
	private void saveSvcs(String location, String name, File filePath, boolean isCreate, DBProcessHelper helper,
			String projectId, String desc, String nodeid) throws DBException {
		if (!hasExiste(name, location, nodeid)) {
			if (this.svcList != null) {
				for (String[] svc : this.svcList) {
					String svcName = svc[0];
					String sql = "addServiceInfo3";
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("name", svcName);
					param.put("nodeid", nodeid);
					if (log.isInfoEnabled()) {
						log.info("服务[" + svcName + "] 类型[" + this.type + "]");
					}
					param.put("type", (this.type != null ? this.type : ""));
					param.put("contribution", name);
					param.put("isCreate", isCreate);
					param.put("p", "true");
					param.put("description", desc);
					param.put("projectid", projectId);
					param.put("location", location);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
					String timestamp = sdf.format(new Date());
					param.put("timestamp", timestamp);

					helper.addBatch(new DBGhost(sql, param));
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn("没有任何服务信息");
				}
			}
		} else {
			this.msg.append("系统中已存在一个同名的部署单元[" + name + "]:" + "location:[" + location + "],请重新命名");
		}
	}

	/**
	 * 确认并部署
	 * 
	 * @param filePath
	 * @param helper
	 * @param byCreate
	 *            是否由本地创建的服务
	 */
	private boolean submit(String location, String name, String version, File filePath, DBProcessHelper helper,
			boolean byCreate, String projectId) {

		FileInputStream fis = null;
		FileChannel fc = null;
		byte[] stream = null;
		byte[] dest = null;

		try {
			if (!byCreate) {
				// Reads the whole package into memory so it can be sent to the manager and stored
				// in the database.
				fis = new FileInputStream(filePath);
				
				fc = fis.getChannel();
				// The buffer is sized by available(), which for a local file is its remaining
				// length, and filled by one channel read.
				ByteBuffer bb = ByteBuffer.allocate(fis.available());
				fc.read(bb);

				fc.close();
				// array() returns the buffer's whole backing array, so stream has the buffer's
				// full capacity.
				stream = bb.array();
				dest = new byte[stream.length];

				if (log.isDebugEnabled()) {
					log.debug("Location:" + location + "\t" + "文件大小:" + stream.length);
				}
			}
			
			else {
				// A locally created service has no file, so the payload is the location string
				// encoded with the platform default charset.
				stream = location.getBytes();
				dest = new byte[stream.length];
			}
			// dest is a separate copy of the payload that saveFile2DB stores after the commit.
			System.arraycopy(stream, 0, dest, 0, stream.length);

			// saveInfo reads these fields, so they must be set before the call below.
			this.location = location;
			this.name = name;
			try {// 写部署记录
				// Queues the deployment record into the same batch as the service rows, so both
				// commit or roll back together.
				String date = saveInfo(version, helper);
				// A null date means the deployment record could not be queued; the batch is rolled
				// back and false is returned, so the caller does not register the contribution.
				if (date == null) {
					helper.rollback(null);
					return false;
				}
				// These properties tell the manager where to deliver the package
				// (MXSD_DISTINCT_TO) and that it is a DEPLOY_SVC admin message.
				Properties prop = new Properties();
				if (!byCreate) {
					prop.setProperty("MXSD_FILE_NAME", filePath.getName());
				}
				prop.setProperty("MXSD_CON_NAME", name);
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", location);
				prop.setProperty("MXSD_CB_VERSION", version);
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
				if (projectId != null)
					prop.setProperty("MXSD_PROJECT", projectId);
				prop.setProperty("MXSD_DEPLOY_ISCREATED", String.valueOf(byCreate));

				IManageComponent manager = ManagerFactory.getManager();
				// The reply bytes decide the outcome: a success reply commits, a failure reply
				// rolls back, and a null reply means no answer.
				byte[] ret = manager.process(stream, prop);
				if(ret!=null){
						if (ESBNotifyHelper.isSuccess(ret)) {
					
						} else {
							// A failure reply rolls back the queued rows and returns false without
							// adding to msg.
							helper.rollback();
							return false;
						}
				} else{
					msg.append("受控端[" + location + "]未响应");
				}
				if (log.isDebugEnabled()) {
					log.debug(location + " 响应结束: " + ret);
				}

				// No reply: the batch is rolled back. A failed rollback is added to msg but not
				// thrown, and false is returned either way.
				if (ret == null) {
					// 受控端无响应，回滚
					try {
						helper.rollback(null);
					} catch (Throwable th) {
						msg.append("接出容器未响应,回滚失败:" + th.getMessage());
					}
					return false;
				}
				
				// Commits the queued service rows and deployment record only after a success
				// reply.
				helper.submit();
				saveFile2DB(location, name, version, dest);

				return true;
			} catch (Throwable e) {
				if (log.isWarnEnabled()) {
					log.warn("无法记录部署包信息", e);
				}
				msg.append("无法记录部署包信息");
				msg.append(e.getMessage());
				helper.rollback(null);
				return false;
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("发布服务失败", e);
			}
			msg.append("发布服务失败");
			msg.append(e.getMessage());
			return false;
		} finally {
			try {
				// Runs on every path, so the helper is closed whether or not the deploy succeeded.
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}

			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Update counterpart of submit: it queues no deployment record, and it treats the reply as
	 * UTF-8 text.
	 */
	private boolean update_submit(String location, String name, String version, File filePath, DBProcessHelper helper,
			boolean byCreate, String projectId) {

		FileInputStream fis = null;
		FileChannel fc = null;
		byte[] stream = null;
		byte[] dest = null;

		try {
			if (!byCreate) {
				fis = new FileInputStream(filePath);
				fc = fis.getChannel();
				ByteBuffer bb = ByteBuffer.allocate(fis.available());
				fc.read(bb);

				fc.close();
				stream = bb.array();
				dest = new byte[stream.length];

				if (log.isDebugEnabled()) {
					log.debug("Location:" + location + "\t" + "文件大小:" + stream.length);
				}
			}

			else {
				stream = location.getBytes();
				dest = new byte[stream.length];
			}
			System.arraycopy(stream, 0, dest, 0, stream.length);

			this.location = location;
			this.name = name;
			try {
				Properties prop = new Properties();
				if (!byCreate) {
					prop.setProperty("MXSD_FILE_NAME", filePath.getName());
				}
				prop.setProperty("MXSD_CON_NAME", name);
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", location);
				prop.setProperty("MXSD_CB_VERSION", version);
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
				if (projectId != null)
					prop.setProperty("MXSD_PROJECT", projectId);
				prop.setProperty("MXSD_DEPLOY_ISCREATED", String.valueOf(byCreate));
				
				IManageComponent manager = ManagerFactory.getManager();
				byte[] ret = manager.process(stream, prop);
				if(ret!=null){
					// The decoded reply is appended to msg even on success, so getMessage shows
					// the remote answer after an update.
					String retMsg = new String(ret, "utf8");
					msg.append(retMsg);
						// Success is judged on the decoded string instead of the raw bytes.
						if (ESBNotifyHelper.isSuccess(retMsg)) {
						} else {
							helper.rollback();
							return false;
						}
				} else {
					msg.append("受控端[" + location + "]未响应");
				}
				if (log.isDebugEnabled()) {
					log.debug(location + " 响应结束: " + ret);
				}

				if (ret == null) {
					// 受控端无响应，回滚
					try {
						helper.rollback(null);
					} catch (Throwable th) {
						msg.append("接出容器未响应,回滚失败:" + th.getMessage());
					}
					return false;
				}
				helper.submit();
				saveFile2DB(location, name, version, dest);

				return true;
			} catch (Throwable e) {
				if (log.isWarnEnabled()) {
					log.warn("无法记录部署包信息", e);
				}
				msg.append("无法记录部署包信息");
				msg.append(e.getMessage());
				helper.rollback(null);
				return false;
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("发布服务失败", e);
			}
			msg.append("发布服务失败");
			msg.append(e.getMessage());
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}

			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Runs its own session, committed on its own, outside the helper batch, so the stored bytes do
	 * not roll back with it.
	 */
	public void saveFile2DB(String location, String name, String version, byte[] stream) {
		SqlSession session = DAOFactory.getInstance().newSqlSession();
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", location);
			map.put("name", name);
			map.put("filecontent", stream);
			// The stored version is always "0", whatever version argument is passed.
			map.put("version", "0");
			map.put("nodeid", FacesUtils.getCurrentNode());
			session.update("updateSvcFile", map);
			session.commit();
			if (log.isInfoEnabled()) {
				log.info("已将Jar包存入数据库: " + stream.length);
			}
		} finally {
			// Closes the session on every path, including when the update throws.
			if (session != null)
				session.close();
		}
	}

	/**
	 * Same as above but for an explicit node id instead of the current node.
	 */
	public void saveFile2DB(String location, String name, String version, byte[] stream, String nodeid) {
		SqlSession session = DAOFactory.getInstance().newSqlSession();
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", location);
			map.put("name", name);
			map.put("filecontent", stream);
			map.put("version", "0");
			map.put("nodeid", nodeid);
			session.update("updateSvcFile", map);
			session.commit();
			if (log.isInfoEnabled()) {
				log.info("已将Jar包存入数据库: " + stream.length);
			}
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * 确认并部署
	 * 
	 * @param filePath
	 * @param helper
	 * @param byCreate
	 *            是否由本地创建的服务
	 */
	private boolean submit(String location, String name, String version, File filePath, DBProcessHelper helper,
			boolean byCreate, String nodeid, String projectid) {

		// Node-specific submit: MXSD_PROJECT is set unconditionally, and Properties rejects null
		// values, so a null projectid fails into the Throwable catch.
		FileInputStream fis = null;
		FileChannel fc = null;
		byte[] stream = null;
		byte[] dest = null;

		try {
			if (!byCreate) {
				fis = new FileInputStream(filePath);
				
				fc = fis.getChannel();
				ByteBuffer bb = ByteBuffer.allocate(fis.available());
				fc.read(bb);

				fc.close();
				stream = bb.array();
				dest = new byte[stream.length];

				if (log.isDebugEnabled()) {
					log.debug("Location:" + location + "\t" + "文件大小:" + stream.length);
				}
			} else {
				stream = location.getBytes();
				dest = new byte[stream.length];
			}
			System.arraycopy(stream, 0, dest, 0, stream.length);

			this.location = location;
			this.name = name;
			try {// 写部署记录
				String date = saveInfo(version, helper, nodeid);
				if (date == null) {
					helper.rollback(null);
					return true;
				}
				Properties prop = new Properties();
				if (!byCreate) {
					prop.setProperty("MXSD_FILE_NAME", filePath.getName());
				}
				prop.setProperty("MXSD_CON_NAME", name);
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", location);
				prop.setProperty("MXSD_PROJECT", projectid);
				prop.setProperty("MXSD_CB_VERSION", version);
				// Marks the contribution type as BUSS, matching the jar type that the
				// node-specific _deployService undeploys first.
				prop.setProperty("MXSD_CB_TYPE", "BUSS");
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
				prop.setProperty("MXSD_DEPLOY_ISCREATED", String.valueOf(byCreate));

				IManageComponent manager = ManagerFactory.getManager();
				byte[] ret = manager.process(stream, prop);
				if(ret!=null){
					if (ESBNotifyHelper.isSuccess(ret)) {

					} else {
						helper.rollback();
						return false;
					}
				} else{
					msg.append("受控端[" + location + "]未响应");
				}
				if (log.isDebugEnabled()) {
					log.debug(location + " 响应结束: " + ret);
				}

				if (ret == null) {
					// 受控端无响应，回滚
					try {
						helper.rollback(null);
					} catch (Throwable th) {
						msg.append("接出容器未响应,回滚失败:" + th.getMessage());
					}
					return false;
				}
				helper.submit();
				// Stores the package bytes under the given node instead of the current node.
				saveFile2DB(location, name, version, dest, nodeid);

				return true;
			} catch (Throwable e) {
				if (log.isWarnEnabled()) {
					log.warn("无法记录部署包信息", e);

				}
				msg.append("无法记录部署包信息");
				msg.append(e.getMessage());
				helper.rollback(null);
				return false;
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("发布服务失败", e);
			}
			msg.append("发布服务失败");
			msg.append(e.getMessage());
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}

			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Queues one deployment record and returns the formatted deploy time as a success marker, or
	 * null if nothing was queued.
	 */
	private String saveInfo(String version, DBProcessHelper helper, String nodeid) {

		Date now = new Date();
		// The default pattern depends on the JVM locale, so the stored deploydate text varies
		// between systems.
		SimpleDateFormat sf = new SimpleDateFormat();// 默认以当前系统时间
		String str = sf.format(now);
		if (log.isDebugEnabled()) {
			log.debug("添加服务部署记录:" + str);
		}
		try {
			String sql = "addDeployment";
			// Example: a null or "" version uses addDeployment, while "1.0" uses addDeployment2.
			if (version != null && !"".equals(version)) {
				sql = "addDeployment2";
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", this.location);
			map.put("name", this.name);
			map.put("deploydate", str);
			// filepath must already be set (by a deploy method) or this line throws.
			String path = this.filepath.replace("\\", "/"); // 更换分隔符
			map.put("filepath", path);
			map.put("description", this.description);
			map.put("version", version);
			map.put("username", ((GlobalParam.getInstance().getCurrentUser() == null) ? "" : GlobalParam.getInstance()
					.getCurrentUser()));
			map.put("serviceImpl", this.serviceImpl);
			// The id here is the current time in milliseconds as a string, so two records created
			// in the same millisecond get the same id.
			map.put("id", new Date().getTime() + "");
			map.put("nodeid", nodeid);
			try {
				helper.addBatch(new DBGhost(sql, map));
				return str;
			} catch (Exception e) {
				// If queuing fails, the whole batch, including service rows queued earlier, is
				// rolled back.
				helper.rollback(null);
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}

	/**
	 * Parses the package for its services and keeps the result in svcList for saveSvcs.
	 */
	private ArrayList<String[]> getSvcList(File file) throws AdminServiceException {
		this.svcList = CompositeTool.getServiceList(file);
		return this.svcList;
	}

	/**
	 * Returns the same list object held by this instance, null until a deploy has filled it.
	 */
	public ArrayList<String[]> getServiceList() {
		return this.svcList;
	}

	/**
	 * Always returns a new empty list.
	 */
	public List<String> getMethodsBySvc(String svcID) throws AdminServiceException {
		return new ArrayList<String>();
	}

	/**
	 * Returns the text collected by the last deploy call; "部署成功" is returned only when msg is
	 * null.
	 */
	public String getMessage() {
		if (this.msg == null) {
			return "部署成功";
		}
		return this.msg.toString();
	}

	/**
	 * Changes the static limit for all instances.
	 */
	public static void setMax(long maxSize) {
		MAX_FILE_SIZE = maxSize;
	}

	/**
	 * A null description keeps the previous value.
	 */
	public void setDesc(String desc) {
		if (desc != null) {
			this.description = desc;
		}
	}

	/**
	 * Same as the node-specific saveInfo, but it takes the id from the deployment_sq sequence and
	 * uses the current node.
	 */
	private String saveInfo(String version, DBProcessHelper helper) {

		Date now = new Date();
		SimpleDateFormat sf = new SimpleDateFormat();// 默认以当前系统时间
		String str = sf.format(now);
		if (log.isDebugEnabled()) {
			log.debug("添加服务部署记录:" + str);
		}
		try {
			String sql = "addDeployment";
			if (version != null && !"".equals(version)) {
				sql = "addDeployment2";
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", this.location);
			map.put("name", this.name);
			map.put("deploydate", str);
			String path = this.filepath.replace("\\", "/"); // 更换分隔符
			map.put("filepath", path);
			map.put("description", this.description);
			map.put("version", version);
			// A missing current user is stored as "".
			map.put("username", ((GlobalParam.getInstance().getCurrentUser() == null) ? "" : GlobalParam.getInstance()
					.getCurrentUser()));
			map.put("serviceImpl", this.serviceImpl);
			map.put("id", SequenceManagerFactory.getInstance().getSequenceManager("deployment_sq").nextValue());
			map.put("nodeid", FacesUtils.getCurrentNode());
			try {
				helper.addBatch(new DBGhost(sql, map));
				return str;
			} catch (Exception e) {
				helper.rollback(null);
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}

	/**
	 * Queues a delete of this name's service info at this location, then a fresh deployment
	 * record, in one batch. Here the username may be null and no nodeid is set.
	 */
	private String updateInfo(String version, DBProcessHelper helper) {

		Date now = new Date();
		SimpleDateFormat sf = new SimpleDateFormat();// 默认以当前系统时间
		String str = sf.format(now);
		if (log.isDebugEnabled()) {
			log.debug("添加服务部署记录:" + str);
		}
		try {
			String sql = "addDeployment";
			if (version != null && !"".equals(version)) {
				sql = "addDeployment2";
			}
	
			String del="delFromSvcInfo";
			Map<String ,Object> dpm=new HashMap<>();
			dpm.put("name", this.name);
			dpm.put("location",this.location);
			helper.addBatch(new DBGhost(del,dpm));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", this.location);
			map.put("name", this.name);
			map.put("deploydate", str);
			String path = this.filepath.replace("\\", "/"); // 更换分隔符
			map.put("filepath", path);
			map.put("description", this.description);
			map.put("version", version);
			map.put("username", GlobalParam.getInstance().getCurrentUser());
			map.put("serviceImpl", this.serviceImpl);
			map.put("id", SequenceManagerFactory.getInstance().getSequenceManager("deployment_sq").nextValue());
			try {
				helper.addBatch(new DBGhost(sql, map));
				return str;
			} catch (Exception e) {
				helper.rollback(null);
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}

	/**
	 * Checks a package by listing its services and each service's methods; any exception makes it
	 * invalid, and the message joins the name and cause with <br>.
	 */
	private boolean checkFile(File filePath) {
		String name = filePath.getName();

		try {
			List<String[]> svcList = CompositeTool.getServiceList(filePath);
			for (String[] svc : svcList) {
				CompositeTool.getMethodList(svc[0], svc[1], filePath);
			}
		} catch (Exception e) {
			this.msg.append("无效的部署文件:" + name);
			this.msg.append("<br>" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Read by saveSvcs for every queued service row.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public String getServiceImpl() {
		return serviceImpl;
	}

	public void setServiceImpl(String serviceImpl) {
		this.serviceImpl = serviceImpl;
	}
	
	/**
	 * Node-specific deploy: like the four-argument _deployService, but it targets nodeid and
	 * undeploys any BUSS jar of the same name before sending the new one.
	 */
	public boolean _deployService(String location, IContribution contribution, boolean byCreate, String nodeid, String projectId) {
		File filePath = byCreate ? null : new File(contribution.getDeployLocation());
		this.msg = new StringBuffer();

		ServiceVersionSvc vService = new ServiceVersionSvc();
		if (!hasExiste(contribution.getName(), location == null ? GlobalParam.getInstance().getCurOutLoc() : location, nodeid)) {
			if (location == null) {
				location = GlobalParam.getInstance().getCurOutLoc();
			}
			this.location = location;
			this.name = contribution.getName();
			this.filepath = byCreate ? "" : filePath.getAbsolutePath();

			DBProcessHelper helper = new DBProcessHelper();
			try {
				ArrayList<String[]> list = new ArrayList<String[]>();
				String errMsg = null;
				if (byCreate) {
					list.add(new String[] { this.name, "" });
					this.svcList = list;
				} else {
					list = getSvcList(filePath);
				}

				errMsg = checkSvclist(list);
				if (errMsg != null) {
					this.msg.append(errMsg);
					return false;
				}

				// Queues service rows for nodeid; projectId is stored as given.
				saveSvcs(location, contribution.getName(), filePath, byCreate, helper, projectId, contribution.getDesc(), nodeid);
				String version = contribution.getVersion();
				List<Jar> deleteList = new ArrayList<Jar>();
				// Uses the name field, which was just set to the contribution name, with type BUSS
				// and version "0".
				Jar jar = new Jar(name, this.location, "BUSS", "0");
				deleteList.add(jar);
				SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();
				List<String> failedJars = svcMngAdaptor.undeployJars(deleteList, nodeid);
				// A null result means every jar was undeployed, and listeners are told through
				// SVC_BUSS_CHANGE. Otherwise the deploy goes on without that notice.
				if (failedJars == null) {
					log.debug("服务" + name + "卸载成功!");
					DataChangeManager.firePropertyChange("SVC_BUSS_CHANGE");
				}
				// Sends the package through the node-specific submit, which stores the bytes under
				// nodeid.
				boolean submit = submit(location, contribution.getName(), version, filePath, helper, byCreate, nodeid, projectId);
				if (submit == false) {
					return false;
				}
				if (errMsg == null) {
					vService.addContribution(location, contribution);
					return true;
				}
				this.msg.append(errMsg);
				return false;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				vService.deleteContribution(location, contribution.getName(), contribution.getVersion());
				this.msg.append(e.getMessage());
				return false;
			}
		}
		msg.append("系统中已存在一个同名的部署单元[" + contribution.getName() + "],请重新命名");
		return false;
	}
}
