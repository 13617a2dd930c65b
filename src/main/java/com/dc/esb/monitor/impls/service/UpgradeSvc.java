/*
 * Validates a jar deployment package and sends it to a target container location, recording the
 * deployment in a local database batch. upgrade runs its steps in order: a version check through
 * ServiceVersionSvc, file checks through CompositeTool, a check that the package's services
 * already exist at the location, registration of the contribution, and then sendToContainer.
 * sendToContainer queues a deployment record through saveInfo and sends the jar bytes with routing
 * properties to the manager. It commits the batch only when a reply comes back and otherwise rolls
 * it back. Each step appends user-facing text to the shared msg buffer, which upgrade resets and
 * getMessage returns and clears.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.CompositeTool;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class UpgradeSvc {
	private static final MyLog log = MyLogHelper
			.getFactory().getLog(UpgradeSvc.class);
	// 返回给调用方的提示信息
	private StringBuffer msg;
	// 文件最大容量
	public static long MAX_FILE_SIZE = 10 * 1024 * 1024;

	// 部署服务到容器
	public boolean upgrade(IContribution newContribution, String location,String projectId)
			throws Exception {
		// 初始化
		msg = new StringBuffer();
		// The version check runs only for a non-null contribution, and check treats any result
		// other than "success" (case-insensitive) as invalid.
		if(null != newContribution){
			if (!check(location, newContribution)) {
				if (log.isWarnEnabled()) {
					log.warn("无效的部署单元:" +  newContribution);
				}
				return false;
			} 

		}

		if (log.isInfoEnabled()) {
			log.info("开始升级业务服务:" + newContribution.getServices());
		}

		// checkFile works on the package file at the deploy location and appends its own reason to
		// msg when it fails.
		String filePath = newContribution.getDeployLocation();
		// 检查部署文件合法性
		if (!checkFile(new File(filePath))) {
			if (log.isWarnEnabled()) {
				log.warn("无效的文件类型:" + filePath);
			}
			return false;
		}

		// A null location falls back to the current outbound location from GlobalParam, which is
		// also what the two-argument upgrade passes.
		if (location == null) {
			location = GlobalParam.getInstance().getCurOutLoc();
		}
		try {
			// 检查是否有新增服务
			String errMsg = checkSvclist(newContribution, location);
			ServiceVersionSvc vService = new ServiceVersionSvc();
			if (errMsg != null) {
				msg.append(errMsg);
				return false;
			}
			vService.addContribution(location,newContribution);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append(e.getMessage());
			return false;
		}

		// sendToContainer returns true only after the target has replied and the record has been
		// committed; when it fails, it has already written the reason to msg.
		if (sendToContainer(newContribution, location,projectId)) {
			return true;
		}
		if (log.isInfoEnabled()) {
			log.info("升级业务服务完成");
		}
		return false;
	}

	/**
	 * MAX_FILE_SIZE is static, so this changes the limit for every instance, and checkFile reads
	 * the new value on its next call.
	 */
	public static void setMax(long maxSize) {
		MAX_FILE_SIZE = maxSize;
	}

	// 检查文件合法性
	private boolean checkFile(File filePath) {
		// 检查文件名的正确性和尺寸
		String name = filePath.getName();
		// Names of four characters or fewer are refused, so a bare ".jar" fails here while "a.jar"
		// goes on to the extension check.
		if (name == null || name.length() <= 4) {
			msg.append("无效的文件类型:" + name);
			return false;
		}
		int i = name.lastIndexOf(".");
		// The extension includes the dot. For "svc.JAR", ext is ".JAR", which passes the
		// case-insensitive compare, while a name with no dot gives an empty ext and fails.
		String ext = i < 0 ? "" : name.substring(i, name.length());
		if (!ext.equalsIgnoreCase(".jar")) {
			msg.append("无效的部署文件类型:" + ext);
			return false;
		}
		try (FileInputStream fis = new FileInputStream(filePath)) {
			// available() on the freshly opened stream is taken as the file size, so with the
			// default limit of 10 * 1024 * 1024 = 10485760 bytes an 11 MB jar is refused.
			if (fis.available() > MAX_FILE_SIZE) {
				msg.append("部署文件过大");
				msg.append(fis.available() + ">" + MAX_FILE_SIZE);
				return false;
			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append("文件检查异常");
			msg.append(e);
			return false;
		}
		// 检查属性文件
		try {
			// Only success matters here: a thrown exception marks the jar invalid, and its message
			// is appended after an HTML line break.
			CompositeTool.getConfigurations(filePath);
		} catch (Exception e) {
			msg.append("无效的部署文件:" + name);
			msg.append("<br>" + e.getMessage());
			return false;
		}
		// 检查服务
		try {
			// The two elements of each pair are passed to getMethodList, and any failure to
			// resolve them rejects the package.
			List<String[]> svcList = CompositeTool.getServiceList(filePath);
			for (String[] pair : svcList) {
				CompositeTool.getMethodList(pair[0], pair[1], filePath);
			}
		} catch (Exception e) {
			msg.append("无效的部署文件:" + name);
			msg.append("<br>" + e.getMessage());
			return false;
		}
		return true;
	}

	// 检查部署包是否为空或包含尚未部署的服务
	private String checkSvclist(IContribution contribution,
			String location) {
		StringBuffer sb = new StringBuffer();
		Set<IServiceCell> services = contribution.getServices();
		// Each problem adds one line starting with \r, whether it is a missing or empty service
		// set or a service not yet present at the location, so all problems are reported together.
		if (services == null || services.size() < 1) {
			sb.append("\r部署包中不包含任何服务");
		}

		if (services != null) {
			for (IServiceCell cell : services) {
				if (!ServiceUtil.hasExists(cell.getServiceName(), location)) {
					sb.append("\r部署包中包含新服务:" + cell);
				}
			}
		}
		if (sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}

	// 发送到容器
	private boolean sendToContainer(IContribution newContribution,
			String location,String projectId) {
		// One helper carries the queued deployment record from saveInfo through submit or
		// rollback, and the finally block closes it.
		DBProcessHelper helper = new DBProcessHelper();
		FileInputStream fis = null;
		FileChannel fc = null;
		String filePath = newContribution.getDeployLocation();
		final String version = newContribution.getVersion();
		final String name = newContribution.getName();
		// 发布业务服务
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			fc = fis.getChannel();
			// The buffer is sized from available() and filled by a single channel read, and its
			// backing array becomes the payload.
			ByteBuffer bb = ByteBuffer.allocate(fis.available());
			fc.read(bb);
			// The channel is closed once the bytes are read; the finally block closes it and the
			// stream again and ignores IOException.
			fc.close();
			byte[] stream = bb.array();
			if (log.isDebugEnabled()) {
				log.info("Location:" + location + "\t文件大小:"
						+ stream.length);
			}
			String date = null;
			try {
				// 添加部署记录
				date = saveInfo(helper, newContribution, location);
				// saveInfo returns null when the record could not be queued, and in that case
				// nothing is sent.
				if (date == null) {
					helper.rollback(null);
					return false;
				}
				// 发送部署信息到受控端
				Properties prop = new Properties();
				// These properties route the message: file and contribution name, target location,
				// version and the admin sub-type DEPLOY_SVC; the project is added only when one is
				// given.
				prop.setProperty("MXSD_FILE_NAME", file.getName());
				prop.setProperty("MXSD_CON_NAME", name);
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", location);
				prop.setProperty("MXSD_CB_VERSION", version);
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");

				if(projectId!=null){
					prop.setProperty("MXSD_PROJECT", projectId);
				}
				
				IManageComponent manager = ManagerFactory.getManager();
				// A non-null reply counts as success, and its bytes, decoded with the platform
				// charset, become the message; null means the target did not respond.
				byte[] ret = manager.process(stream, prop);
				if (ret != null) {
					msg.append(new String(ret));
				} else {
					msg.append("受控端[" + location + "]未响应");
				}

				if (log.isDebugEnabled()) {
					log.debug(location +" 响应结束: "+ ret);
				}
				if (ret == null) {
					try {
						// A rollback failure is only reported in msg, and the call still returns
						// false.
						helper.rollback(null);
					} catch (Throwable th) {
						msg.append("接出容器未响应,回滚失败:"+ th.getMessage());					}
					return false;
				}
				// 提交到本地数据库
				helper.submit();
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
		}
		finally{
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
			}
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

	// 部署记录到本地数据库
	private String saveInfo(DBProcessHelper helper,
			IContribution contribution, String location) {
		// The deploy date uses SimpleDateFormat's default pattern for the default locale, and the
		// same string is returned as the success marker.
		Date now = new Date();
		SimpleDateFormat sf = new SimpleDateFormat();
		String str = sf.format(now);
		if(log.isDebugEnabled()){
			log.debug("添加服务部署记录:"+str);
		}
		String name = contribution.getName();
		String version = contribution.getVersion();
		String filepath = contribution.getDeployLocation();

		try {
			String sql = "addDeployment";
			// A non-empty version selects addDeployment2 and otherwise addDeployment is used; the
			// version key is put in the map either way.
			if (version != null && !"".equals(version)) {
				sql = "addDeployment2";
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", location);
			map.put("name", name);
			map.put("deploydate", str);
			// Backslashes become forward slashes, so C:\deploy\a.jar is stored as C:/deploy/a.jar.
			String path = filepath.replace("\\", "/");
			map.put("filepath", path);
			map.put("description", "");
			map.put("version", version);
			map.put("username", GlobalParam.getInstance().getCurrentUser());
			// The id comes from the deployment_sq sequence; a DBException raised while building
			// the record is logged and yields null.
			map.put("id",SequenceManagerFactory.getInstance().getSequenceManager("deployment_sq").nextValue());
			try {
				// The record is only queued on the caller's helper, and nothing is written until
				// sendToContainer calls submit.
				helper.addBatch(new DBGhost(sql, map));
			} catch (Exception e) {
				helper.rollback(null);
				return null;
			}
			return str;
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return null;
		}
	}

	private boolean check(String location, IContribution newContribution) {
		ServiceVersionSvc svc = new ServiceVersionSvc();
		String result = svc.validateDeployVersion(location, newContribution);
		if ("success".equalsIgnoreCase(result)) {
			return true;
		}
		return false;
	}

	public boolean upgrade(IContribution newContributionFile,String projectId) throws Exception {
		return upgrade(newContributionFile, GlobalParam.getInstance().getCurOutLoc(), projectId);
	}

	/**
	 * Returns the accumulated text and starts a fresh buffer, so a second call with no upgrade in
	 * between returns an empty string; it returns null only before the first upgrade.
	 */
	public String getMessage() {
		if (msg != null) {
			String s = msg.toString();
			msg = new StringBuffer();
			return s;
		}
		return null;
	}
}
