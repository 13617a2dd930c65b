package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's tables under the names that its own SQL gives them (esb_errorcode, ESB_PROJECTS), on
 * the console started as RestResourcesTest starts it: an error code added, refused a second time and
 * deleted (exceptioncode); a deployment package's project kept while the package is read (deployService).
 */
public class ConsoleTableNamesTest {

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
	}

	@AfterClass
	public static void stop() throws Exception {
		RestResourcesTest.stop();
	}

	@Test
	public void anErrorCodeIsAddedRefusedTwiceAndDeleted() throws Exception {
		// The nanoTime suffix makes the code new on each run, so the first add cannot be refused
		// because of a row left behind.
		String code = "E" + System.nanoTime();
		String data = "[{\"ec\":\"" + code + "\",\"description\":\"an error\"}]";
		try {
			assertTrue(post("exceptioncode/addCode", data).contains("新增成功"));
			assertEquals("an error", first("select description from esb_errorcode where errorcode = ?", code));
			// The same data a second time must be refused, and the message must name the code.
			String body = post("exceptioncode/addCode", data);
			assertTrue(body, body.contains("新增[" + code + "]出错"));
			body = send("DELETE", "exceptioncode/removeCode?ec=" + code, null);
			assertTrue(body, body.contains("删除异常码[1]/失败[0]条"));
			assertEquals(null, first("select errorcode from esb_errorcode where errorcode = ?", code));
		} finally {
			// Runs even when an assertion fails midway, so a code that was added is always
			// removed.
			ConsoleTomcatTest.db("delete from esb_errorcode where errorcode = ?", code);
		}
	}

	/** ParseResourceUtil stores the package's project unless it is there, and removes it once the package is read. */
	@Test
	public void aDeploymentPackagesProjectIsStoredAndRemoved() throws Exception {
		// The project name is used three times: as the project id in desc.xml, as the multipart
		// boundary, and as the upload's file name.
		String project = "p" + System.nanoTime();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		entries.putNextEntry(new ZipEntry("desc.xml"));
		entries.write(("<desc nodename=\"n1\" projectid=\"" + project + "\"/>").getBytes("UTF-8"));
		// Closing the stream finishes the zip, so zip.toByteArray() holds a complete archive.
		entries.close();
		HttpURLConnection conn = (HttpURLConnection) new URL(RestResourcesTest.base + "deployService/importZip").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + project);
		OutputStream out = conn.getOutputStream();
		out.write(("--" + project + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\"" + project + ".zip\"\r\n\r\n").getBytes("UTF-8"));
		out.write(zip.toByteArray());
		out.write(("\r\n--" + project + "--\r\n").getBytes("UTF-8"));
		try {
			// The "\\A" delimiter makes the whole response body a single token.
			String body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			assertTrue(body, body.contains("部署成功"));
			// No row is left: the project was stored while the package was read and removed after
			// it.
			assertEquals(null, first("select id from ESB_PROJECTS where name = ?", project));
		} finally {
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where name = ?", project);
			// Deletes the package's file, named after the project, from the console's upload
			// folder.
			new File("deploy/middleware/tomcat/webapps/esbconsole/upload", project + ".zip").delete();
		}
	}
}
