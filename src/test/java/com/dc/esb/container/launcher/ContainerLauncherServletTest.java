package com.dc.esb.container.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The container as a web application: Tomcat (catalina.base deploy/middleware/container) in a
 * forked JVM loads webapps/esb, whose ConfigServlet sets the install root configs/in and whose
 * ContainerLauncherServlet starts IN (node.type 1). The demo request stops at the licence's flux
 * limit as under ESBStartup, and the node's servlets answer on 127.0.0.1:8091/esb.
 */
public class ContainerLauncherServletTest {

	private static final String BASE = "http://127.0.0.1:8091/esb/";
	private static final File LOG = new File("target/container-tomcat.log");
	private static Process tomcat;

	@BeforeClass
	public static void startTomcat() throws Exception {
		// Tomcat runs in its own JVM from target/classes and target/lib, so IN's static state
		// stays apart from this one's. Output and errors both go to LOG.
		tomcat = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=deploy",
				"-Dcatalina.home=deploy/middleware/tomcat", "-Dcatalina.base=deploy/middleware/container", "-cp",
				"target/classes" + File.pathSeparator + "target/lib/*", "org.apache.catalina.startup.Bootstrap")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		// Polls /version up to 600 times at 100 ms, about 60 seconds.
		for (int i = 0; i < 600; i++) {
			try {
				new URL(BASE + "version").openStream().close();
				return;
			} catch (Exception e) {
				// A Tomcat process that has died fails at once instead of waiting out the minute.
				assertTrue("Tomcat ended, see " + LOG, tomcat.isAlive());
				Thread.sleep(100);
			}
		}
		fail("no answer on 127.0.0.1:8091, see " + LOG);
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		tomcat.destroy();
		// waitFor frees port 8091 before another test class starts Tomcat again.
		tomcat.waitFor();
	}

	@Test
	public void containerAnswersTheDemoRequestAtTheLicenceLimit() throws Exception {
		assertTrue(read(LOG), read(LOG).contains("ESB Container is started sucessfully!"));
		try (Socket tcp = new Socket("127.0.0.1", 9101)) {
			// The 8-digit prefix is the body length: "<req>hello</req>" is 5 + 5 + 6 = 16 bytes,
			// so it is 00000016.
			tcp.getOutputStream().write("00000016<req>hello</req>".getBytes("UTF-8"));
			String answer = new String(readAll(tcp.getInputStream()), "UTF-8");
			// The answer carries an 8-digit prefix too; (?s) lets .* span line breaks.
			assertTrue(answer, answer.matches("(?s)\\d{8}.*ErrorCode=ESB-E-000055.*"));
		}
	}

	@Test
	public void versionServerAnswersTheVersion() throws Exception {
		String page = new String(readAll(new URL(BASE + "version").openStream()), "UTF-8");
		assertTrue(page, page.contains("version is: 0x1007c") && page.contains("buildNumber is: 625"));
	}

	@Test
	public void healthDetectAnswersTheDetectedService() throws Exception {
		String status = new String(readAll(new URL(BASE + "health").openStream()), "UTF-8");
		// Either detection result passes; only the line's shape is checked.
		assertTrue(status, status.matches("demo_tcp demo_service (true|false)\\s*"));
	}

	/** ESBcommand (ServerDBProInvoker) with two rows in the body is refused before any database. */
	@Test
	public void adminServerAnswersAnAdminMessage() throws Exception {
		String rows = "<CompositeData name=\"ROOT\"><Array name=\"commandData\"><CompositeData name=\"0\">"
				+ "<Field name=\"esblocation\" value=\"local_in\"/></CompositeData><CompositeData name=\"1\">"
				+ "<Field name=\"esblocation\" value=\"local_out\"/></CompositeData></Array></CompositeData>";
		String answer = admin("ESBcommand", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA["
				+ rows + "]]></data></piece></page></dcfs>");
		assertTrue(answer, answer.contains("<Field name=\"ret\" value=\"请求数据为多条记录\""));
	}

	/** Logging is unconfigured until the reset loads configs/in/log4j.properties. */
	@Test
	public void logResetLoadsTheInstallRootsLogConfiguration() throws Exception {
		String warning = "WARN  [in] ManageComponent - 没有命令处理器:[000]";
		// Sub type 000 has no handler, so the answer is "failed" before and after the reset; only
		// the log differs.
		assertEquals("failed", admin("000", ""));
		assertFalse(read(LOG).contains(warning));
		HttpURLConnection reset = (HttpURLConnection) new URL(BASE + "log4j").openConnection();
		// getResponseCode sends the request; 200 means the reset ran.
		assertEquals(200, reset.getResponseCode());
		assertEquals("failed", admin("000", ""));
		assertTrue(read(LOG), read(LOG).contains(warning));
	}

	private static String admin(String code, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "admin").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("MXSD_ADMIN_SUB_TYPE", code);
		// The table and process are fixed, so only the sub type and body vary between calls.
		c.setRequestProperty("MXSD_TABLE", "esb_mailbox");
		c.setRequestProperty("MXSD_PROCESSNAME", "query");
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return new String(readAll(c.getInputStream()), "UTF-8");
	}

	private static String read(File file) throws Exception {
		return new String(readAll(new FileInputStream(file)), "UTF-8");
	}

	/**
	 * Reads to end of stream and closes the stream, so each stream can be read once.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
