package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A proxy service's add and delete (ADD_PROXY_SVC and UNINSTALL_COMPS to OUT) and a data source's
 * add (UPDATE_DBRESOURCE to OUT and IN) and delete through the console's REST resources, with the
 * ESB running (RunningEsb): the console reports no failure and the containers carry the change out.
 */
public class ProxyAndDataSourceCommandsTest {

	/**
	 * The deployed composite of OUT. The proxy test reads it for the new service's component entry
	 * and checks that the entry is gone after the delete.
	 */
	private static final File DYNAMIC = RunningEsb.deployed("configs/out/deployable_data/dynamic/META-INF/sca-deployables/dynamic.composite");

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.stop();
	}

	/** OUT registers the proxy service with its engine configuration, and removes both on delete. */
	@Test
	public void aProxyServiceIsAddedToOutAndDeleted() throws Exception {
		// A fresh id on each run. It names the adapter template, the service, its engine file and
		// the prefix of its two queue addresses.
		String id = "px" + System.nanoTime();
		File engine = RunningEsb.deployed("configs/out/proxy/" + id + ".xml");
		// The service names this OUT adapter template of the running node as its adapter, so the
		// row must exist before the add.
		RunningEsb.db("insert into esb_adapter_template (name, type, nodeid) values (?, 'OUT', '" + RunningEsb.NODE + "')", id);
		// The default route of a service that the console adds.
		for (String queue : new String[] { "provider.in", "default.out" })
			RunningEsb.db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, '" + queue + "'), '" + RunningEsb.QUEUES
					+ "', '" + queue + "', '')", id);
		try {
			// The route's quotes are escaped for both Java and JSON. Each \\\" in the source
			// becomes \" inside the JSON string.
			String body = post("proxyService/addService", "{\"name\":\"" + id + "\",\"adapter\":\"" + id + "\",\"conf\":{\"engineConfig\":"
					+ "\"<routes><route><from uri=\\\"direct:" + id + "\\\"/><to id=\\\"t1\\\" uri=\\\"demo_service\\\"/></route></routes>\"}}");
			assertTrue(body, body.contains("组合服务保存成功"));
			assertTrue(read(engine).contains("direct:" + id));
			assertTrue(read(DYNAMIC).contains("<component name=\"" + id + "\" service.type=\"PROXY\">"));
			body = send("DELETE", "proxyService/deleteService?name=" + id + "&location=local_out", null);
			assertTrue(body, body.contains("删除成功"));
			assertEquals(null, first("select serviceid from proxyservices where serviceid = ?", id));
			// After the delete, neither the engine file nor any mention of the id in the composite
			// may remain.
			assertFalse(engine.exists() || read(DYNAMIC).contains(id));
		} finally {
			// This cleanup runs whether or not an assertion failed. Each entry carries its key
			// column, so appending " = ?" completes the statement.
			for (String table : new String[] { "esb_adapter_template where name", "proxyservices where serviceid", "serviceinfo where serviceid",
					"services where name" })
				RunningEsb.db("delete from " + table + " = ?", id);
			// The addresses are keyed id + queue name, for example id + "provider.in", so a prefix
			// match removes both.
			RunningEsb.db("delete from paddress where addressid like concat(?, '%')", id);
			RunningEsb.db("delete from mailbox where addressid like concat(?, '%')", id);
		}
	}

	/** The data source's content reaches OUT's and IN's project folders; its row is found and deleted. */
	@Test
	public void aDataSourceIsSentToBothContainersAndDeleted() throws Exception {
		String name = "ds" + System.nanoTime();
		String project = "p" + name;
		try {
			// The content arrives as a byte array. 104 and 105 are the bytes of "hi", which each
			// container's hibernate.cfg.xml must hold.
			String body = post("dbResource/add", "{\"dbResourceName\":\"" + name + "\",\"projectid\":\"" + project + "\",\"content\":[104,105]}");
			assertTrue(body, body.contains("新增数据源成功"));
			for (String app : new String[] { "out", "in" })
				assertEquals("hi", read(RunningEsb.deployed("configs/" + app + "/projects/" + project + "/dbresource/" + name + "/hibernate.cfg.xml")));
			assertTrue(get("dbResource/query?name=" + name + "&projectid=" + project, 200).contains("\"total\": 1"));
			body = send("DELETE", "dbResource/delete?name=" + name + "&projectid=" + project, null);
			assertTrue(body, body.contains("删除数据源成功"));
			assertEquals(null, first("select id from esb_dbresource where dbresourcename = ?", name));
		} finally {
			RunningEsb.db("delete from esb_dbresource where dbresourcename = ?", name);
		}
	}

	/**
	 * The file is read whole and decoded as UTF-8.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
