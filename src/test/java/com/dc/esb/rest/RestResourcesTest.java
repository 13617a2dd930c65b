package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.dao.ConnectionConfig;
import com.dc.esb.monitor.dao.services.CommonDao;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.configMng.nodeMng.DefaultNodeConfig;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's REST servlet as web.xml registers it (Jersey 2's ServletContainer over the packages
 * com.dc.esb.rest, the transaction monitor's and flow control's, with multipart) beside its
 * ConfigServlet (the install root), in an embedded Tomcat on a free 127.0.0.1 port, with the
 * console's templates loaded as StartJSFServer loads them (DBConnection.init()); the resources answer
 * from the console database (MySQL on MariaDB, set up by .ci/run).
 */
public class RestResourcesTest {

	private static Tomcat tomcat;

	static String base;

	/** The prefix of this run's in (1), out (2) and kernel (4) nodes. */
	private static final String nodes = "L" + System.nanoTime();

	@BeforeClass
	public static void console() throws Exception {
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		System.setProperty("com.dc.install_path", "deploy/configs/console");
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
		// What StartJSFServer does past its licence check: the current locations from the nodes
		// (on a queue of their own, linked to the kernel).
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename) values (?, 'com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory', 'q')", nodes + "Q");
		for (String type : new String[] { "1", "2", "4" })
			for (String param : new String[] { "node.type', '" + type, "inner.node.in', '" + nodes + "Q", "inner.node.out', '" + nodes + "Q", "inner.sessioncount', '1" })
				ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype)"
						+ " values (?, '" + param + "', 'false')", nodes + type);
		assertTrue(DefaultNodeConfig.getInstance().init());
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/rest-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/esbconsole", new File(".").getAbsolutePath());
		Wrapper config = Tomcat.addServlet(ctx, "ConfigServlet", "com.renribex.impls.esb.ConfigServlet");
		config.addInitParameter("ConfigRoot", new File("deploy/configs/console").getAbsolutePath());
		config.setLoadOnStartup(0);
		Wrapper jersey = Tomcat.addServlet(ctx, "Jersey", "org.glassfish.jersey.servlet.ServletContainer");
		jersey.addInitParameter("jersey.config.server.provider.packages",
				"com.dc.esb.rest,com.dc.esb.monitor.view.monitor.trans.rest,com.dc.esb.flowcontrol.rest");
		jersey.addInitParameter("jersey.config.server.provider.classnames",
				"org.glassfish.jersey.media.multipart.MultiPartFeature");
		jersey.addInitParameter("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", "true");
		jersey.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/rest/*", "Jersey");
		// web.xml's login servlet and request listener: a REST call made in a logged-in session has its user
		Tomcat.addServlet(ctx, "LoginServlet", "com.dc.esb.monitor.view.LoginServlet");
		ctx.addServletMappingDecoded("/login", "LoginServlet");
		// and its IDE import (ChannelAddTest)
		Tomcat.addServlet(ctx, "ImportIDEConfig", "com.dc.esb.monitor.importIDE.servlet.ImportIDEConfig");
		ctx.addServletMappingDecoded("/importIDEConfig", "ImportIDEConfig");
		ctx.addApplicationListener("com.dc.esb.monitor.view.util.FacesUtils");
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/esbconsole/rest/";
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String table : new String[] { "configurations where location", "paddressext where location", "services where location", "mailbox where routername", "paddress where addressid" })
			ConsoleTomcatTest.db("delete from " + table + " like concat(?, '_')", nodes);
		tomcat.stop();
		tomcat.destroy();
	}

	static String get(String path, int status) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		assertEquals(path, status, conn.getResponseCode());
		if (status == 204)
			return "";
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void flowControlDimensionsAndTokensComeFromTheDatabase() throws Exception {
		String dimension = "dim" + System.nanoTime();
		ConsoleTomcatTest.db("insert into esb2_flow_ctrl_dimension (dimensionid, dimension, priority, type, used)"
				+ " values ('" + dimension + "', ?, '1', '0', '1')", dimension);
		ConsoleTomcatTest.db("insert into esb2_flow_ctrl (dimension, keyword, tokentotalquantity, controlid)"
				+ " values ('" + dimension + "', 'k1', '50', ?)", dimension);
		try {
			String body = get("flowcontrolDim/getList?dimension=" + dimension, 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"dimension\": \"" + dimension + "\""));
			body = get("tokenAssign/getList?dimension=" + dimension, 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"keyword\": \"k1\""));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl where controlid = ?", dimension);
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl_dimension where dimensionid = ?", dimension);
		}
	}

	static String post(String path, String data) throws Exception {
		return send("POST", path, "data=" + URLEncoder.encode(data, "UTF-8"));
	}

	static String send(String method, String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		assertEquals(path, 200, conn.getResponseCode());
		return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** The first column of the first row that the query with one value gives, or null. */
	public static String first(String sql, String value) throws Exception {
		Properties p = ConnectionConfig.getConfig().getProperties();
		Connection conn = DriverManager.getConnection(p.getProperty("db.jdbc.url"), p.getProperty("db.jdbc.user"),
				p.getProperty("db.jdbc.password"));
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	@Test
	public void aProjectIsAddedListedAndUpdated() throws Exception {
		String name = "p" + System.nanoTime();
		try {
			String body = post("project/addorupdate", "{\"name\":\"" + name + "\",\"nodeid\":\"n1\",\"state\":\"0\"}");
			assertTrue(body, body.contains("新增工程成功" + name));
			body = get("project/getAllProject", 200);
			assertTrue(body, body.contains("\"name\": \"" + name + "\""));
			assertEquals("0", first("select state from ESB_PROJECTS where name = ?", name));
			post("project/updateProject", "{\"name\":\"" + name + "\",\"nodeid\":\"n1\",\"state\":\"1\"}");
			assertEquals("1", first("select state from ESB_PROJECTS where name = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where name = ?", name);
		}
	}

	/**
	 * StartJSFServer sets the current in, out and kernel locations from the nodes of the database
	 * (DefaultNodeConfig) past its licence check; the route-in resource then lists the kernel's
	 * mailboxes.
	 */
	@Test
	public void theCurrentLocationsComeFromTheNodesAndRouteInListsTheKernelsMailboxes() throws Exception {
		String id = nodes;
		try {
			String kernel = GlobalParam.getInstance().getCurKernelLoc();
			assertTrue(kernel, GlobalParam.getInstance().getCurInLoc() != null && GlobalParam.getInstance().getCurOutLoc() != null);
			ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename) values (?, "
					+ "'com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory', '" + id + "')", id);
			ConsoleTomcatTest.db("insert into mailbox (mailboxid, routername, addressid) values (?, '" + kernel + "', '" + id + "')", id);
			String body = get("routein/getAllRoutein", 200);
			assertTrue(body, body.contains("\"queueName\": \"" + id + "\"") && body.contains("tcp://127.0.0.1:4141"));
		} finally {
			ConsoleTomcatTest.db("delete from mailbox where mailboxid = ?", id);
			ConsoleTomcatTest.db("delete from paddress where addressid = ?", id);
		}
	}

	@Test
	public void anAdapterTypeIsAddedReadModifiedAndDeleted() throws Exception {
		String name = "t" + (System.nanoTime() % 100000000);
		try {
			String body = send("POST", "adapterType/addAdapterType", "typeName=" + name + "&typeDesc=first&sequeue=5");
			assertTrue(body, body.contains("新增适配类型[" + name + "]成功"));
			// The resource lists the row (its fields carry no @Expose, so Message shows none of them).
			assertTrue(get("adapterType/getadapterType?typeName=" + name, 200).contains("\"total\": 1"));
			String desc = "select typedesc from adaptertype where typename = ?";
			assertEquals("first", first(desc, name));
			send("POST", "adapterType/updateAdapterType", "typeName=" + name + "&typeDesc=second&sequeue=5");
			assertEquals("second", first(desc, name));
			body = send("DELETE", "adapterType/deleteAdapterType?typeName=" + name, null);
			assertTrue(body, body.contains("删除适配类型[" + name + "]成功"));
			assertEquals(null, first(desc, name));
		} finally {
			ConsoleTomcatTest.db("delete from adaptertype where typename = ?", name);
		}
	}

	/**
	 * A flow control node (type 8, no router) is stored with its parameters and listed; telling the
	 * kernel, which no test runs, is reported after the commit.
	 */
	@Test
	public void aNodeIsAddedAndListed() throws Exception {
		String name = "n" + (System.nanoTime() % 100000000);
		try {
			post("node/addNode", "{\"type\":\"8\",\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"port\":\"17901\",\"params\":[]}");
			assertEquals("8", first("select paramvalue from configurations where location = ? and paramname = 'node.type'", name));
			String body = get("node/getAllNode", 200);
			assertTrue(body, body.contains("\"name\": \"" + name + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from configurations where location = ?", name);
			ConsoleTomcatTest.db("delete from configurations_node where location = ?", name);
		}
	}

	/** A node whose parameter value mixes letters with an equals sign is refused, and nothing of it is stored. */
	@Test
	public void aNodeParameterWithASpecialCharacterIsRefused() throws Exception {
		String name = "n" + (System.nanoTime() % 100000000);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "node/addNode").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.getOutputStream().write(("data=" + URLEncoder.encode("{\"type\":\"8\",\"name\":\"" + name
					+ "\",\"ip\":\"127.0.0.1\",\"port\":\"17901\",\"params\":[{\"name\":\"p1\",\"value\":\"a=b\"}]}", "UTF-8")).getBytes("UTF-8"));
			conn.getResponseCode();
			assertEquals(null, first("select paramvalue from configurations where location = ? and paramname = 'p1'", name));
		} finally {
			ConsoleTomcatTest.db("delete from configurations where location = ?", name);
			ConsoleTomcatTest.db("delete from configurations_node where location = ?", name);
		}
	}

	@Test
	public void aTopicIsAddedReadModifiedAndDeleted() throws Exception {
		String name = "t" + (System.nanoTime() % 100000000);
		String form = "name=" + name + "&callback=cb&publisher=pub&subscriber=sub&redelivery=0&dynamic=1&service=";
		try {
			String body = send("POST", "topicManage/addTopic", form + name + "s1");
			assertTrue(body, body.contains("新增成功"));
			body = get("topicManage/getAllTopic", 200);
			assertTrue(body, body.contains("\"name\": \"" + name + "\""));
			String id = first("select topic_id from topic where name = ?", name);
			assertEquals(name + "s1", first("select service from topic where topic_id = ?", id));
			body = send("POST", "topicManage/updateTopic", form + name + "s2");
			assertTrue(body, body.contains("更新成功"));
			assertEquals(name + "s2", first("select service from topic where topic_id = ?", id));
			body = send("DELETE", "topicManage/deleteTopic?topicId=" + id, null);
			assertTrue(body, body.contains("删除成功"));
			assertEquals(null, first("select topic_id from topic where name = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from topic where name = ?", name);
		}
	}

	@Test
	public void errorCodesAndThreadPoolsComeFromTheDatabaseAndTheMonitorsResourcesAnswer() throws Exception {
		String code = "E" + System.nanoTime();
		ConsoleTomcatTest.db("insert into esb_errorcode (errorcode, description) values (?, 'an error')", code);
		ConsoleTomcatTest.db("insert into threadpool (name, maxnum, cornum, taskquenum, maxidletime, timeunit)"
				+ " values (?, '20', '5', '100', '60', 'SECONDS')", code);
		try {
			String body = get("exceptioncode/getAll", 200);
			assertTrue(body, body.contains("\"ec\": \"" + code + "\""));
			body = get("threadPool/getAllThreadPool", 200);
			assertTrue(body, body.contains(code));
		} finally {
			ConsoleTomcatTest.db("delete from esb_errorcode where errorcode = ?", code);
			ConsoleTomcatTest.db("delete from threadpool where name = ?", code);
		}
		// The transaction monitor's and flow control's resources are served (not 404).
		get("transClassify/getList", 200);
		get("flowdim/getDim", 200);
	}

	/** A monitor node (type 5, the node row alone) is added, found, renamed and removed. */
	@Test
	public void aGlobalNodeIsAddedReadModifiedAndRemoved() throws Exception {
		String id = "g" + (System.nanoTime() % 100000000);
		try {
			String body = send("POST", "globalService/addGlobalNode", "nodeid=" + id + "&nodename=first&type=5");
			assertTrue(body, body.contains("\"message\": \"true\""));
			assertTrue(get("globalService/getNodeByNodeId?nodeid=" + id, 200).contains("\"message\": \"true\""));
			body = get("globalService/getAllNodeInfo?nodeid=" + id, 200);
			assertTrue(body, body.contains("\"nodeName\": \"first\""));
			send("POST", "globalService/updateCenterNode", "nodeid=" + id + "&nodename=second&type=5");
			assertEquals("second", first("select nodename from globalnode where nodeid = ?", id));
			get("globalService/removeNode?nodeid=" + id, 200);
			assertEquals(null, first("select nodename from globalnode where nodeid = ?", id));
		} finally {
			ConsoleTomcatTest.db("delete from globalnode where nodeid = ?", id);
		}
	}

	/** Address mappings, identify rules and topic messages come from their tables. */
	@Test
	public void addressMappingsIdentifyRulesAndTopicMessagesComeFromTheDatabase() throws Exception {
		String id = "m" + System.nanoTime();
		ConsoleTomcatTest.db("insert into esb_logic_address_mapping (mappingid, clusteridentify, phsicurl, logicurl) values (?, 'c1', 'p1', 'l1')", id);
		ConsoleTomcatTest.db("insert into identifyrule (name, type, rulename, ruletype, messagetype, impclass, mergerule) values (?, 'in', 'r1', 'static', 'xml', '', '')", id);
		ConsoleTomcatTest.db("insert into topicmessage (original_message_id, publish_journal_no, publisher, service_id, save_time) select v, v, 'pub', 's1', '0' from (select ? v) t", id);
		try {
			String body = get("addressMapping/getConfig?logicUrl=l1&clusterIdentify=c1", 200);
			assertTrue(body, body.contains("\"mappingId\": \"" + id + "\""));
			body = get("identifyRule/getAll", 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("messageQuery/getAllMessage", 200);
			assertTrue(body, body.contains("\"pubjourid\": \"" + id + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from esb_logic_address_mapping where mappingid = ?", id);
			ConsoleTomcatTest.db("delete from identifyrule where name = ?", id);
			ConsoleTomcatTest.db("delete from topicmessage where original_message_id = ?", id);
		}
	}

	/** A dynamic identify rule's mapping table gives back a value holding "=" and a value left empty. */
	@Test
	public void anIdentifyRulesMappingTableKeepsItsValues() throws Exception {
		String id = "d" + System.nanoTime();
		ConsoleTomcatTest.db("insert into identifyrule (name, type, rulename, ruletype, messagetype, impclass, mergerule, mappingtable)"
				+ " values (?, 'in', 'r1', 'dynamic', 'xml', '', '', 'k1=a=b&;&k2=')", id);
		try {
			String body = get("identifyRule/getRules?name=" + id + "&location=in", 200);
			assertTrue(body, body.contains("\"value\": \"a=b\"") && body.contains("\"name\": \"k2\""));
		} finally {
			ConsoleTomcatTest.db("delete from identifyrule where name = ?", id);
		}
	}

	/** A base service of the current in location is found by its contribution. */
	@Test
	public void aBaseServiceIsFoundInTheDatabase() throws Exception {
		String id = "b" + System.nanoTime();
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, contribution, location, description) values (?, 'BASE', '"
				+ id + "', '" + GlobalParam.getInstance().getCurInLoc() + "', 'a base service')", id);
		try {
			String body = get("baseService/getServiceByName?name=" + id + "&location=in", 200);
			assertTrue(body, body.contains(id + " 存在此基础服务"));
		} finally {
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
		}
	}

	/** A channel of the current in location (a services row of type CHANNEL) is listed, found by name and counted. */
	@Test
	public void aChannelIsListedFromTheDatabase() throws Exception {
		String id = "c" + System.nanoTime();
		ConsoleTomcatTest.db("insert into services (name, location, sessioncount, deliverymode, type) values (?, '"
				+ GlobalParam.getInstance().getCurInLoc() + "', '1', 'sync', 'CHANNEL')", id);
		try {
			String body = get("channel/getAllChannel", 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("channel/getChannelByName?name=" + id, 200);
			assertTrue(body, body.contains(id + " 存在此渠道"));
			// The channel screen's paged list counts it (the statement's count marker).
			assertEquals(1, new CommonDao().getChannelList(GlobalParam.getInstance().getCurInLoc(), id).getResultSize());
		} finally {
			ConsoleTomcatTest.db("delete from services where name = ?", id);
		}
	}

	/** The service of an element of a type with no parser of its own (here a fixed-format one) is listed. */
	@Test
	public void aMetadataElementOfAnotherTypeIsListed() throws Exception {
		String id = "e" + System.nanoTime();
		ConsoleTomcatTest.db("insert into metadata_type (service_id, metadata_name, type, filetype, isorder) values (?, 'm1', 'req', 'fix', '0')", id);
		ConsoleTomcatTest.db("insert into metadata_node (service_id, metadata_name, node_path, node_lable) values (?, 'm1', '/', 'root')", id);
		try {
			String body = get("metadata/getMetadata?serviceID=" + id, 200);
			assertTrue(body, body.contains("\"serviceID\": \"" + id + "\"") && body.contains("\"subService\""));
		} finally {
			ConsoleTomcatTest.db("delete from metadata_type where service_id = ?", id);
			ConsoleTomcatTest.db("delete from metadata_node where service_id = ?", id);
		}
	}

	/** The undeploy of a business service whose unit is in use is refused, and its runtime file stays. */
	@Test
	public void anUndeployRefusedForAUnitInUseKeepsItsRuntimeFile() throws Exception {
		String id = "u" + System.nanoTime();
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, contribution, location) values (?, 'BUSS', 'c" + id + "', '"
				+ GlobalParam.getInstance().getCurOutLoc() + "')", id);
		ConsoleTomcatTest.db("insert into deployments (name, location, version) values (concat('c', ?), '" + GlobalParam.getInstance().getCurOutLoc() + "', '0')", id);
		ConsoleTomcatTest.db("insert into servicesystemmap (name, serviceid) values ('sys', ?)", id);
		ConsoleTomcatTest.db("insert into esb_runtime_file (serviceid, filename) values (?, 'c.jar')", id);
		try {
			String body = get("service/undepoyBusinessService?name=" + id + "&filename=c.jar", 200);
			assertTrue(body, body.contains("已经被使用"));
			assertEquals("c.jar", first("select filename from esb_runtime_file where serviceid = ?", id));
		} finally {
			for (String table : new String[] { "serviceinfo where serviceid", "deployments where name", "servicesystemmap where serviceid", "esb_runtime_file where serviceid" })
				ConsoleTomcatTest.db("delete from " + table + " in (?, 'c" + id + "')", id);
		}
	}

	/** A business service of the current out location (its serviceinfo and services rows) is listed and found by name. */
	@Test
	public void aBusinessServiceIsListedFromTheDatabase() throws Exception {
		String id = "s" + System.nanoTime();
		String out = GlobalParam.getInstance().getCurOutLoc();
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, description) values (?, 'BUSS', '" + out + "', 'a service')", id);
		ConsoleTomcatTest.db("insert into services (name, location, sessioncount, type) values (?, '" + out + "', '1', 'SERVICE')", id);
		try {
			String body = get("service/getAllBusinessService", 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("service/getBusinessService?name=" + id + "&projectid=", 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("service/getBusServiceByName?name=" + id, 200);
			assertTrue(body, body.contains(id + " 存在此业务服务"));
		} finally {
			ConsoleTomcatTest.db("delete from services where name = ?", id);
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
		}
	}
}
