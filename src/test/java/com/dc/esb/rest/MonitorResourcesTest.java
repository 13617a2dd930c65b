package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's REST resources of operation logs, fault maintenance, flow control,
 * thread pools and the paged node lists, on the console started as RestResourcesTest starts it.
 */
public class MonitorResourcesTest {

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
	}

	@AfterClass
	public static void stop() throws Exception {
		RestResourcesTest.stop();
	}

	/** Operation logs of a user in a time span, one log by its id, and a page of the users' operations. */
	@Test
	public void operationLogsAndOperationsAreListed() throws Exception {
		String id = "op" + System.nanoTime();
		ConsoleTomcatTest.db("insert into dblog values (?, 'project', 'u" + id + "', 'UPDATE', '2026-01-02 10:00:00')", id);
		ConsoleTomcatTest.db("insert into dblog_info values (?, 'update project set state = ?', '1')", id);
		ConsoleTomcatTest.db("insert into opshadow (userid, menumname, buttonname, message, optime) select v, v, '保存', 'ok', '2026-01-02 10:00:00' from (select ? v) t", id);
		ConsoleTomcatTest.db("insert into opshadow (userid, menumname, buttonname, message, optime) select v, v, '删除', 'ok', '2026-01-02 11:00:00' from (select ? v) t", id);
		try {
			String body = get("operateLogQuery/getOperateLog?operUser=u" + id + "&operTime="
					+ URLEncoder.encode("2026-01-01 00:00:00", "UTF-8") + "&endOperTime=" + URLEncoder.encode("2026-01-03 00:00:00", "UTF-8"), 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"operSql\": \"update project set state = ?\""));
			body = get("operateLogQuery/getOperateLogContent?operId=" + id, 200);
			assertTrue(body, body.contains("\"ID\": \"" + id + "\""));
			// Page 1 of size 1: the newest of the two.
			body = get("shadowResService/getShadowInfo?menuname=" + id + "&currentPage=1&pageNum=1", 200);
			assertTrue(body, body.contains("\"total\": 2") && body.contains("删除") && !body.contains("保存"));
		} finally {
			ConsoleTomcatTest.db("delete from dblog where operid = ?", id);
			ConsoleTomcatTest.db("delete from dblog_info where operid = ?", id);
			ConsoleTomcatTest.db("delete from opshadow where userid = ?", id);
		}
	}

	/** A channel (a services row of the location local_in) is put under fault maintenance, listed and taken out. */
	@Test
	public void aChannelFaultIsAddedListedAndRemoved() throws Exception {
		String id = "f" + System.nanoTime();
		ConsoleTomcatTest.db("insert into services (name, location, sessioncount, type) values (?, 'local_in', '1', 'CHANNEL')", id);
		try {
			String body = post("serviceFault/addChannelFault", "{\"faultType\":\"4\",\"serviceId\":\"" + id + "\",\"description\":\"d1\"}");
			assertTrue(body, body.contains("保存成功"));
			body = get("serviceFault/getChannelFault?serviceid=" + id, 200);
			assertTrue(body, body.contains("\"serviceId\": \"" + id + "\"") && body.contains("\"description\": \"d1\""));
			// a channel row is not one of the service view's
			body = get("serviceFault/getFault?serviceid=" + id, 200);
			assertFalse(body, body.contains(id));
			post("serviceFault/removeChannel", "[{\"faultType\":\"4\",\"serviceId\":\"" + id + "\"}]");
			assertEquals(null, first("select faulttype from esb2_fault_prov where serviceid = ?", id));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_fault_prov where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from services where name = ?", id);
		}
	}

	/** A flow-control dimension is added, read through flow control's own resource, modified and deleted. */
	@Test
	public void aFlowControlDimensionIsAddedModifiedAndDeleted() throws Exception {
		String dim = "d" + System.nanoTime();
		try {
			String body = post("flowcontrolDim/add", "{\"dimension\":\"" + dim + "\",\"priority\":\"3\",\"type\":\"0\",\"used\":\"1\"}");
			assertTrue(body, body.contains("保存成功"));
			body = get("flowdim/getDim?dimension=" + dim, 200);
			assertTrue(body, body.contains("\"priority\":\"3\""));
			post("flowcontrolDim/modify", "{\"dimension\":\"" + dim + "\",\"priority\":\"4\",\"type\":\"0\",\"used\":\"1\"}");
			assertEquals("4", first("select priority from esb2_flow_ctrl_dimension where dimension = ?", dim));
			send("DELETE", "flowcontrolDim/delete?dimension=" + dim, null);
			assertEquals(null, first("select priority from esb2_flow_ctrl_dimension where dimension = ?", dim));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl_dimension where dimension = ?", dim);
		}
	}

	@Test
	public void aThreadPoolIsAddedModifiedAndDeleted() throws Exception {
		String name = "tp" + (System.nanoTime() % 100000000);
		try {
			String body = send("POST", "threadPool/addThreadPool", "name=" + name + "&maxNum=20&corNum=5&taskQueNum=100&maxIdleTime=60&timeUnit=SECONDS");
			assertTrue(body, body.contains("新增成功"));
			send("POST", "threadPool/updateThreadPool", "name=" + name + "&maxNum=30&corNum=5&maxIdleTime=60");
			assertEquals("30", first("select maxnum from threadpool where name = ?", name));
			send("DELETE", "threadPool/deleteThreadPool?name=" + name, null);
			assertEquals(null, first("select maxnum from threadpool where name = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from threadpool where name = ?", name);
		}
	}

	/** The paged node list writes its page (total and rows). */
	@Test
	public void thePagedNodeListHasItsRows() throws Exception {
		String id = "g" + (System.nanoTime() % 100000000);
		try {
			send("POST", "globalService/addGlobalNode", "nodeid=" + id + "&nodename=first&type=5");
			String body = get("globalService/getAllNodeByPageation?nodeid=" + id + "&currentPage=1&pageNum=10", 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"nodeId\": \"" + id + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from globalnode where nodeid = ?", id);
		}
	}

	/** A journal policy of the transaction monitor is added, listed, modified and deleted. */
	@Test
	public void aJournalPolicyIsAddedListedModifiedAndDeleted() throws Exception {
		String channel = "c" + System.nanoTime();
		String policy = "{\"flowType\":\"3\",\"channelId\":\"" + channel + "\",\"serviceId\":\"s1\",\"flowLocation\":\"0\",\"flowLevel\":";
		try {
			assertTrue(post("transPolicy/addTransPolicy", policy + "\"1\"}").contains("\"message\": \"true\""));
			String body = get("transPolicy/getTransPolicyInfo?channelId=" + channel + "&serviceId=s1&flowType=", 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"flowLevel\": \"1\""));
			post("transPolicy/updateTransPolicy", policy + "\"2\"}");
			assertEquals("2", first("select flowlevel from esb2_trans_ctrl where channelid = ?", channel));
			send("DELETE", "transPolicy/delTransPolicy?channelId=" + channel + "&serviceId=s1&flowType=3", null);
			assertEquals(null, first("select flowlevel from esb2_trans_ctrl where channelid = ?", channel));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_trans_ctrl where channelid = ?", channel);
		}
	}

	/** The monitor's alarms, and a node's loops by type and by address, one of them renamed. */
	@Test
	public void alarmsAndLoopsComeFromTheDatabase() throws Exception {
		String id = "a" + (System.nanoTime() % 100000000);
		ConsoleTomcatTest.db("insert into rta_alarm values (?, '{\"name\":\"n1\"}')", id);
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'g', '3')", id);
		ConsoleTomcatTest.db("insert into loopinfo (loopid, loopname, nodeid, loopip, type) select v, 'l', v, v, '2' from (select ? v) t", id);
		try {
			assertTrue(get("rta/getAlarms", 200).contains("\"name\":\"" + id + "\""));
			assertTrue(get("globalService/vaildFlowLoop?nodeid=" + id + "&looptype=2", 200).contains("\"loopId\": \"" + id + "\""));
			assertTrue(get("globalService/validIsExistCommloopUnderNode?nodetype=3&loopip=" + id, 200).contains("\"loopId\": \"" + id + "\""));
			send("POST", "globalService/updateLoop", "nodeid=" + id + "&nodetype=3&ip=" + id + "&loopname=l2&looptype=2&loopid=" + id);
			assertEquals("l2", first("select loopname from loopinfo where loopid = ?", id));
		} finally {
			ConsoleTomcatTest.db("delete from rta_alarm where name = ?", id);
			ConsoleTomcatTest.db("delete from globalnode where nodeid = ?", id);
			ConsoleTomcatTest.db("delete from loopinfo where loopid = ?", id);
		}
	}

	/** A journal record with its flow numbers and extended values, found by its flow number through both journal resources. */
	@Test
	public void aJournalRecordIsFound() throws Exception {
		String flow = "F" + System.nanoTime();
		ConsoleTomcatTest.db("insert into esb2_trans_req_log (esbflowno, flowstepid, serviceid, respstatus, operstamp) values (?, '1', 's1', '0', '2026-01-02 10:00:00 000')", flow);
		ConsoleTomcatTest.db("insert into esb2_trans_opt_log (esbflowno, flowstepid, reqflowno) values (?, '1', 'RQ1')", flow);
		ConsoleTomcatTest.db("insert into esb2_trans_log_flowno values ('1', ?, 'x')", flow);
		ConsoleTomcatTest.db("insert into esb2_trans_extend_log (esbflowno, flowstepid, extendkey, extendvalue) values (?, '1', 'k1', 'v1')", flow);
		try {
			// The journal number configuration of a system.
			assertTrue(get("journalNumberConfig/getAllJorunalNumberConfig", 200).contains("\"name\": \"" + flow + "\""));
			String body = get("journalInfoQuery/getJournalInfoQuery?startDate=2026-01-01&endDate=2026-01-03&esbFlowNo=" + flow.toLowerCase()
					+ "&channelId=&serviceId=&respResult=0", 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"ReqFlowNo\": \"RQ1\""));
			// the flow number, channel, service and response result may be left out
			body = get("journalInfoQuery/getJournalInfoQuery?startDate=2026-01-01&endDate=2026-01-03", 200);
			assertTrue(body, body.contains("\"ReqFlowNo\": \"RQ1\""));
			body = post("transInfo/getTransnfo", "{\"esbFlowNo\":\"" + flow + "\",\"flowStepId\":\"all\",\"respResult\":\"all\",\"logicchannel\":\"\",\"serviceId\":\"\"}");
			assertTrue(body, body.contains("\"esbFlowNo\": \"" + flow + "\""));
			body = get("transInfo/getJournalExtendLog?esbFlowNo=" + flow + "&flowstepid=1", 200);
			assertTrue(body, body.contains("\"extendvalue\": \"v1\""));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_trans_extend_log where esbflowno = ?", flow);
			ConsoleTomcatTest.db("delete from esb2_trans_req_log where esbflowno = ?", flow);
			ConsoleTomcatTest.db("delete from esb2_trans_opt_log where esbflowno = ?", flow);
			ConsoleTomcatTest.db("delete from esb2_trans_log_flowno where sysid = ?", flow);
		}
	}

	@Test
	public void aHostMappingIsAddedFoundModifiedAndRemoved() throws Exception {
		String source = "h" + System.nanoTime();
		try {
			send("POST", "hostService/addhost", "source=" + source + "&target=10.0.0.1");
			assertTrue(send("POST", "hostService/gethost", "source=" + source).contains("\"value\": \"10.0.0.1\""));
			send("POST", "hostService/modifyhost", "source=" + source + "&target=10.0.0.2");
			assertEquals("10.0.0.2", first("select value from hostmapping where name = ?", source));
			send("POST", "hostService/removehost", "data=" + source);
			assertEquals(null, first("select value from hostmapping where name = ?", source));
		} finally {
			ConsoleTomcatTest.db("delete from hostmapping where name = ?", source);
		}
	}

	/**
	 * A service definition is stored among the runtime files and cleared again; each time the
	 * containers are told after (no container takes the command: the answer reports it).
	 */
	@Test
	public void aServiceDefinitionIsStoredAndCleared() throws Exception {
		String id = "s" + System.nanoTime();
		String files = "select filetype from esb_runtime_file where serviceid = ?";
		try {
			send("POST", "servicePlus/add", "name=def&content=%3Cservice%2F%3E&projectid=p1&serviceid=" + id);
			assertEquals("service", first(files, id));
			send("DELETE", "servicePlus/clear?name=def&serviceid=" + id, null);
			assertEquals(null, first(files, id));
		} finally {
			ConsoleTomcatTest.db("delete from esb_runtime_file where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from esb_runtime_service where serviceid = ?", id);
		}
	}

	/** A journal classification with its optional and extended fields is added (a second of its name is refused), listed, modified and deleted. */
	@Test
	public void aJournalClassificationIsAddedListedModifiedAndDeleted() throws Exception {
		String name = "c" + System.nanoTime();
		String data = "{\"name\":\"" + name + "\",\"location\":\"ALL\",\"extendsList\":{\"data\":[]},\"optionalList\":{\"data\":[{\"name\":\"preFlowNo\",\"check\":";
		String rest = "},{\"name\":\"postFlowNo\"},{\"name\":\"serviceFlow\"}]},\"extend\":[{\"name\":\"k1\",\"description\":\"d1\"}]}";
		try {
			assertTrue(post("transClassify/add", data + "true" + rest).contains("新增成功"));
			assertEquals("d1", first("select description from esb2_trans_classify_extend where classifyname = ?", name));
			// a second one of the same name, in other case, is refused
			assertTrue(post("transClassify/add", data.replace(name, name.toUpperCase()) + "true" + rest).contains("的流水分类已存在"));
			String body = get("jorunalClassify/getList?name=" + name + "&location=ALL", 200);
			assertTrue(body, body.contains("\"preflowno\": \"true\""));
			post("transClassify/modify", data + "false" + rest);
			assertEquals("false", first("select preflowno from esb2_trans_classify where name = ?", name));
			send("DELETE", "transClassify/delete?location=ALL&name=" + name, null);
			assertEquals(null, first("select preflowno from esb2_trans_classify where name = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_trans_classify where name = ?", name);
			ConsoleTomcatTest.db("delete from esb2_trans_classify_extend where classifyname = ?", name);
		}
	}

	/** A local flow control (tokens of a dimension's keyword) is added, listed, modified and deleted. */
	@Test
	public void aLocalFlowControlIsAddedModifiedAndDeleted() throws Exception {
		String dim = "l" + System.nanoTime();
		String quantity = "select tokentotalquantity from esb2_in_flow_ctrl where dimension = ?";
		try {
			assertTrue(post("localTokenAssign/add", "{\"dimension\":\"" + dim + "\",\"keyword\":\"k1\",\"tokenTotalQuantity\":\"10\"}").contains("保存成功"));
			assertTrue(get("localTokenAssign/getList?dimension=" + dim, 200).contains("\"tokenTotalQuantity\": \"10\""));
			post("localTokenAssign/modify", "{\"dimension\":\"" + dim + "\",\"keyword\":\"k1\",\"tokenTotalQuantity\":\"20\"}");
			assertEquals("20", first(quantity, dim));
			send("DELETE", "localTokenAssign/delete?keyword=k1&dimension=" + dim, null);
			assertEquals(null, first(quantity, dim));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_in_flow_ctrl where dimension = ?", dim);
		}
	}

	/**
	 * A package of public resources is uploaded (its files stored, then the containers told: no
	 * container takes the command), fetched by a node's container and one of them removed.
	 */
	@Test
	public void aPublicResourceIsUploadedAndRemoved() throws Exception {
		String project = "p" + System.nanoTime();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		entries.putNextEntry(new ZipEntry("conf/app.properties"));
		entries.write("a=1".getBytes("UTF-8"));
		entries.close();
		HttpURLConnection conn = upload("publicResource/addPublicResource", project, zip.toByteArray());
		String content = "select content from esb_publicresource where path = 'conf/app.properties' and projectid = ?";
		try {
			assertEquals(200, conn.getResponseCode());
			assertEquals("a=1", first(content, project));
			// A node's container fetches the package of its project.
			ConsoleTomcatTest.db("insert into ESB_PROJECTS (id, name, nodeid) select v, v, 'n1' from (select ? v) t", project);
			HttpURLConnection download = (HttpURLConnection) new URL(RestResourcesTest.base + "publicResource/getPublicResource?nodeid=n1&name=" + project).openConnection();
			ZipInputStream got = new ZipInputStream(download.getInputStream());
			assertEquals("conf/app.properties", got.getNextEntry().getName());
			got.close();
			send("DELETE", "publicResource/deleteByName?name=app.properties&projectid=" + project, null);
			assertEquals(null, first(content, project));
		} finally {
			ConsoleTomcatTest.db("delete from esb_publicresource where projectid = ?", project);
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where id = ?", project);
			new File("deploy/middleware/tomcat/webapps/esbconsole/publicResourceUpload", project + ".zip").delete();
		}
	}

	@Test
	public void anApplicationIsAddedListedAndDeleted() throws Exception {
		String node = "n" + System.nanoTime();
		try {
			String body = post("appmng/addApp", "{\"appName\":\"a" + node + "\",\"nodeName\":\"n\",\"referenceProject\":\"p1\",\"nodeId\":\"" + node + "\",\"appType\":\"1\",\"loops\":[]}");
			assertTrue(body, body.contains("新增app成功"));
			body = get("appmng/getTypicalApp?nodeid=" + node, 200);
			assertTrue(body, body.contains("\"a" + node + "\""));
			get("appmng/deleteApp?type=1&nodeId=" + node, 200);
			assertEquals(null, first("select appname from esb_app where nodeid = ?", node));
		} finally {
			ConsoleTomcatTest.db("delete from esb_app where nodeid = ?", node);
		}
	}

	/** An adapter flow with a parameter is listed, found by name, type and project, and deleted with its parameters. */
	@Test
	public void anAdapterFlowIsListedFoundAndDeleted() throws Exception {
		String name = "a" + System.nanoTime();
		ConsoleTomcatTest.db("insert into esb_adapter_template (name, adapters, type, proadpter, projectid) values (?, '', 'in', '0', 'p1')", name);
		ConsoleTomcatTest.db("insert into esb_adaptertemplateparam (templatename, name, value) values (?, 'k', 'v')", name);
		try {
			assertTrue(get("adapter/getAllAdapter", 200).contains("\"name\": \"" + name + "\""));
			String body = get("adapter/getAdapter?type=in&projectid=p1&name=" + name, 200);
			assertTrue(body, body.contains("\"total\": 1"));
			send("DELETE", "adapter/deleteAdapter?name=" + name, null);
			assertEquals(null, first("select type from esb_adapter_template where name = ?", name));
			assertEquals(null, first("select value from esb_adaptertemplateparam where templatename = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from esb_adapter_template where name = ?", name);
			ConsoleTomcatTest.db("delete from esb_adaptertemplateparam where templatename = ?", name);
		}
	}

	/** Flow control's own resource adds a dimension, modifies it and deletes it (by its id, not its name). */
	@Test
	public void flowControlsOwnResourceAddsModifiesAndDeletesADimension() throws Exception {
		String dim = "d" + System.nanoTime();
		String priority = "select priority from esb2_flow_ctrl_dimension where dimension = ?";
		String data = "{\"dimensionid\":\"i" + dim + "\",\"dimension\":\"" + dim + "\",\"type\":\"0\",\"used\":\"1\",\"priority\":";
		try {
			assertTrue(post("flowdim/addDim", data + "\"3\"}").contains("保存成功"));
			assertEquals("3", first(priority, dim));
			post("flowdim/updateDim", data + "\"4\"}");
			assertEquals("4", first(priority, dim));
			post("flowdim/delDim", "[\"i" + dim + "\"]");
			assertEquals(null, first(priority, dim));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl_dimension where dimension = ?", dim);
		}
	}

	/** Posts a zip as the form's file, named and with the projectid field of the project. */
	static HttpURLConnection upload(String path, String project, byte[] zip) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(RestResourcesTest.base + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + project);
		OutputStream out = conn.getOutputStream();
		out.write(("--" + project + "\r\nContent-Disposition: form-data; name=\"projectid\"\r\n\r\n" + project + "\r\n--" + project
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + project + ".zip\"\r\n\r\n").getBytes("UTF-8"));
		out.write(zip);
		out.write(("\r\n--" + project + "--\r\n").getBytes("UTF-8"));
		return conn;
	}

	/** An IDE package (its project, its deploy descriptor and a flow control dimension) is deployed: the dimension is stored and the project marked deployed. */
	@Test
	public void anIdePackageIsDeployed() throws Exception {
		String project = "p" + System.nanoTime();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		String[][] files = { { "console/projectDesc.xml", "<project id=\"" + project + "\"/>" },
				{ "console/deploy_info.xml", "<objs><obj><objType>flowControl.dimension</objType><items><item cmd=\"add\">" + project + "</item></items></obj></objs>" },
				{ "console/flowControl/dimension/" + project + ".xml", "<dimensions><dimension><name>" + project + "</name><level>3</level><type>0</type><isuse>1</isuse></dimension></dimensions>" } };
		for (String[] file : files) {
			entries.putNextEntry(new ZipEntry(file[0]));
			entries.write(file[1].getBytes("UTF-8"));
		}
		entries.close();
		try {
			HttpURLConnection conn = upload("idepacker/deploy", project, zip.toByteArray());
			String body = new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			assertTrue(body, body.contains("\"status\":\"success\""));
			assertEquals("3", first("select priority from esb2_flow_ctrl_dimension where dimension = ?", project));
			assertEquals("0", first("select state from ESB_PROJECTS where name = ?", project));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl_dimension where dimension = ?", project);
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where name = ?", project);
			new File("deploy/middleware/tomcat/webapps/esbconsole/upload", project + ".zip").delete();
		}
	}
}
