package com.dc.esb.console.service.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.console.service.impl.ServiceToMap;
import com.dc.esb.monitor.dao.ConnectionConfig;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statements of BussServiceManager.addNew and update through DAOIbatisImpl against the console
 * database (MySQL on MariaDB, set up by .ci/run), with the maps that ServiceToMap builds; the data
 * adapter, services and bussservices maps need the JSF session and the router's locations, so those
 * three are built here with ServiceToMap's keys.
 */
public class DAOIbatisImplTest {

	@BeforeClass
	public static void consoleDatabase() throws Exception {
		// The configuration root must be set before DBConnection.init reads it.
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
	}

	/**
	 * Returns the first column of each row followed by ';', so "" means no rows; it opens its own
	 * connection, outside the DAO session.
	 */
	private static String query(String sql, String name) throws Exception {
		Properties p = ConnectionConfig.getConfig().getProperties();
		Connection conn = DriverManager.getConnection(p.getProperty("db.jdbc.url"), p.getProperty("db.jdbc.user"),
				p.getProperty("db.jdbc.password"));
		try {
			java.sql.PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(rs.getString(1)).append(';');
			}
			return sb.toString();
		} finally {
			conn.close();
		}
	}

	@Test
	public void addNewStatementsStoreTheServiceAndUpdateChangesIt() throws Exception {
		// A name unique per run, so rows from an earlier run do not clash with this one.
		String name = "svc" + System.nanoTime();
		Service service = new Service(name, "BUSS", "out1");
		List<Protocol> protocols = new ArrayList<Protocol>();
		for (String p : new String[] { "tcpIn", "tcpOut" }) {
			Protocol protocol = new Protocol();
			protocol.setName(p);
			protocols.add(protocol);
		}
		service.setProtocolAdaptor(protocols);
		ServiceToMap sm = new ServiceToMap(Arrays.asList(service, null, "true"));
		Map adapter = new HashMap();
		adapter.put("id", name);
		adapter.put("type", Service.ADAPTOR_TYPE_OUT);
		adapter.put("data", "<template/>");
		Map services = new HashMap();
		services.put("name", name);
		services.put("location", "out1");
		services.put("inaddressid", "in1");
		services.put("outaddressid", "outA");
		services.put("type", "SERVICE");
		Map buss = new HashMap();
		buss.put("serviceid", name);
		buss.put("location", "out1");
		buss.put("methodname", "call");
		buss.put("isarg", Boolean.TRUE);

		DAOIbatisImpl<Map> dao = new DAOIbatisImpl<Map>();
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			// Every bind-map insert must still succeed after the delete of that service's bind
			// maps.
			for (Map map : sm.toBindmap()) {
				assertTrue(dao.delete("deleteBindmap", session, sm.toDelBindmap()));
				assertTrue(dao.insert("addBindmap", session, map));
			}
			Map deployMap = sm.toDeploymentMap();
			assertTrue(dao.insert("addServiceInfo", session, sm.toServiceInfoMap()));
			assertTrue(dao.insert("addDeployment_console", session, deployMap));
			assertTrue(dao.insert("addDataAdapter", session, adapter));
			assertTrue(dao.insert("addServices", session, services));
			assertTrue(dao.insert("addBussservices", session, buss));
			// One commit for all inserts; the queries below read only after it.
			session.commit();
		} finally {
			session.close();
		}
		// The delete before each bind map leaves only the last one, the response mapping.
		assertEquals("tcpOut:response;", query("select concat(protocolid, ':', maptype) from bindmap where serviceid = ?", name));
		assertEquals("BUSS:false;", query("select concat(servicetype, ':', prepared) from serviceinfo where serviceid = ?", name));
		assertEquals("out1;", query("select location from deployments where name = ?", name));
		assertEquals("OUT;", query("select adaptertype from dataadapter where dataadapterid = ?", name));

		services.put("inaddressid", "in2");
		buss.put("methodname", "call2");
		session = DAOFactory.getInstance().getSqlSession();
		try {
			assertTrue(dao.update("updateDeployment", session, sm.toDeploymentMap()));
			assertTrue(dao.update("updateServices", session, services));
			assertTrue(dao.update("updateBussservices", session, buss));
			// No service has this name, so the update changes no row.
			services.put("name", name + "x");
			assertFalse("an update that changes no row is false", dao.update("updateServices", session, services));
			session.commit();
		} finally {
			session.close();
		}
		assertEquals("in2;", query("select inaddressid from services where name = ?", name));
		// isarg given as Boolean.TRUE is stored as 1.
		assertEquals("call2:1;", query("select concat(methodname, ':', isarg) from bussservices where serviceid = ?", name));
		assertEquals("out1;", query("select cast(filecontent as char) from deployments where name = ?", name));
		// Rows are removed by the run's unique name from every table written above.
		for (String delete : new String[] { "delete from bindmap where serviceid = ?", "delete from serviceinfo where serviceid = ?",
				"delete from deployments where name = ?", "delete from dataadapter where dataadapterid = ?",
				"delete from services where name = ?", "delete from bussservices where serviceid = ?" })
			ConsoleTomcatTest.db(delete, name);
	}
}
