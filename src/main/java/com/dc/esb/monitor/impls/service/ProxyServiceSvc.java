/*
 * Manages proxy service configurations for the current node: it reads them, adds them, copies
 * them, updates them and deletes them in the monitor database, then tells the ESB container about
 * each change. Named statements run through DBProcessHelper, while the two CLOB columns, xpdl and
 * contents, are read and written over a direct JDBC connection from
 * DBConnection.getIndependentConnection. The "cbr" proxy type maps to the current in-location, and
 * any other type maps to the out-location. Each public mutating method first resets msg, and
 * getMessage then returns what was gathered, so callers should read it after the operation they
 * just ran.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.Reader;
import org.apache.commons.io.IOUtils;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProxyServiceSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ProxyServiceSvc.class);

	/**
	 * Per-instance text of results and errors. It is reset by updateProxyConfig, addProxyConfig,
	 * copyProxyConfig and deleteProxyConfig, and doNotifyContainer appends to it. This makes one
	 * instance stateful across a call and its following getMessage.
	 */
	private StringBuffer msg = new StringBuffer();

	/**
	 * Fills serviceId, proxyType and installerType from the named query for this service and node,
	 * then loads the CLOB text via getProxyClob. It returns whatever getProxyClob returns, which
	 * is null if reading the CLOBs fails.
	 */
	public ProxyConfig getProxyConfig(String serviceid) {
		ProxyConfig conf = new ProxyConfig();

		try {
			// The string is a statement name handed to DBGhost with the parameter map, not SQL
			// text.
			String sql = "getProxyConfig";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("serviceid", serviceid);
			param.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String, String>> rest = DBProcessHelper
					.execute(new DBGhost(sql, param));

			// If several rows come back, each overwrites the fields, so the last row wins. With no
			// rows, conf keeps a null serviceId for the CLOB lookup.
			for (Map<String, String> item : rest) {
				conf.setProxyType(item.get("proxytype"));
				conf.setServiceId(item.get("serviceid"));
				conf.setInstallerType(item.get("subservices"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}

		return getProxyClob(conf);
	}

	/**
	 * Lists the service ids that the "getCopyProxyConfig" statement returns for this proxy type
	 * and its location. A database error is logged, and an empty or partial list is returned.
	 */
	public List<Service> getProxySvcConfig(String proxyType) {
		List<Service> svcList = new ArrayList<Service>();

		try {
			// For example, "cbr" picks getCurInLoc() and "esb" picks getCurOutLoc().
			String location = "cbr".equals(proxyType) ? GlobalParam
					.getInstance().getCurInLoc() : GlobalParam.getInstance()
					.getCurOutLoc();
			String sql = "getCopyProxyConfig";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("proxytype", proxyType);
			param.put("location", location);
			List<Map<String, String>> rest = DBProcessHelper
					.execute(new DBGhost(sql, param));

			for (Map<String, String> item : rest) {
				svcList.add(new Service(item.get("serviceid")));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}

		return svcList;
	}

	/**
	 * Writes the CLOBs first and notifies the container with method "update" only if that write
	 * succeeded.
	 */
	public boolean updateProxyConfig(ProxyConfig conf) {
		msg = new StringBuffer();
		if (updateProxyClob(conf)) {
			String location = "cbr".equals(conf.getProxyType()) ? GlobalParam
					.getInstance().getCurInLoc() : GlobalParam.getInstance()
					.getCurOutLoc();
			return doNotifyContainer(location, conf, "update");
		} else
			msg.append("\r\n修改代理服务配置失败:" + conf.getServiceId());

		return false;
	}

	/**
	 * Refuses a service id that already exists in proxyservices, or one that ServiceUtil reports
	 * at this location. It then inserts the serviceinfo and proxy config rows in one submitted
	 * batch, writes the CLOBs, and notifies the container with "add".
	 */
	public boolean addProxyConfig(ProxyConfig conf) {
		msg = new StringBuffer();
		String addSvc = "addserviceinfo01";
		String addConfig = "insertProxyConfig";
		String location = "cbr".equals(conf.getProxyType()) ? GlobalParam
				.getInstance().getCurInLoc() : GlobalParam.getInstance()
				.getCurOutLoc();
		// The lowercased location is what both the insert parameters and the ServiceUtil check
		// receive.
		location = location.toLowerCase();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", conf.getServiceId());
		param.put("location", location);
		param.put("subservices", "installer");
		param.put("proxytype", conf.getProxyType());
		param.put("type", "PROXY");
		param.put("nodeid", FacesUtils.getCurrentNode());
		param.put("projectid", conf.getProjectid());

		DBProcessHelper helper = new DBProcessHelper();
		/************** 检查是否有同名代理，若有则不允许添加 ****************/
		if (DBProcessHelper.hasExist("serviceid", conf.getServiceId(),
				"proxyservices")) {
			msg.append("\r\n已存在同名代理服务，请使用服务拷贝");
			return false;
		}

		// The message wording differs only by whether the proxy type is "cbr".
		if (ServiceUtil.hasExists(conf.getServiceId(), location)) {
			if ("cbr".equals(conf.getProxyType()))
				msg.append("\r\n已存在同名渠道或是基础服务");
			else
				msg.append("\r\n已存在同名代理服务或是基础服务");

			return false;
		}

		try {
			helper.addBatch(new DBGhost(addSvc, param));
			helper.addBatch(new DBGhost(addConfig, param));
			// Both statements are submitted together, so a failure in either reaches the catch and
			// the rollback below.
			helper.submit();
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error("新增代理服务配置失败:" + conf.getServiceId(), e);

			msg.append("\r\n新增代理服务配置失败:" + conf.getServiceId() + "\t "
					+ e.getMessage());

			try {
				// Rollback failures are swallowed, so the DBException message already in msg is
				// what the caller sees.
				helper.rollback(null);
			} catch (DBException e1) {

			}
			return false;
		}

		// The boolean result is not checked. The notification still runs with the CLOB text held
		// in conf.
		this.updateProxyClob(conf);
		return doNotifyContainer(location, conf, "add");
	}

	/**
	 * Inserts only a serviceinfo row for the new id at the chosen location. It relies on a
	 * proxyservices row that already exists for that id and node, which getProxyClob reads back
	 * before notifying with "add".
	 */
	public boolean copyProxyConfig(ProxyConfig conf) {
		msg = new StringBuffer();
		String addSvc = "addserviceinfo01";
		String location = "cbr".equals(conf.getProxyType()) ? GlobalParam
				.getInstance().getCurInLoc() : GlobalParam.getInstance()
				.getCurOutLoc();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", conf.getServiceId());
		param.put("location", location);
		param.put("type", "PROXY");

		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(new DBGhost(addSvc, param));
			helper.submit();
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error("新增代理服务配置失败:" + conf.getServiceId(), e);

			msg.append("\r\n新增代理服务配置失败:" + conf.getServiceId() + "\t "
					+ e.getMessage());

			try {
				helper.rollback(null);
			} catch (DBException e1) {

			}
			return false;
		}

		// If the CLOB read fails, newConf is null when it is passed on to doNotifyContainer.
		ProxyConfig newConf = getProxyClob(conf);
		return doNotifyContainer(location, newConf, "add");
	}

	/**
	 * Removes the listed services in one database batch, then asks each container to uninstall
	 * them. Once the submit succeeds it returns true even if a container notification fails,
	 * because those failures are only logged.
	 */
	public boolean deleteProxyConfig(List<Service> serviceList) {
		DBProcessHelper helper = new DBProcessHelper();
		UndeploySvc svc = new UndeploySvc();
		msg = new StringBuffer();

		try {
			List<String> inSvc = new ArrayList<String>();
			List<String> outSvc = new ArrayList<String>();

			// Any location other than the current out-location, including other values, is treated
			// as an in-location service.
			for (Service service : serviceList) {
				if (service.getLocation().equals(
						GlobalParam.getInstance().getCurOutLoc()))
					outSvc.add(service.getName());
				else
					inSvc.add(service.getName());
			}

			svc.removeSvcs(helper, inSvc, GlobalParam.getInstance()
					.getCurInLoc(), null);
			svc.removeSvcs(helper, outSvc, GlobalParam.getInstance()
					.getCurOutLoc(), null);
			// The database removal is submitted before any container is notified, so a DBException
			// here skips both notifications.
			helper.submit();
			msg.append("\r\n删除代理服务成功");

			// 成功后通知in,out容器
			UninstallCompSvc svc2 = new UninstallCompSvc();
			Map<String, String> params = new HashMap<String, String>();

			// Each location is notified in its own try, so a failure at the out-location does not
			// prevent the in-location uninstall.
			try {
				for (String svcID : outSvc) {
					params.put(svcID, "PROXY");
				}

				svc2.uninstall(params, GlobalParam.getInstance()
						.getCurOutLoc(), null);
			} catch (AdminServiceException e) {
				if (log.isErrorEnabled())
					log.error("通知in容器卸载时失败", e);
			}

			try {
				// The map is reused, and clearing it keeps the out-location ids from being sent to
				// the in-location.
				params.clear();
				for (String svcID : inSvc) {
					params.put(svcID, "PROXY");
				}

				svc2.uninstall(params, GlobalParam.getInstance().getCurInLoc(),
						null);
			} catch (AdminServiceException e) {
				if (log.isErrorEnabled())
					log.error("通知out容器卸载时失败", e);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);

			msg.append("\r\n删除代理服务异常:" + e.getMessage());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}

			return false;
		} finally {
			try {
				// Closing runs on success and failure alike, and a close error is logged rather
				// than changing the return value.
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}

		return true;
	}

	public String getMessage() {
		if (msg == null)
			return "";

		return msg.toString();
	}

	/**
	 * Reads the xpdl and contents CLOBs of the first matching row into conf's nodeConfig and
	 * engineConfig, and returns the same conf object. A null CLOB leaves its field untouched. Any
	 * exception yields null.
	 */
	private ProxyConfig getProxyClob(ProxyConfig conf) {
		String sql = "select xpdl,contents from proxyservices where serviceid =? and nodeid =?";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement st = null;

		try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			con.setAutoCommit(false);
			st = con.prepareStatement(sql);
			st.setString(1, conf.getServiceId());
			st.setString(2, FacesUtils.getCurrentNode());
			rs = st.executeQuery();

			Reader nodeStream = null;
			String nodeConfig = null;
			Reader engineStream = null;
			String engineConfig = null;

			// Only the first row is used, and with no row conf is returned unchanged.
			if (rs.next()) {
				Clob nodeClob = rs.getClob("xpdl");

				if (nodeClob != null) {
					nodeStream = nodeClob.getCharacterStream();
					// The whole CLOB is read, until its end, into one array sized by its length, so
					// values longer than Integer.MAX_VALUE chars cannot fit.
					char[] nodeChar = new char[(int) nodeClob.length()];
					// IOUtils.read loops until the array is full or the stream ends. For example,
					// a CLOB of length 1200 fills all 1200 chars.
					IOUtils.read(nodeStream, nodeChar);
					nodeConfig = new String(nodeChar);
					conf.setNodeConfig(nodeConfig);
				}

				Clob engineClob = rs.getClob("contents");

				if (engineClob != null) {
					engineStream = engineClob.getCharacterStream();
					char[] engineChar = new char[(int) engineClob.length()];
					IOUtils.read(engineStream, engineChar);
					engineConfig = new String(engineChar);
					conf.setEngineConfig(engineConfig);
				}
			}

			// The readers are closed only on this normal path. The finally block closes the result
			// set, the statement and the connection.
			if (nodeStream != null)
				nodeStream.close();

			if (engineStream != null)
				engineStream.close();

			return conf;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Runs the "clearproxyservice" statement through DBProcessHelper and commits it on its own. It
	 * then sets xpdl and contents with a JDBC update in a second transaction. Null configs are
	 * stored as empty strings. It returns true only when the update commits.
	 */
	private boolean updateProxyClob(ProxyConfig conf) {
		String nodeConfig = conf.getNodeConfig() == null ? "" : conf
				.getNodeConfig();
		String engineConfig = conf.getEngineConfig() == null ? "" : conf
				.getEngineConfig();
		Connection con = null;
		PreparedStatement st = null;

		try {
			String sql = "clearproxyservice";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("serviceid", conf.getServiceId());
			param.put("nodeid", FacesUtils.getCurrentNode());

			DBProcessHelper helper = new DBProcessHelper();
			helper.addBatch(new DBGhost(sql, param));
			// This commit is separate from con, so a later failure of the update rolls back only
			// the update, not the clearing step.
			helper.commit();

			con = DBConnection.getIndependentConnection("esbmonitor");
			con.setAutoCommit(false);
			st = con.prepareStatement("update proxyservices set xpdl=?,contents=? where serviceid=? and nodeid=?");
			st.setString(1, nodeConfig);
			st.setString(2, engineConfig);
			st.setString(3, conf.getServiceId());
			st.setString(4, FacesUtils.getCurrentNode());
			st.executeUpdate();
			con.commit();
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("更新失败,开始回滚数据", e);
			try {
				con.rollback();
			} catch (Exception e2) {
			}
		} finally {
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
				}
		}

		return false;
	}

	/**
	 * Loads each PROXY service at the given location, joined to its proxyservices row. It reads
	 * serviceId, installerType, the optional projectid and the full contents CLOB into a new
	 * ProxyConfig per row.
	 */
	public List<ProxyConfig> loadFullProxyService(String location) {
		String sql = "select s.serviceid, p.contents, p.subservices,s.projectid "
				+ "from serviceinfo s, proxyservices p "
				+ "where s.serviceid = p.serviceid "
				+ "and s.servicetype = 'PROXY' " + "and s.location =?";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		List<ProxyConfig> result = new ArrayList<ProxyConfig>();

		try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			con.setAutoCommit(false);
			st = con.prepareStatement(sql);
			st.setString(1, location);
			rs = st.executeQuery();
			// The contents CLOB is read fully, as in getProxyClob, but without a null check.
			while (rs.next()) {
				ProxyConfig conf = new ProxyConfig();

				if (rs.getString("projectid") != null)
					conf.setProjectid(rs.getString("projectid"));
				conf.setServiceId(rs.getString("serviceid"));
				conf.setInstallerType(rs.getString("subservices"));

				Clob engineClob = rs.getClob("contents");
				Reader engineStream = engineClob.getCharacterStream();
				char[] engineChar = new char[(int) engineClob.length()];
				IOUtils.read(engineStream, engineChar);
				conf.setEngineConfig(new String(engineChar));
				engineStream.close();

				result.add(conf);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e, e);

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {

				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {

				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		// An exception stops the loop, so the list holds only the rows read before it.
		return result;
	}

	/**
	 * Sends the packed serviceId and engineConfig to the given location as an admin message. It
	 * returns true only when a non-null reply passes ESBNotifyHelper.isSuccess. Otherwise it
	 * appends a failure note to msg without resetting it.
	 */
	public boolean doNotifyContainer(String curOutLoc, ProxyConfig conf,
			String method) {
		byte[] request = this.getRequest(conf);
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		// The subtype is "ADD_PROXY_SVC" for both adds and updates, and MXSD_SUB_METHOD carries
		// "add" or "update" to tell them apart.
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_PROXY_SVC");
		prop.setProperty("MXSD_DISTINCT_TO", curOutLoc);
		prop.setProperty("MXSD_SUB_METHOD", method);

		try {
			byte[] result = ManagerFactory.getManager().process(request, prop);

			if (result != null && ESBNotifyHelper.isSuccess(result))
				return true;
			else
				msg.append("\r\n通知容器失败");
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e, e);

			msg.append("\r\n通知容器失败");
		}

		return false;
	}

	/**
	 * Packs a CompositeData with the two string fields "serviceId" and "engineConfig" into bytes
	 * using NewConvertUtil.
	 */
	private byte[] getRequest(ProxyConfig conf) {
		CompositeData cd = new CompositeData();
		Field serviceId = new Field(new FieldAttr(FieldType.FIELD_STRING, 50)); // 对应数据库serviceid
		// The field width equals the config length. For example, a 300-char engineConfig gets a
		// 300-wide field, while serviceId is fixed at 50.
		Field engineConfig = new Field(new FieldAttr(FieldType.FIELD_STRING, conf.getEngineConfig().length())); // 对应数据库contents

		engineConfig.setValue(conf.getEngineConfig());
		serviceId.setValue(conf.getServiceId());
		cd.addField("serviceId", serviceId);
		cd.addField("engineConfig", engineConfig);
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}
}
