package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The IN container from its launcher, in a forked JVM on deploy/configs/in as ESBStartup hands it
 * the install root and the deploy path: its preloaders load the protocol definitions and the demo project, and its TCP
 * (9101) and HTTP (9102) server adapters listen on this machine. A request to each is identified as
 * demo_service and stops at the licence's flux limit before ConsumerClientService, and the caller
 * gets that error back through the response flow (ExceptionHandlerService, ProtocolWriteService);
 * a frame whose length prefix is not a number gets the read error.
 */
public class ContainerLauncherMainTest {

	@Test
	public void inContainerLoadsTheDemoProjectAndListens() throws Exception {
		Process in = startIn(new File("deploy/configs/in"));
		try {
			String out = readUntil(in, "ESB Container is started sucessfully!");
			assertTrue(out, out.contains("ESB Container is started sucessfully!"));
			assertTrue(out, out.contains("[channelid=demo_tcp; reqConfig=demo_in; respConfig=demo_in]"));
			assertTrue(out, out.contains("[channelid=demo_http; reqConfig=demo_http_in; respConfig=demo_http_in]"));
			assertTrue(out, !out.contains("Exception"));
			String answer = tcp("00000016<req>hello</req>");
			assertTrue(answer, answer.matches("(?s)\\d{8}.*ErrorCode=ESB-E-000055.*"));
			answer = tcp("0000001x<req>hello</req>");
			assertTrue(answer, answer.contains("ErrorCode=ESB-E-000042"));
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:9102/demo").openConnection();
			http.setDoOutput(true);
			http.getOutputStream().write("<req>hi</req>".getBytes("UTF-8"));
			answer = new String(readAll(http.getInputStream()), "UTF-8");
			assertTrue(answer, answer.contains("ErrorCode=ESB-E-000055"));
		} finally {
			in.destroyForcibly();
			in.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * A rule file that is not well-formed XML, or a parser class that can't be loaded, is logged and
	 * skipped: the service identification still loads the demo rule, so a request is identified.
	 */
	@Test
	public void aBrokenRuleFileOrParserLeavesTheOtherRulesInForce() throws Exception {
		File root = copyIn("in-broken");
		FileUtils.write(new File(root, "serviceIdentify/autobak/identify_rule/broken_rule.xml"), "<identify><channel", StandardCharsets.UTF_8);
		FileUtils.write(new File(root, "serviceIdentify/parserImpl.properties"), "BROKEN=no.such.Parser\n", StandardCharsets.UTF_8);
		Process in = startIn(root);
		try {
			String out = readUntil(in, "ESB Container is started sucessfully!");
			assertTrue(out, out.contains("ESB Container is started sucessfully!"));
			String answer = tcp("00000016<req>hello</req>");
			assertTrue(answer, answer.matches("(?s)\\d{8}.*ErrorCode=ESB-E-000055.*"));
		} finally {
			in.destroyForcibly();
			in.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * An exception process whose service policy names a service that is not deployed, with a
	 * timeout configured, falls back to the default: after the wait the caller gets the data back
	 * unchanged, as with no matching process.
	 */
	@Test
	public void aServicePolicyOfAMissingServiceWaitsTheTimeoutAndReturns() throws Exception {
		File root = copyIn("in-exception");
		FileUtils.write(new File(root, "exception/exception.properties"), "CloseExceptionProcessor=false\nTimeout=100\n", StandardCharsets.UTF_8);
		FileUtils.write(new File(root, "exception/autobak/exception_process.xml"), "<processes xmlns=\"http://com/dc/esb/exception\">"
				+ "<process ch=\"default\" sid=\"default\" ecode=\"default\"><policy type=\"service\">no_such_service</policy></process></processes>", StandardCharsets.UTF_8);
		File preload = new File(root, "launcher/preload.xml");
		FileUtils.write(preload, FileUtils.readFileToString(preload, StandardCharsets.UTF_8).replace("</preloaders>",
				"<preloader impl=\"com.dc.esb.container.launcher.preload.impl.ExceptionPreLoader\" priority=\"25\"/></preloaders>"), StandardCharsets.UTF_8);
		Process in = startIn(root);
		try {
			String out = readUntil(in, "ESB Container is started sucessfully!");
			assertTrue(out, out.contains("ESB Container is started sucessfully!"));
			assertEquals("00000016<req>hello</req>", tcp("00000016<req>hello</req>"));
		} finally {
			in.destroyForcibly();
			in.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * With esb.management unset, IN reads its protocol mappings from the main files, as its
	 * protocol configurations, and starts.
	 */
	@Test
	public void anUnsetManagementSwitchStillLoadsTheProtocolMappings() throws Exception {
		File root = copyIn("in-unset");
		File props = new File(root, "conf/mxsd_process.properties");
		FileUtils.write(props, FileUtils.readFileToString(props, StandardCharsets.UTF_8).replace("esb.management=false", ""), StandardCharsets.UTF_8);
		Process in = startIn(root);
		try {
			String out = readUntil(in, "ESB Container is started sucessfully!");
			assertTrue(out, out.contains("ESB Container is started sucessfully!"));
		} finally {
			in.destroyForcibly();
			in.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/** Copies the shipped IN configuration to target/<name>/configs/in, for a test to change. */
	private static File copyIn(String name) throws Exception {
		File root = new File("target/" + name + "/configs/in");
		FileUtils.deleteDirectory(root);
		FileUtils.copyDirectory(new File("deploy/configs/in"), root);
		return root;
	}

	/** Starts IN on the configuration under root in a JVM of its own. */
	private static Process startIn(File root) throws Exception {
		String cp = "target/classes" + File.pathSeparator + "target/lib/*";
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=deploy", "-cp", cp,
				ContainerLauncherMain.class.getName(), root.getPath()).redirectErrorStream(true).start();
	}

	/** Sends a frame to IN's TCP adapter and reads its answer to the end. */
	private static String tcp(String frame) throws Exception {
		try (Socket tcp = new Socket("127.0.0.1", 9101)) {
			tcp.getOutputStream().write(frame.getBytes("UTF-8"));
			return new String(readAll(tcp.getInputStream()), "UTF-8");
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static String readUntil(Process p, String marker) throws Exception {
		InputStream in = p.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 60000;
		byte[] b = new byte[4096];
		while (System.currentTimeMillis() < deadline && !buf.toString("UTF-8").contains(marker)) {
			if (in.available() > 0 || !p.isAlive()) {
				int n = in.read(b);
				if (n < 0) {
					break;
				}
				buf.write(b, 0, n);
			} else {
				Thread.sleep(50);
			}
		}
		Thread.sleep(1000);
		while (in.available() > 0) {
			buf.write(b, 0, in.read(b));
		}
		return buf.toString("UTF-8");
	}
}
