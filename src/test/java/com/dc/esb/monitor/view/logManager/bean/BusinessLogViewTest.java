package com.dc.esb.monitor.view.logManager.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.log.ContentTransfer;
import com.dc.esb.logconsole.startup.StartJSFServerTest;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log console's business log view over HTTP: a copy of deploy/logconsole (its database created
 * from the shipped schema, Tomcat and the command and Derby ports on free ports) started by
 * LogConsoleStartup LOGANALYSIS; a user queries a flow number, picks an adapter node of the flow tree
 * that the local analyst builds from the backup library's business log, and sees the lines of that
 * flow number in the library's platform log, through ICEfaces' bridge as a browser sends them.
 */
public class BusinessLogViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String base;
	private String cookie;

	@Test
	public void queriedFlowNumberShowsItsTreeAndThePickedNodesPlatformLogLines() throws Exception {
		File root = tmp.getRoot();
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
		new File(lib, "platform").mkdirs();
		Files.write(new File(lib, "platform/in[1].log").toPath(), Arrays.asList(
				"2012-04-23 14:07:53,120 INFO [flow-1] in_tcp request", "2012-04-23 14:07:54,001 INFO [flow-2] in_tcp request"));

		Process console = StartJSFServerTest.start(root, new File(root, "console.log"));
		try {
			String page = null;
			for (int i = 0; i < 600 && page == null; i++) {
				try {
					page = get("businessLog.iface");
				} catch (Exception e) {
					assertTrue("the log console ended", console.isAlive());
					Thread.sleep(100);
				}
			}
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("business:serialNo", "flow-1");
			fields.put("business:query", "x");
			fields.put("ice.event.target", "business:query");
			send(page, fields);

			page = get("businessLog.iface");
			Matcher link = Pattern.compile("value=&#39;(business:flows:0:groups:0:nodes:0:select)&#39;;form\\[&#39;selectedNodePath&#39;\\]\\.value=&#39;([^&]*)&#39;").matcher(page);
			assertTrue(page, link.find() && page.contains(">in_tcp") && page.contains(">out_http"));
			assertFalse(page, page.contains("flow-2"));
			fields.clear();
			fields.put("business:_idcl", link.group(1));
			fields.put("selectedNodePath", link.group(2));
			String shown = send(page, fields);
			assertTrue(shown, shown.contains("[flow-1] in_tcp request") && !shown.contains("flow-2"));
		} finally {
			console.destroy();
			console.waitFor();
		}
	}

	private static byte[] record(String flowNo, String containerType, String adapter) {
		Map<String, String> record = new HashMap<String, String>();
		record.put("UniqueFlowNo", flowNo);
		record.put("containertype", containerType);
		record.put("adaptor_nodename", adapter);
		record.put("nano_time", String.valueOf(System.nanoTime()));
		return ContentTransfer.encode(record);
	}

	/** A submit of the form "business" through the bridge, as a click does it. */
	private String send(String page, Map<String, String> fields) throws Exception {
		Matcher s = Pattern.compile("session: '([^']*)',view: (\\d+)").matcher(page);
		assertTrue(page, s.find());
		StringBuilder body = new StringBuilder("ice.submit.partial=false&business=business&javax.faces.ViewState=1"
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
