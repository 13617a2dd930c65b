/*
 * Answers a node's request to load public resources by listing projects from the database and
 * returning a header map that points the node at the console's REST endpoint. The body is decoded
 * as the caller's location and classified as in or out, and the matching current location from
 * GlobalParam becomes the distribution target. Project names are joined with commas into BODY, and
 * the map is serialized through FormatHeaderUtilExt. With no projects, or on any failure, an empty
 * array is returned. A SqlSession is opened on each call and closed in finally.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.rest.util.IpAddressUtils;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class LoadCommenResources implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadCommenResources.class);
	/**
	 * Fallback sleep time, read once when the instance is built; invoke uses it only when the
	 * current config reports zero.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	/**
	 * Read once at class load and concatenated as-is into CONSOLE_REST_ADDRESS.
	 */
	private static String tomcat_port = System.getProperty("com.dc.esb.tomcat_port");

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		long TIME = ESBConfig.getConfig().getSleepTime();
		if (TIME == 0L)
			TIME = this.TIME;

		String ori_location = null;
		try {
			// UTF-8 is a standard charset on every JVM, so the catch is not expected to run.
			ori_location = new String(body, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The body is the asking node's location (an auto-run request): an in container's is "in",
		// any other "out".
		String location = LocationUtil.isInContainer(ori_location) ? "in" : "out";
		String distinctto = location.equals("in") ? GlobalParam.getInstance().getCurInLoc() : GlobalParam.getInstance().getCurOutLoc();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();

			Map<String, String> map = new HashMap<String, String>();
			// The parameter map is empty, so neither a name nor a node id is passed to the query.
			List<ProjectBean> PList = session.selectList("getAllProjectByNameOrNodeId", map);
			// init result maps
			Map<String, String> prop = new HashMap<String, String>();
			prop.put("MXSD_ADMIN_SUB_TYPE", "LOAD_PUBLIC_RESOURCE");
			prop.put("MXSD_DISTINCT_TO", distinctto);
			prop.put("MXSD_MSG_TYPE", "ADMIN_MESSAGE");

			String ip = IpAddressUtils.getIp();
			prop.put("CONSOLE_REST_ADDRESS", "http://" + ip + ":" + tomcat_port + "/esbconsole/rest/");
			prop.put("CONSOLE_REST_RESOURCE", "publicResource/getPublicResource");
			
			byte[] result = SUCCESS;
			StringBuffer sb = new StringBuffer("");
			// Each name is followed by a comma: projects A and B give "A,B,", and the substring
			// below drops the last character to leave "A,B".
			for (ProjectBean bean : PList) {
				sb.append(bean.getName()).append(",");
			}
			// The trailing-comma cut is reached only when at least one project exists, so the
			// substring never gets a negative end.
			if (!PList.isEmpty()) {
				prop.put("BODY", sb.toString().substring(0,sb.length()-1));
				byte[] data = FormatHeaderUtilExt.getInstance().map2bytes(prop);
				return data;
			} else {
				if (log.isDebugEnabled())
					log.debug("[ " + new String(result, "utf-8")
							+ " ]下发工程:" + sb.toString());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("消息发送失败" + e, e);
		} finally {
			if (session != null)
				session.close();
		}

		// Reached when the project list is empty or any step above threw.
		return "".getBytes();
	}

}
