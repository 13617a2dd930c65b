package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's log settings and journal classifications reach IN through their REST resources, with
 * the ESB running (RunningEsb): IN's LOGCONFIG_UPDATE_COMMAND writes the log settings to its
 * log4j.properties and reloads them, its UPDATE_JOURNAL_CLASSIFY_RULE keeps a rule under
 * journalClassify/autobak and drops it on its delete; an adapter flow template reaches IN as the console
 * packs it (UPDATE_ADAPTER_TEMPLATE), which registers the flow until the template's delete.
 */
public class ContainerReceiversTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.db("delete from esb2_log_log4jconfig where locationid = ?", "local_in");
		RunningEsb.stop();
	}

	/** Log settings kept in the database for local_in: IN logs at their level from its next message on. */
	@Test
	public void logSettingsChangeInsLogLevel() throws Exception {
		File settings = RunningEsb.deployed("configs/in/log4j.properties");
		String shipped = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		String debug = shipped.replace("log4j.rootLogger=INFO", "log4j.rootLogger=DEBUG").replace("[in]", "[in-debug]");
		assertTrue(modify(debug).contains("保存成功"));
		assertEquals(debug, new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
		// the next message to IN (the settings once more, from the file) is logged at the new level
		assertTrue(modify("").contains("保存成功"));
		String log = new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("DEBUG [in-debug]"));
		assertTrue(modify(shipped).contains("保存成功"));
	}

	/** A journal classification of IN: IN keeps its rule (its optional and extended fields) until its delete. */
	@Test
	public void journalClassificationReachesIn() throws Exception {
		String name = "h34a" + System.nanoTime();
		File rule = RunningEsb.deployed("configs/in/journalClassify/autobak/" + name + ".xml");
		try {
			String body = post("jorunalClassify/add", "{\"name\":\"" + name + "\",\"location\":\"IN\",\"preflowno\":\"true\",\"extendsList\":{\"data\":[]},"
					+ "\"optionalList\":{\"data\":[{\"name\":\"preFlowNo\"},{\"name\":\"postFlowNo\"},{\"name\":\"serviceFlow\"}]},"
					+ "\"extend\":[{\"name\":\"k1\",\"description\":\"d1\"}]}");
			assertTrue(body, body.contains("新增成功"));
			String kept = new String(Files.readAllBytes(rule.toPath()), StandardCharsets.UTF_8);
			assertTrue(kept, kept.contains("<prop name=\"preFlowNo\"/></Message><Message type=\"4\" prefix=\"MXSD_EXT_\"><prop name=\"k1\"/>"));
			body = send("DELETE", "jorunalClassify/delete?name=" + name + "&location=IN", null);
			assertTrue(body, body.contains("删除成功"));
			assertFalse(rule.exists());
		} finally {
			RunningEsb.db("delete from esb2_trans_classify where name = ?", name);
			RunningEsb.db("delete from esb2_trans_classify_extend where classifyname = ?", name);
		}
	}

	/** An IN template added over REST: IN keeps its flow in adapter/autobak/adaptorFlow.xml, and drops it on the template's delete. */
	@Test
	public void adapterTemplateReachesIn() throws Exception {
		String name = "h42b" + System.nanoTime();
		File flows = RunningEsb.deployed("configs/in/adapter/autobak/adaptorFlow.xml");
		try {
			String body = post("adapter/addAdapter", "{\"name\":\"" + name + "\",\"type\":\"IN\",\"protocolAdapter\":false,"
					+ "\"flow\":[{\"id\":\"ConsumerClientService\",\"adapterType\":\"BASE\"}],\"attribute\":[{\"key\":\"k1\",\"value\":\"v1\",\"owner\":\"common\"}]}");
			assertTrue(body, body.contains("新增适配流程成功"));
			String kept = new String(Files.readAllBytes(flows.toPath()), StandardCharsets.UTF_8);
			assertTrue(kept, kept.matches("(?s).*<flow name=\"" + name + "\".*?<service id=\"ConsumerClientService\".*?key=\"k1\" value=\"v1\".*"));
			assertTrue(send("DELETE", "adapter/deleteAdapter?name=" + name, null).contains("删除适配流程成功"));
			assertFalse(new String(Files.readAllBytes(flows.toPath()), StandardCharsets.UTF_8).contains(name));
		} finally {
			for (String table : new String[] { "esb_adapter_template where name", "esb_adaptertemplateparam where templatename", "esb_adaptertemplatesvcparam where templatename" })
				RunningEsb.db("delete from " + table + " = ?", name);
		}
	}

	/** nodeLogConfig/modifyConfig of local_in: the settings given (database), or IN's own file (local) for none. */
	private static String modify(String settings) throws Exception {
		return send("POST", "nodeLogConfig/modifyConfig", "locationId=local_in&configType=" + (settings.isEmpty() ? "local" : "database")
				+ "&configInfo=" + URLEncoder.encode(settings, "UTF-8"));
	}
}
