package com.dc.esb.monitor.impls.floweditor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.interfaces.ITemplate;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The flow editor's store of proxy services, on the proxyservices rows that ProxyServiceSvc keeps:
 * the flow drawing (xpdl column), the engine configuration (contents column), and the services
 * the flow calls, kept in the subservices column as "id," or "id,PROXY_SUBSVC_UNCHECKED" entries
 * each ended by ';'. Proxies made here are "out" proxies; since their subservices value is not
 * "installer", the console's proxy form leaves them to the flow editor.
 */
public class TemplateImpl extends ProxyServiceSvc implements ITemplate {

	private static final MyLog log = MyLogHelper.getFactory().getLog(TemplateImpl.class);

	private static final String PROXY_TYPE_OUT = "out";

	/**
	 * No bean registry stands behind the flow editor: null, which the editor shows as none.
	 */
	public Map<String, String> getBeans() {
		return null;
	}

	/**
	 * As getBeans: null, no process bean registry.
	 */
	public Map<String, String> getProcessBeans() {
		return null;
	}

	/**
	 * The template of a proxy is its flow drawing.
	 */
	public String getTemplate(String type) {
		return getXpdlConfig(type);
	}

	/**
	 * The flow drawing of the proxy with that id, or null when there is none.
	 */
	public String getXpdlConfig(String file) {
		ProxyConfig conf = getProxyConfig(file);
		return conf == null ? null : conf.getNodeConfig();
	}

	public String getEsbConfig(String file) {
		ProxyConfig conf = getProxyConfig(file);
		return conf == null ? null : conf.getEngineConfig();
	}

	/**
	 * The flow editor hands the drawing second and the engine configuration third.
	 */
	public boolean updateConfig(String file, String xpdlConfig, String esbConfig, List<String> subServices,
			Properties properties) throws Exception {
		// An update of an unknown id builds a configuration with only the id set; unlike
		// createConfig, it sets no proxy type.
		ProxyConfig conf = getProxyConfig(file);
		if (conf == null) {
			conf = new ProxyConfig();
			conf.setServiceId(file);
		}
		conf.setNodeConfig(xpdlConfig);
		conf.setEngineConfig(esbConfig);
		if (!updateProxyConfig(conf)) {
			// A refused save throws with the message from ProxyServiceSvc, and the subservices
			// stay as they were.
			throw new Exception(getMessage());
		}
		// The subservices go in by a separate update after the row is saved, on another
		// connection; an update that matches no row changes nothing.
		saveSubServices(file, subServices);
		return true;
	}

	public boolean createConfig(String file, String xpdlConfig, String esbConfig, List<String> subServices,
			Properties properties) throws Exception {
		ProxyConfig conf = new ProxyConfig();
		conf.setServiceId(file);
		conf.setProxyType(PROXY_TYPE_OUT);
		conf.setNodeConfig(xpdlConfig);
		conf.setEngineConfig(esbConfig);
		if (!addProxyConfig(conf)) {
			throw new Exception(getMessage());
		}
		saveSubServices(file, subServices);
		return true;
	}

	/**
	 * The services that the proxy of that id calls, or null when it has none recorded.
	 */
	public List<String> getRegService(String filter) {
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			st = con.prepareStatement("select subservices from proxyservices where serviceid=?");
			st.setString(1, filter);
			rs = st.executeQuery();
			// No row and a null column both answer null; an empty column gives an empty list.
			if (!rs.next() || rs.getString(1) == null) {
				return null;
			}
			List<String> list = new ArrayList<String>();
			// For "a,;b,PROXY_SUBSVC_UNCHECKED;" this gives ["a,", "b,PROXY_SUBSVC_UNCHECKED"];
			// blank pieces around ';' are dropped.
			for (String entry : rs.getString(1).split(";")) {
				if (entry.trim().length() > 0) {
					list.add(entry.trim());
				}
			}
			return list;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("读取代理服务的子服务失败:" + filter, e);
			// A database failure also answers null, the same as no entry.
			return null;
		} finally {
			close(con, st, rs);
		}
	}

	public boolean deleteService(List<Service> services) {
		return deleteProxyConfig(services);
	}

	private void saveSubServices(String serviceId, List<String> subServices) throws Exception {
		StringBuilder value = new StringBuilder();
		// A null list stores an empty string, which getRegService reads back as an empty list.
		if (subServices != null) {
			for (String entry : subServices) {
				// Every entry is ended by ';': ["a,", "b,"] becomes "a,;b,;".
				value.append(entry).append(';');
			}
		}
		Connection con = null;
		PreparedStatement st = null;
		try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			st = con.prepareStatement("update proxyservices set subservices=? where serviceid=?");
			st.setString(1, value.toString());
			st.setString(2, serviceId);
			st.executeUpdate();
			// Commits only when the connection does not commit each statement by itself.
			if (!con.getAutoCommit())
				con.commit();
		} finally {
			close(con, st, null);
		}
	}

	/**
	 * Close failures are swallowed so that the connection is still closed when closing the
	 * statement fails.
	 */
	private static void close(Connection con, PreparedStatement st, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		} catch (Exception e) {
		}
		try {
			if (con != null)
				con.close();
		} catch (Exception e) {
		}
	}
}
