package com.zalneno.dcflexwork.teststudio.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.configMng.nodeMng.DefaultNodeConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The designer's data service as the console's web.xml registers it (beside ConfigServlet, the
 * install root), in an embedded Tomcat on a free 127.0.0.1 port; the designer's supplier reads its
 * answers: the mapping service ids from the console database (none stored) and the process beans.
 */
public class DataServiceTest {

	private Tomcat tomcat;
	private String path;

	@Before
	public void start() throws Exception {
		// The servlet name and URL pattern are taken from the shipped web.xml, so the test follows
		// what is deployed.
		String webXml = new String(Files.readAllBytes(new File(
				"deploy/middleware/tomcat/webapps/esbconsole/WEB-INF/web.xml").toPath()), "UTF-8");
		// Only whitespace may come between the servlet-name and servlet-class tags.
		Matcher name = Pattern.compile("<servlet-name>(\\w+)</servlet-name>\\s*<servlet-class>"
				+ DataService.class.getName().replace(".", "\\.") + "</servlet-class>").matcher(webXml);
		assertTrue(name.find());
		// The mapping's servlet-name must be followed directly by url-pattern, with no whitespace,
		// or find() fails.
		Matcher path = Pattern.compile("<servlet-name>" + name.group(1) + "</servlet-name><url-pattern>([^<]+)</url-pattern>")
				.matcher(webXml);
		assertTrue(path.find());

		// Set before Tomcat starts, so the servlets it loads at start can see them.
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		System.setProperty("com.dc.install_path", "deploy/configs/console");
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/dataservice-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		// Port 0 takes a free port. supplier() reads the bound one back with getLocalPort.
		tomcat.setPort(0);
		// Listens on the loopback address only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/esbconsole", new File(".").getAbsolutePath());
		Wrapper config = Tomcat.addServlet(ctx, "ConfigServlet", "com.renribex.impls.esb.ConfigServlet");
		config.addInitParameter("ConfigRoot", new File("deploy/configs/console").getAbsolutePath());
		// A load-on-startup of 0 makes ConfigServlet initialise during start(), before any request
		// reaches the data service.
		config.setLoadOnStartup(0);
		Tomcat.addServlet(ctx, name.group(1), DataService.class.getName());
		ctx.addServletMappingDecoded(path.group(1), name.group(1));
		tomcat.start();
		// Called after start(), so ConfigServlet's init has already run.
		DBConnection.init(); // as the console's StartJSFServer does
		this.path = path.group(1);
	}

	@After
	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private DataSupplierImp supplier() {
		DataSupplierImp ds = new DataSupplierImp();
		ds.setServerURL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/esbconsole" + path);
		return ds;
	}

	@Test
	public void theDesignersSupplierReadsTheConsolesDataService() throws Exception {
		DataSupplierImp ds = supplier();
		assertEquals(new ArrayList<Object>(), ds.getAllMappingService());
		assertEquals(new ArrayList<Object>(), ds.getProcessBeans());
	}

	/**
	 * Past its licence check StartJSFServer sets the current out location from the database's nodes
	 * (DefaultNodeConfig); a proxy service of that location is a TO node's uri choice, and its
	 * metadata fills the mapping page.
	 */
	@Test
	public void aProxyServiceOfTheOutLocationAndItsMetadataReachTheDesigner() throws Exception {
		// The nanoTime suffix keeps this run's rows apart, and every key starts with svc so the
		// cleanup can delete them by prefix.
		String svc = "svc" + System.nanoTime();
		// An in, an out and a kernel node on a queue of their own: DefaultNodeConfig relates the
		// three current locations (links them to the kernel, paddressext).
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename) values (?, 'com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory', 'q')", svc + "Q");
		// Node "2" uses the location svc itself, nodes 1 and 4 use svc1 and svc4. All match the
		// "svc%" cleanup.
		for (String node : new String[] { "1", "2", "4" })
			for (String param : new String[] { "node.type', '" + node, "inner.node.in', '" + svc + "Q", "inner.node.out', '" + svc + "Q", "inner.sessioncount', '1" })
				ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype)"
						+ " values (?, '" + param + "', 'false')", "2".equals(node) ? svc : svc + node);
		try {
			// init must succeed before getCurOutLoc is read for the proxy's location.
			assertTrue(DefaultNodeConfig.getInstance().init());
			ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location) values (?, 'PROXY', '"
					+ GlobalParam.getInstance().getCurOutLoc() + "')", svc);
			ConsoleTomcatTest.db("insert into metadata_manager (service_id, description) values (?, '')", svc);
			ConsoleTomcatTest.db("insert into metadata_type (service_id, metadata_name, type, filetype, isorder, operation)"
					+ " values (?, 'req', 'in', 'xml', '0', '')", svc);
			// Two rows in one insert: the root "/" and its child "/name/", labelled name.
			ConsoleTomcatTest.db("insert into metadata_node (service_id, metadata_name, node_path, node_lable, metadata_value)"
					+ " values (?, 'req', '/', 'request', ''), ('" + svc + "', 'req', '/name/', 'name', 'string')", svc);
			DataSupplierImp ds = supplier();
			assertTrue(ds.getRegService().contains(svc));
			assertTrue(ds.getAllMappingService().contains(svc));
			String tree = ((MetadataContainer) ds.getMessage(svc)).toJson();
			assertTrue(tree, tree.contains("\"name\" : \"name\""));
		} finally {
			// Cleanup runs even when an assert fails; otherwise the rows stay in the console
			// database.
			for (String table : new String[] { "metadata_node", "metadata_type", "metadata_manager" })
				ConsoleTomcatTest.db("delete from " + table + " where service_id = ?", svc);
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", svc);
			// Each entry completes a statement, for example "delete from paddressext where
			// location like ?", which also clears rows DefaultNodeConfig.init may have written.
			for (String table : new String[] { "configurations where location", "paddressext where location", "services where location", "mailbox where routername", "paddress where addressid" })
				ConsoleTomcatTest.db("delete from " + table + " like ?", svc + "%");
		}
	}
}
