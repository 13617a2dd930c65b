package com.dc.esb.monitor.view.logManager.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.log.ContentTransfer;
import com.dc.esb.log.launcher.MainStart;
import com.dc.esb.logconsole.startup.StartJSFServerTest;
import com.dc.esb.startup.standalone.StartMOMThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log console's views over HTTP: a copy of deploy/logconsole (its database created from the
 * shipped schema, Tomcat and the command and Derby ports on free ports) started by
 * LogConsoleStartup LOGANALYSIS; a user queries a flow number, picks an adapter node of the flow tree
 * that the local analyst builds from the backup library's business log, and sees the lines of that
 * flow number in the library's platform log, through ICEfaces' bridge as a browser sends them. With
 * the message server and the log application (a copy of deploy/configs/logapp) running, a log system
 * node saved on its screen gives the log application its collector folders, and the node's platform
 * log is then asked of the log application.
 */
public class BusinessLogViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String base;
	private String cookie;

	@Test
	public void queriedFlowNumberShowsItsTreeAndThePickedNodesPlatformLogLines() throws Exception {
		File root = tmp.getRoot();
		File lib = new File(root, "deploy/logconsole/backLibrary/logapp");
		new File(lib, "platform").mkdirs();
		Files.write(new File(lib, "platform/in[1].log").toPath(), Arrays.asList(
				"2012-04-23 14:07:53,120 INFO [flow-1] in_tcp request", "2012-04-23 14:07:54,001 INFO [flow-2] in_tcp request"));
		Process console = startConsole(root);
		try {
			String shown = selectFlowNode(console, "flow-1");
			assertTrue(shown, shown.contains("[flow-1] in_tcp request") && !shown.contains("flow-2"));
		} finally {
			console.destroy();
			console.waitFor();
		}
	}

	@Test
	public void savedLogSystemNodeSetsTheLogApplicationsFoldersWhoseLogsAreAsked() throws Exception {
		new StartMOMThread("deploy/mom", null).run();
		File root = tmp.getRoot();
		File logapp = new File(root, "deploy/configs/logapp");
		FileUtils.copyDirectory(new File("deploy/configs/logapp"), logapp);
		File settings = new File(logapp, "conf/mxsd_process.properties");
		FileUtils.write(settings, FileUtils.readFileToString(settings, "UTF-8").replace("=9523", "=" + StartJSFServerTest.freePort()), "UTF-8");
		new File(logapp, "platform").mkdirs();
		Files.write(new File(logapp, "platform/in[1].log").toPath(), Arrays.asList(
				"2012-04-23 14:07:53,120 INFO [flow-1] in_tcp request", "2012-04-23 14:07:54,001 INFO [flow-2] in_tcp request"));
		Process application = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.xml/com.sun.org.apache.xalan.internal.xsltc.trax=ALL-UNNAMED",
				"-Dcommand.port=" + StartJSFServerTest.freePort(), "-cp", System.getProperty("java.class.path"), MainStart.class.getName())
				.directory(logapp).redirectErrorStream(true).redirectOutput(new File(root, "logapp.log")).start();
		Process console = startConsole(root);
		try {
			String page = open(console, "logSysNode.iface");
			Map<String, String> fields = new HashMap<String, String>();
			click(page, "nodes:add", fields);
			click(page, "node:addLog", fields);
			fields.put("node:id", "logapp");
			fields.put("node:name", "log application");
			fields.put("node:addr", "127.0.0.1");
			fields.put("node:path", "logs");
			fields.put("node:logs:0:type", "platform");
			String saved = click(page, "node:save", fields);
			assertTrue(saved + FileUtils.readFileToString(new File(root, "logapp.log"), "UTF-8"),
					saved.contains("保存成功！") && saved.contains("<td>logapp</td>"));
			assertTrue(FileUtils.readFileToString(new File(logapp, "conf/collectors.xml"), "UTF-8")
					.contains("name=\"platform\"><dirPath>platform</dirPath>"));
			// A new node under the same ID is refused before the log application is told of it.
			fields.clear();
			click(page, "nodes:add", fields);
			click(page, "node:addLog", fields);
			fields.put("node:id", "logapp");
			fields.put("node:name", "again");
			fields.put("node:addr", "127.0.0.1");
			fields.put("node:path", "logs");
			fields.put("node:logs:0:type", "other");
			saved = click(page, "node:save", fields);
			assertTrue(saved, saved.contains("该节点已存在！"));
			assertTrue(FileUtils.readFileToString(new File(logapp, "conf/collectors.xml"), "UTF-8")
					.contains("name=\"platform\"><dirPath>platform</dirPath>"));
			click(page, "node:back", new HashMap<String, String>());
			fields.clear();
			click(page, "nodes:save", fields);
			assertTrue(FileUtils.readFileToString(new File(root, "deploy/logconsole/configs/loganalysis/conf/loglocation.xml"), "UTF-8")
					.contains("<location name=\"logapp\"/>"));

			String node = selectFlowNode(console, "flow-1");
			assertFalse(node, node.contains("[flow-1] in_tcp request"));
			String asked = click(node, "node:locations", new HashMap<String, String>());
			assertTrue(asked, asked.contains("[flow-1] in_tcp request") && !asked.contains("flow-2"));
		} finally {
			console.destroy();
			application.destroy();
			console.waitFor();
			application.waitFor();
		}
	}

	/**
	 * The backup library settings: a save without the library's folder is refused; a save with it
	 * is stored (bak_lib_config) and a new session's page shows it. On the business log, a node's
	 * platform log asked of the log locations (none set) shows the platform log's panel, and the
	 * node's business log button its business log's panel. The platform log's page shows its actions.
	 */
	@Test
	public void backupLibrarySettingsAndTheBusinessLogsPanels() throws Exception {
		File root = tmp.getRoot();
		Process console = startConsole(root);
		try {
			String page = open(console, "bakLibConfig.iface");
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("bak:path", "");
			fields.put("bak:frequency", "60");
			fields.put("bak:plan", "3");
			fields.put("bak:cycle", "5");
			String answer = click(page, "bak:save", fields);
			assertTrue(answer, answer.contains("备份库存储目录不能为空！"));
			String library = new File(root, "library").getAbsolutePath();
			fields.put("bak:path", library);
			answer = click(page, "bak:save", fields);
			assertTrue(answer, answer.contains("保存成功！"));
			cookie = null;
			page = get("bakLibConfig.iface");
			assertTrue(page, page.contains("value=\"" + library + "\"") && page.contains("value=\"5\"")
					&& Pattern.compile("<option selected=\"selected\" value=\"3\"").matcher(page).find());

			page = get("businessLog.iface");
			fields.clear();
			fields.put("business:selectNodeShadow", "node$flow-1");
			assertTrue(click(page, "business:remote", fields).contains("id=\"business:platLog\""));
			assertTrue(click(page, "business:showBuslog", fields).contains("id=\"business:busLog\""));
			assertTrue(get("platformLog.iface").contains("id=\"platform:queryByUniqueFlowNo\""));
		} finally {
			console.destroy();
			console.waitFor();
		}
	}

	/** The log console on a copy of deploy/logconsole with a business log of flow-1 and flow-2. */
	private Process startConsole(File root) throws Exception {
		int http = StartJSFServerTest.freePort();
		File deploy = StartJSFServerTest.copyOfDeploy(root, http);
		base = "http://127.0.0.1:" + http + "/logconsole/log/";
		File lib = new File(deploy, "backLibrary/logapp");
		new File(lib, "business").mkdirs();
		OutputStream business = new FileOutputStream(new File(lib, "business/business.log"));
		business.write(record("flow-1", "1", "in_tcp"));
		business.write(record("flow-1", "2", "out_http"));
		business.write(record("flow-2", "1", "in_tcp"));
		business.close();
		return StartJSFServerTest.start(root, new File(root, "console.log"));
	}

	/** The page once the log console answers. */
	private String open(Process console, String path) throws Exception {
		for (int i = 0;; i++) {
			try {
				return get(path);
			} catch (Exception e) {
				assertTrue("the log console ended", console.isAlive() && i < 600);
				Thread.sleep(100);
			}
		}
	}

	/** A flow number queried on the business log and its first adapter node picked: the node's view. */
	private String selectFlowNode(Process console, String flowNo) throws Exception {
		String page = open(console, "businessLog.iface");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("business:serialNo", flowNo);
		click(page, "business:query", fields);

		page = get("businessLog.iface");
		Matcher link = Pattern.compile("value=&#39;(business:flows:0:groups:0:nodes:0:select)&#39;;form\\[&#39;selectedNodePath&#39;\\]\\.value=&#39;([^&]*)&#39;").matcher(page);
		assertTrue(page, link.find() && page.contains(">in_tcp") && page.contains(">out_http"));
		assertFalse(page, page.contains("flow-2"));
		fields.clear();
		fields.put("business:_idcl", link.group(1));
		fields.put("selectedNodePath", link.group(2));
		return send(page, "business", fields);
	}

	private static byte[] record(String flowNo, String containerType, String adapter) {
		Map<String, String> record = new HashMap<String, String>();
		record.put("UniqueFlowNo", flowNo);
		record.put("containertype", containerType);
		record.put("adaptor_nodename", adapter);
		record.put("nano_time", String.valueOf(System.nanoTime()));
		return ContentTransfer.encode(record);
	}

	/** A click on a button (form:id) with the form's fields. */
	private String click(String page, String button, Map<String, String> fields) throws Exception {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.put(button, "x");
		sent.put("ice.event.target", button);
		return send(page, button.substring(0, button.indexOf(':')), sent);
	}

	/** A submit of a form through the bridge, as a click does it. */
	private String send(String page, String form, Map<String, String> fields) throws Exception {
		Matcher s = Pattern.compile("session: '([^']*)',view: (\\d+)").matcher(page);
		assertTrue(page, s.find());
		StringBuilder body = new StringBuilder("ice.submit.partial=false&" + form + "=" + form + "&javax.faces.ViewState=1"
				+ "&javax.faces.RenderKitId=ICEfacesRenderKit&ice.event.type=onclick&ice.view=" + s.group(2));
		fields.put("ice.session", s.group(1));
		for (Map.Entry<String, String> f : fields.entrySet()) {
			body.append('&').append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base.replace("log/", "block/send-receive-updates")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return read(c.getInputStream());
	}

	private String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		} else if (c.getHeaderField("Set-Cookie") != null) {
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		return read(c.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
