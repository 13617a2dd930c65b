package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.view.exceptionprocess.EditPage;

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
 * packs it (UPDATE_ADAPTER_TEMPLATE), which registers the flow until the template's delete; exception
 * configurations (EXCEPTION_CONFIG) are applied at IN, an xml or sdo process with its files' contents.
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

	/** A flow's service parameter left empty ("k2|" as the console keeps it): the template still reaches IN, the parameter with it. */
	@Test
	public void adapterTemplateWithEmptyServiceParameterReachesIn() throws Exception {
		String name = "h58g" + System.nanoTime();
		try {
			String body = post("adapter/addAdapter", "{\"name\":\"" + name + "\",\"type\":\"IN\",\"protocolAdapter\":false,"
					+ "\"flow\":[{\"id\":\"ConsumerClientService\",\"adapterType\":\"BASE\",\"attribute\":[{\"key\":\"k2\",\"value\":\"\"}]}],"
					+ "\"attribute\":[{\"key\":\"k1\",\"value\":\"v1\",\"owner\":\"common\"}]}");
			assertTrue(body, body.contains("新增适配流程成功"));
			String kept = read(RunningEsb.deployed("configs/in/adapter/autobak/adaptorFlow.xml"));
			assertTrue(kept, kept.matches("(?s).*<flow name=\"" + name + "\".*?owner=\"ConsumerClientService\" key=\"k2\" value=\"\".*"));
			assertTrue(send("DELETE", "adapter/deleteAdapter?name=" + name, null).contains("删除适配流程成功"));
		} finally {
			for (String table : new String[] { "esb_adapter_template where name", "esb_adaptertemplateparam where templatename", "esb_adaptertemplatesvcparam where templatename" })
				RunningEsb.db("delete from " + table + " = ?", name);
		}
	}

	/**
	 * Exception configurations over REST (exceptionConfig, Gson reading ExceptionBean): add, list, update
	 * and remove, IN's exception_process.xml keeping the process of local_in with its handling until the remove.
	 */
	@Test
	public void exceptionConfigOverRestReachesIn() throws Exception {
		String id = "h52a" + System.nanoTime();
		File processes = RunningEsb.deployed("configs/in/exception/autobak/exception_process.xml");
		// the in node of the console's node, as node management stores it (LocationUtil)
		RunningEsb.db("update configurations set nodeid = ? where location = 'local_in'", RunningEsb.NODE);
		String row = "\"channelid\":\"c" + id + "\",\"serviceid\":\"s" + id + "\",\"errorcode\":\"ESB-E-000055\",\"location\":\"local_in\",\"nodeid\":\"center\"";
		try {
			String body = post("exceptionConfig/addConfig", "{" + row + ",\"type\":\"service\",\"extendContents\":\"svcA" + id + "\"}");
			assertTrue(body, body.contains("新增成功"));
			assertTrue(await(processes, "svcA" + id, true).contains("svcA" + id));
			body = RestResourcesTest.get("exceptionConfig/getAll", 200);
			assertTrue(body, body.contains("\"channelid\": \"c" + id + "\""));
			body = post("exceptionConfig/updateConfig", "{" + row + ",\"extendContents\":\"svcB" + id + "\"}");
			assertTrue(body, body.contains("更新成功"));
			assertEquals("svcB" + id, RestResourcesTest.first("select extendcontents from exceptionconfig where channelid = ?", "c" + id));
			assertFalse(await(processes, "svcA" + id, false).contains("svcA" + id) || !read(processes).contains("svcB" + id));
			assertTrue(post("exceptionConfig/removeConfig", "[{" + row + "}]").contains("删除成功"));
			assertNull(RestResourcesTest.first("select channelid from exceptionconfig where channelid = ?", "c" + id));
			assertFalse(await(processes, id, false).contains(id));
		} finally {
			RunningEsb.db("delete from exceptionconfig where channelid = ?", "c" + id);
		}
	}

	/**
	 * An sdo process as the fault screen adds it (NewPage: its uploads' names), edits it (EditPage's copy)
	 * and deletes it (the listed rows): IN writes the files' contents under its data folder, and drops them.
	 */
	@Test
	public void faultScreensFilesReachIn() throws Exception {
		String id = "h52a" + System.nanoTime();
		File xml = File.createTempFile(id, ".xml");
		File xsd = File.createTempFile(id, ".xsd");
		Files.write(xml.toPath(), "<fault>x</fault>".getBytes("UTF-8"));
		Files.write(xsd.toPath(), "<schema/>".getBytes("UTF-8"));
		File data = RunningEsb.deployed("configs/in/exception/autobak/data");
		RunningEsb.db("update configurations set nodeid = ? where location = 'local_in'", RunningEsb.NODE);
		ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
		ExceptionBean bean = new ExceptionBean();
		bean.setChannelid("c" + id);
		bean.setServiceid("s" + id);
		bean.setErrorcode("E1");
		bean.setLocation("local_in");
		bean.setExtendContents("<ext/>");
		bean.setExpr("");
		bean.setType("sdo");
		bean.setXmlFileName(xml.getPath());
		bean.setXsdFileName(xsd.getPath());
		try {
			assertTrue(svc.getMessage(), svc.addExceptionConfig(bean));
			assertTrue(await(new File(data, xml.getPath()), "<fault>x</fault>", true).contains("<fault>x</fault>"));
			assertTrue(read(new File(data, xsd.getPath())).contains("<schema/>"));
			// IN writes the files again as it applies the edit
			new File(data, xml.getPath()).delete();
			EditPage edit = new EditPage("info");
			svc.getExceptionConfigs();
			edit.setCurObject(svc.getExceptionConfigByIndex(bean.getId()));
			edit.getCurObject().setExtendContents("<ext2/>");
			assertTrue(svc.getMessage(), svc.update(edit.getCurObject()));
			assertTrue(await(new File(data, xml.getPath()), "<fault>x</fault>", true).contains("<fault>x</fault>"));
			assertFalse(read(new File("target/running-esb.log")).contains("加载异常处理配置信息失败"));
			assertTrue(svc.delete(svc.getExceptionConfigs(bean, false)));
			assertFalse(await(RunningEsb.deployed("configs/in/exception/autobak/exception_process.xml"), id, false).contains(id));
			assertFalse(new File(data, xml.getPath()).exists() || new File(data, xsd.getPath()).exists());
		} finally {
			RunningEsb.db("delete from exceptionconfig where channelid = ?", "c" + id);
			RunningEsb.db("delete from exceptiondata where refid like concat(?, '%')", xml.getParent() + File.separator + id);
			xml.delete();
			xsd.delete();
		}
	}

	/** The file's text once it holds the text (or no longer does), within 30 s. */
	private static String await(File file, String text, boolean held) throws Exception {
		for (int i = 0; i < 300 && read(file).contains(text) != held; i++)
			Thread.sleep(100);
		return read(file);
	}

	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** nodeLogConfig/modifyConfig of local_in: the settings given (database), or IN's own file (local) for none. */
	private static String modify(String settings) throws Exception {
		return send("POST", "nodeLogConfig/modifyConfig", "locationId=local_in&configType=" + (settings.isEmpty() ? "local" : "database")
				+ "&configInfo=" + URLEncoder.encode(settings, "UTF-8"));
	}
}
