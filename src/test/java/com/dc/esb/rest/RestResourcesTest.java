package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.dao.ConnectionConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The console's REST servlet as web.xml registers it (Jersey 2's ServletContainer over the package
 * com.dc.esb.rest, with multipart) beside its ConfigServlet (the install root), in an embedded Tomcat on a free 127.0.0.1 port; the resources
 * answer from the console database (MySQL on MariaDB, set up by .ci/run).
 */
public class RestResourcesTest {

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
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
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
		Properties props = ConnectionConfig.getConfig().getProperties();
		String dimension = "dim" + System.nanoTime();
		Connection db = DriverManager.getConnection(props.getProperty("db.jdbc.url"), props.getProperty("db.jdbc.user"),
				props.getProperty("db.jdbc.password"));
		try {
			PreparedStatement ps = db.prepareStatement(
					"insert into esb2_flow_ctrl_dimension (dimensionid, dimension, priority, type, used) values (?, ?, '1', '0', '1')");
			ps.setString(1, dimension);
			ps.setString(2, dimension);
			ps.executeUpdate();
			ps = db.prepareStatement("insert into esb2_flow_ctrl (dimension, keyword, tokentotalquantity, controlid) values (?, 'k1', '50', ?)");
			ps.setString(1, dimension);
			ps.setString(2, dimension);
			ps.executeUpdate();
		} finally {
			db.close();
		}

		System.setProperty("com.dc.esb.deploy_path", "deploy");
		System.setProperty("com.dc.install_path", "deploy/configs/console");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/rest-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/esbconsole", new File(".").getAbsolutePath());
		Wrapper config = Tomcat.addServlet(ctx, "ConfigServlet", "com.renribex.impls.esb.ConfigServlet");
		config.addInitParameter("ConfigRoot", new File("deploy/configs/console").getAbsolutePath());
		config.setLoadOnStartup(0);
		Wrapper jersey = Tomcat.addServlet(ctx, "Jersey", "org.glassfish.jersey.servlet.ServletContainer");
		jersey.addInitParameter("jersey.config.server.provider.packages", "com.dc.esb.rest");
		jersey.addInitParameter("jersey.config.server.provider.classnames",
				"org.glassfish.jersey.media.multipart.MultiPartFeature");
		jersey.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/rest/*", "Jersey");
		tomcat.start();
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/esbconsole/rest/";
			String body = get(base + "flowcontrolDim/getList?dimension=" + dimension);
			System.out.println(body);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"dimension\": \"" + dimension + "\""));
			body = get(base + "tokenAssign/getList?dimension=" + dimension);
			System.out.println(body);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"keyword\": \"k1\""));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
