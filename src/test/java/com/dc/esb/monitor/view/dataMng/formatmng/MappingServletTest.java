package com.dc.esb.monitor.view.dataMng.formatmng;

import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The console's mapping servlet (/mappingServlet, as web.xml maps it) in an embedded Tomcat on a free
 * 127.0.0.1 port, with the console's templates loaded as StartJSFServer loads them
 * (DBConnection.init()): it lists the services of the console database's metadata and a service's
 * metadata tree.
 */
public class MappingServletTest {

	/**
	 * The "\A" delimiter makes the Scanner return the whole body as one token; an empty body
	 * throws NoSuchElementException.
	 */
	private static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return body;
	}

	@Test
	public void listsTheServicesAndAServicesMetadata() throws Exception {
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
		// A fresh service id per run keeps rows of other runs out of the listing and lets the
		// cleanup delete only these.
		String svc = "svc" + System.nanoTime();
		ConsoleTomcatTest.db("insert into metadata_manager (service_id, description) values (?, '')", svc);
		ConsoleTomcatTest.db("insert into metadata_type (service_id, metadata_name, type, filetype, isorder, operation)"
				+ " values (?, 'req', 'in', 'xml', '0', '')", svc);
		// Only the first row takes the bound parameter; the other two carry the service id inline.
		ConsoleTomcatTest.db("insert into metadata_node (service_id, metadata_name, node_path, node_lable, metadata_value) values"
				+ " (?, 'req', '/', 'request', ''), ('" + svc + "', 'req', '/name/', 'name', 'string'),"
				+ " ('" + svc + "', 'req', '/age/', 'age', 'int')", svc);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/mapping-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the connector take a free port, read back with getLocalPort once started.
		tomcat.setPort(0);
		// The connector listens on the loopback address only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/esbconsole", new File(".").getAbsolutePath());
		Tomcat.addServlet(ctx, "MappingServlet", new MappingServlet());
		ctx.addServletMappingDecoded("/mappingServlet", "MappingServlet");
		tomcat.start();
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/esbconsole/mappingServlet?";
			String body = get(base + "actionType=getAll&from=src");
			assertTrue(body, body.startsWith("<services type=\"src\">") && body.contains("<service id=\"" + svc + "\"/>"));
			body = get(base + "actionType=getServiceMetadatas&from=src&servivceIds=" + svc);
			assertTrue(body, body.contains("\"name\" : \"" + svc + "\"") && body.contains("\"name\" : \"name\"")
					&& body.contains("\"name\" : \"age\""));
		} finally {
			tomcat.stop();
			tomcat.destroy();
			// Runs in finally, so the rows go even when an assertion fails or Tomcat does not
			// start.
			for (String table : new String[] { "metadata_node", "metadata_type", "metadata_manager" })
				ConsoleTomcatTest.db("delete from " + table + " where service_id = ?", svc);
		}
	}
}
