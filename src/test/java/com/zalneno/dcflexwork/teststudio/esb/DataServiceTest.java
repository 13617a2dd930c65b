package com.zalneno.dcflexwork.teststudio.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The designer's data service as the console's web.xml registers it (beside ConfigServlet, the
 * install root), in an embedded Tomcat on a free 127.0.0.1 port; the designer's supplier reads its
 * answers: the mapping service ids from the console database (none stored) and the process beans.
 */
public class DataServiceTest {

	@Test
	public void theDesignersSupplierReadsTheConsolesDataService() throws Exception {
		String webXml = new String(Files.readAllBytes(new File(
				"deploy/middleware/tomcat/webapps/esbconsole/WEB-INF/web.xml").toPath()), "UTF-8");
		Matcher name = Pattern.compile("<servlet-name>(\\w+)</servlet-name>\\s*<servlet-class>"
				+ DataService.class.getName().replace(".", "\\.") + "</servlet-class>").matcher(webXml);
		assertTrue(name.find());
		Matcher path = Pattern.compile("<servlet-name>" + name.group(1) + "</servlet-name><url-pattern>([^<]+)</url-pattern>")
				.matcher(webXml);
		assertTrue(path.find());

		System.setProperty("com.dc.esb.deploy_path", "deploy");
		System.setProperty("com.dc.install_path", "deploy/configs/console");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/dataservice-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/esbconsole", new File(".").getAbsolutePath());
		Wrapper config = Tomcat.addServlet(ctx, "ConfigServlet", "com.renribex.impls.esb.ConfigServlet");
		config.addInitParameter("ConfigRoot", new File("deploy/configs/console").getAbsolutePath());
		config.setLoadOnStartup(0);
		Tomcat.addServlet(ctx, name.group(1), DataService.class.getName());
		ctx.addServletMappingDecoded(path.group(1), name.group(1));
		tomcat.start();
		DBConnection.init(); // as the console's StartJSFServer does
		try {
			DataSupplierImp ds = new DataSupplierImp();
			ds.setServerURL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/esbconsole" + path.group(1));
			assertEquals(new ArrayList<Object>(), ds.getAllMappingService());
			assertEquals(new ArrayList<Object>(), ds.getProcessBeans());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
