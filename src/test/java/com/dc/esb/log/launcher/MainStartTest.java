package com.dc.esb.log.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.startup.standalone.StartMOMThread;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The log application as the README runs it (MainStart in its own JVM, from a copy of
 * configs/logapp): started through its REST service, the collection zips a log file under
 * bin/log/logs and sends it, as the client of the shipped settings, to the log console's inbox on
 * the message server of deploy/mom.
 */
public class MainStartTest {

	private Process logApp;

	@After
	public void stopLogApp() {
		if (logApp != null) {
			logApp.destroyForcibly();
		}
	}

	@Test
	public void collectedLogIsZippedAndSentToTheLogConsole() throws Exception {
		new StartMOMThread("deploy/mom", null).run();
		Receiver console = new ConnectionImpl(new URI("tcp://127.0.0.1:4141")).createSession()
				.createReceiver("logconsole.in");

		File esb = Files.createTempDirectory("esb").toFile();
		File root = new File(esb, "configs/logapp");
		FileUtils.copyDirectory(new File("deploy/configs/logapp"), root);
		int restPort = freePort();
		Properties settings = new Properties();
		File file = new File(root, "conf/mxsd_process.properties");
		FileInputStream in = new FileInputStream(file);
		settings.load(in);
		in.close();
		settings.setProperty("rest.port", String.valueOf(restPort));
		settings.setProperty("scanTime", "1");
		OutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		new File(esb, "bin/log/logs").mkdirs();
		Files.write(new File(esb, "bin/log/logs/business[1].log").toPath(),
				Arrays.asList("2012-04-23 14:07:53,120 INFO [flow-1] request"));

		logApp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcommand.port=" + freePort(), "-cp", System.getProperty("java.class.path"),
				MainStart.class.getName()).directory(root).redirectErrorStream(true)
				.redirectOutput(new File(esb, "logapp.txt")).start();
		String answer = post(restPort, "/Logapp/StartOrStopLogCollector",
				"{\"header\":{\"invokeFrom\":\"Console\"},\"body\":{\"startflag\":\"true\"}}");
		assertTrue(answer, answer.contains("\"status\":\"0\""));

		MessageServerBytesMessage sent = console.receive(30000);
		assertNotNull("no log back message", sent);
		assertEquals("LOG_BACK", sent.getStringProperty("MXSD_ADMIN_SUB_TYPE"));
		assertEquals("adminSrv", sent.getStringProperty("MXSD_DISTINCT_TO"));
		assertEquals("logapp", sent.getStringProperty("MXSD_CLIENT_LOCATION"));
		assertEquals("deploy/logconsole/backLibrary", sent.getStringProperty("MXSD_BACK_LIBRARY_ADDRESS"));
		String name = sent.getStringProperty("MXSD_FILENAME");
		assertTrue(name, name.startsWith("logapp_") && name.endsWith("_business.zip"));
		byte[] zip = new byte[(int) sent.getBodyLength()];
		sent.readBytes(zip);
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
		boolean found = false;
		for (ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry()) {
			found |= e.getName().endsWith("business[1].log");
		}
		assertTrue("the log file is in the zip", found);
	}

	private static String post(int port, String path, String json) throws Exception {
		for (int i = 0;; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				c.setDoOutput(true);
				PrintWriter w = new PrintWriter(c.getOutputStream());
				w.print("requestJson=" + URLEncoder.encode(json, "UTF-8"));
				w.close();
				return new String(org.apache.commons.io.IOUtils.toByteArray(c.getInputStream()), "UTF-8");
			} catch (java.net.ConnectException e) {
				if (i > 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
