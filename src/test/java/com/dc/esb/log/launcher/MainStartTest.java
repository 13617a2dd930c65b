package com.dc.esb.log.launcher;

import static org.junit.Assert.assertTrue;

import com.dc.esb.startup.standalone.StartMOMThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The log application and the log console as the README runs them, each in its own JVM on a copy
 * of deploy/ (ports of their own), with the message server of deploy/mom: started through its
 * REST service, the log application zips a log file under bin/log/logs and sends it; the log
 * console (LogConsoleStartup LOGANALYSIS, its database made by ij) takes it in through
 * LogBackInvoker, which stores it under the back library address.
 */
public class MainStartTest {

	/**
	 * Every child JVM the test starts, so each one is killed after the test whether it passed or
	 * not.
	 */
	private final List<Process> processes = new ArrayList<Process>();

	@After
	public void stopProcesses() {
		for (Process p : processes) {
			p.destroyForcibly();
		}
	}

	@Test
	public void collectedLogIsSentToTheLogConsoleAndStored() throws Exception {
		// run() rather than start(): the message server's start runs on this thread, and the test
		// goes on only once it returns.
		new StartMOMThread("deploy/mom", null).run();
		// The copies below live under a new temporary root, so the property edits, logs and
		// database never touch deploy/ itself.
		File root = Files.createTempDirectory("esb").toFile();
		File deploy = new File(root, "deploy");
		FileUtils.copyDirectory(new File("deploy/logconsole"), new File(deploy, "logconsole"));
		FileUtils.copyDirectory(new File("deploy/configs/logapp"), new File(deploy, "configs/logapp"));
		int httpPort = freePort();
		setProperties(new File(deploy, "logconsole/middleware/tomcat/conf/catalina.properties"),
				"com.dc.esb.logconsole_port", String.valueOf(httpPort));
		int restPort = freePort();
		File settings = new File(deploy, "configs/logapp/conf/mxsd_process.properties");
		setProperties(settings, "rest.port", String.valueOf(restPort));
		// scanTime is lowered to 1 so that a scan can come round inside the one-minute wait below.
		setProperties(settings, "scanTime", "1");

		// ij runs from root, so the relative database URL and script resolve inside the copy.
		// waitFor returns false, failing the assertion, if ij still runs after 60 seconds.
		assertTrue(start(root, "db", "-Dij.database=jdbc:derby:deploy/logconsole/db;create=true",
				"org.apache.derby.tools.ij", "deploy/logconsole/sql/derby/logconsole.sql").waitFor(60, TimeUnit.SECONDS));
		start(root, "logconsole", "-Dcom.dc.esb.deploy_path=deploy/logconsole", "-Desb.command.port=" + freePort(),
				"-Dcom.dc.esb.derby.port=" + freePort(), "com.dc.esb.logconsole.startup.LogConsoleStartup", "LOGANALYSIS");
		// The answer is discarded. request retries until a connection succeeds, so this call is
		// the wait for the console's Tomcat to listen.
		request(httpPort, "/logconsole/esbtest/provider.jsp", null);
		// its web application: the demo provider's answer set through RespServlet, the log beans' views
		HttpURLConnection resp = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/logconsole/RespServlet").openConnection();
		resp.setDoOutput(true);
		// The redirect is not followed, so its Location header can be checked.
		resp.setInstanceFollowRedirects(false);
		resp.getOutputStream().write("selOutPro=TCP&params=hello".getBytes("UTF-8"));
		assertTrue(resp.getResponseCode() + " " + resp.getHeaderField("Location"), "esbtest/provider.jsp".equals(resp.getHeaderField("Location")));
		assertTrue(request(httpPort, "/logconsole/esbtest/provider.jsp", null).contains("<td>TCP</td><td>hello</td>"));
		assertTrue(request(httpPort, "/logconsole/log/businessLog.iface", null).contains("business:serialNo"));

		// bin/log/logs is not among the copied folders, so it is made here.
		new File(deploy, "bin/log/logs").mkdirs();
		Files.write(new File(deploy, "bin/log/logs/business[1].log").toPath(),
				Arrays.asList("2012-04-23 14:07:53,120 INFO [flow-1] request"));
		// The log application runs from configs/logapp, where conf/mxsd_process.properties holds
		// the REST port set above.
		start(new File(deploy, "configs/logapp"), "logapp", "-Dcommand.port=" + freePort(), MainStart.class.getName());
		String answer = request(restPort, "/Logapp/StartOrStopLogCollector",
				"{\"header\":{\"invokeFrom\":\"Console\"},\"body\":{\"startflag\":\"true\"}}");
		// When the status is not "0", the whole answer becomes the failure message.
		assertTrue(answer, answer.contains("\"status\":\"0\""));

		File stored = new File(deploy, "logconsole/backLibrary/temp/temp");
		// Up to 120 polls 500 ms apart, about a minute, for the scan, zip, send and store.
		for (int i = 0; i < 120 && stored(stored) == null; i++) {
			Thread.sleep(500);
		}
		File log = stored(stored);
		assertTrue("no log stored under " + stored, log != null);
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("[flow-1] request"));
	}

	/**
	 * Returns the first logapp_..._business.log file in dir. Returns null when dir does not exist
	 * yet or holds no such file.
	 */
	private static File stored(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith("logapp_") && f.getName().endsWith("_business.log")) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Starts a child JVM on this JVM's java and class path, working in dir. Its merged output goes
	 * to dir/name.txt, and it is registered for the kill after the test.
	 */
	private Process start(File dir, String name, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, name + ".txt")).start();
		processes.add(p);
		return p;
	}

	/**
	 * Properties.store rewrites the whole file, so the original comments and key order are lost;
	 * the other keys keep their values.
	 */
	private static void setProperties(File file, String name, String value) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		p.setProperty(name, value);
		OutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
	}

	/** A GET, or a POST of the form field requestJson; retried while nothing listens yet. */
	private static String request(int port, String path, String json) throws Exception {
		// A ConnectException means nothing listens yet. The call makes up to 122 tries 500 ms
		// apart, about a minute, before rethrowing. Any other failure, such as an error status,
		// ends the call at once.
		for (int i = 0;; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				if (json != null) {
					c.setDoOutput(true);
					PrintWriter w = new PrintWriter(c.getOutputStream());
					w.print("requestJson=" + URLEncoder.encode(json, "UTF-8"));
					w.close();
				}
				return new String(IOUtils.toByteArray(c.getInputStream()), "UTF-8");
			} catch (java.net.ConnectException e) {
				if (i > 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Returns a port that was free when asked. The socket is closed so that a child JVM can bind
	 * the port.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
