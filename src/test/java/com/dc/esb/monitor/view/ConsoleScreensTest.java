package com.dc.esb.monitor.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.rest.RestResourcesTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's screens over HTTP, as a browser drives them: the console starts as in
 * ConsoleTomcatTest (behind StartJSFServer's licence check), a user of the console database logs
 * in, picks a node of each navigation group on index.iface and submits the screen's forms through
 * ICEfaces' bridge (block/send-receive-updates). A save with the required field empty is refused
 * with the bean's message; the client security screen adds a row and deletes it again (rows of the
 * test's own, removed at the end).
 */
public class ConsoleScreensTest {

	private static final String TOMCAT = "deploy/middleware/tomcat";
	private static final String BASE = "http://127.0.0.1:8081/esbconsole/";
	static final String USER = "screens" + System.nanoTime();
	private static final String CLIENT = "client" + System.nanoTime();
	private static final String SERVICE = "service" + System.nanoTime();
	private static final String NODE = "node" + System.nanoTime();
	private static final String SYSTEM = "system" + System.nanoTime();
	private static final String FLOWNO = "flowno" + System.nanoTime();
	private static final String BINDING = "binding" + System.nanoTime();
	private static final String QUEUE = "queue" + System.nanoTime();
	private static final String PRIORITY = "priority" + System.nanoTime();
	private static final String JOURNAL = "journal" + System.nanoTime();
	private static final String PROXY = "proxy" + System.nanoTime();
	private static Process tomcat;

	private String cookie;
	private String session;
	private String view;

	@BeforeClass
	public static void startConsole() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<String>();
		cmd.add(java);
		cmd.add("-Djava.security.manager=allow");
		cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		// as the README's start: Gson reads the beans' fields (a rollback's ServiceModel)
		for (String open : new String[] { "java.desktop/java.beans", "java.base/java.lang.ref", "java.base/java.text" })
			cmd.add("--add-opens=" + open + "=ALL-UNNAMED");
		cmd.add("-Dcom.dc.esb.deploy_path=deploy");
		cmd.add("-Dcom.dc.install_path=deploy/configs/console");
		cmd.add("-DCATALINA_HOME=" + TOMCAT);
		cmd.add("-Dcatalina.home=" + TOMCAT);
		cmd.add("-Dcatalina.base=" + TOMCAT);
		cmd.add("-cp");
		cmd.add("deploy/configs/console" + File.pathSeparator + TOMCAT + "/webapps/esbconsole/WEB-INF/classes"
				+ File.pathSeparator + "target/classes" + File.pathSeparator
				+ "target/lib/*" + File.pathSeparator + "target/test-classes");
		cmd.add(ConsoleTomcatTest.class.getName());
		ConsoleTomcatTest.db("insert into esb_users (username, password) values (?, md5('secret'))", USER);
		// An in (1), an out (2) and a kernel (4) node of the test's own, listed by node management,
		// on the test's in and out queues (routes).
		for (String type : new String[] { "1", "2", "4" }) {
			for (String param : new String[] { "node.type', '" + type, "inner.node.in', '" + QUEUE + "in", "inner.node.out', '" + QUEUE + "out", "inner.sessioncount', '1" })
				ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid)"
						+ " values (?, '" + param + "', 'false', 'nodeMngNode')", NODE + type);
		}
		routes(true);
		journal(true);
		// A business service of the test's out node, which gets a priority.
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location) values (?, 'BUSS', '" + NODE + "2')", PRIORITY);
		// An in node in the log config screen's location tree.
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid)"
				+ " values (?, 'node.type', '1', 'false', 'logConfigNode')", NODE + "L");
		File log = new File("target/console-screens.log");
		tomcat = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 600; i++) {
			try {
				new URL(BASE + "login.jsp").openStream().close();
				return;
			} catch (Exception e) {
				assertTrue("Tomcat ended, see " + log, tomcat.isAlive());
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no answer on 127.0.0.1:8081, see " + log);
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		tomcat.destroy();
		tomcat.waitFor();
		ConsoleTomcatTest.db("delete from esb_users where username = ?", USER);
		ConsoleTomcatTest.db("delete from esb2_client_secr where clientname = ?", CLIENT);
		ConsoleTomcatTest.db("delete from configurations where location like concat(?, '_')", NODE);
		ConsoleTomcatTest.db("delete from servicesystem where name = ?", SYSTEM);
		ConsoleTomcatTest.db("delete from esb2_trans_log_flowno where sysid = ?", FLOWNO);
		ConsoleTomcatTest.db("delete from bindtypedefine where typename = ?", BINDING);
		ConsoleTomcatTest.db("delete from paddress where queuename = ?", QUEUE);
		ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", PRIORITY);
		ConsoleTomcatTest.db("delete from servicepriority where serviceid = ?", PRIORITY);
		ConsoleTomcatTest.db("delete from servicecontrol where serviceid = ?", PRIORITY);
		ConsoleTomcatTest.db("delete from esb_ptservices where serviceid = ?", PRIORITY);
		ConsoleTomcatTest.db("delete from serviceversion where serviceid = ?", PRIORITY);
		ConsoleTomcatTest.db("delete from esb2_flow_ctrl where channelid = ?", PRIORITY);
		ConsoleTomcatTest.db("delete from esb2_trans_ctrl where channelid = ?", FLOWNO);
		ConsoleTomcatTest.db("delete from esb2_log_log4jconfig where locationid = ?", NODE + "L");
		routes(false);
		journal(false);
	}

	@Test
	public void configGroup() throws Exception {
		assertTrue(open("nodeMngNode", ">" + NODE + "4<").contains(">" + NODE + "1<"));
		defaultNodes();
		assertTrue(get("index.iface").contains("默认核心"));
		open("routeMngNode", "路由管理");
		refusedOnEmptySave("nodeMngNode", "名称不能为空");
		// A binding type with an in container (1), added and deleted.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("info:typeName", BINDING);
		fields.put("info:configImpl", "screens.Config");
		fields.put("info:parserImpl", "screens.Parser");
		fields.put("info:invokerImpl", "screens.Invoker");
		fields.put("info:containerType", "1");
		assertTrue(add("bindDefineMngNode", fields).contains("添加新协议类型完成:type:[" + BINDING + "]"));
		deleteRow("bindDefineMngNode", BINDING);
		assertTrue(send("confirm", "confirm:yes", null).contains("删除成功"));
		assertTrue(!get("index.iface").contains(">" + BINDING + "<"));
		// A message server queue, added on route management and deleted.
		fields.clear();
		fields.put("info:name", QUEUE);
		fields.put("info:queueConnFactory", "ConnectionFactory");
		fields.put("info:providerURL", "tcp://127.0.0.1:4141");
		fields.put("info:JNDIContextFactory", "com.dc.messageclient.jndi.MessageServerInitialContextFactory");
		assertTrue(add("routeMngNode", fields).contains("保存成功"));
		deleteRow("routeMngNode", QUEUE);
		send("confirm", "confirm:yes", null);
		assertTrue(!get("index.iface").contains(">" + QUEUE + "<"));
		String protocol = "protocol" + System.nanoTime();
		String channel = "channel" + System.nanoTime();
		try {
			// A node added (its location and parameters stored; the node it then tells runs nowhere)
			// and deleted.
			fields.clear();
			fields.put("info:name", NODE + "A");
			fields.put("info:ip", "127.0.0.1");
			fields.put("info:port", "18100");
			fields.put("info:type", "2");
			assertTrue(add("nodeMngNode", fields).contains("新增节点[" + NODE + "A]"));
			deleteRow("nodeMngNode", NODE + "A");
			send("confirm", "confirm:yes", null);
			assertTrue(!get("index.iface").contains(">" + NODE + "A<"));
			// A TCP protocol added and deleted.
			refusedOnEmptySave("protocolMngNode", "协议名称不能为空");
			fields.clear();
			fields.put("info:ID", protocol);
			fields.put("info:host", "127.0.0.1");
			fields.put("info:port", "18101");
			assertTrue(add("protocolMngNode", fields).contains("新增协议[" + protocol + "]成功"));
			deleteRow("protocolMngNode", protocol);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除协议[" + protocol + "]成功"));
			// A channel of the default in node on the test's queues, added (its binding then goes
			// to the in container, which runs nowhere) and deleted.
			defaultNodes();
			refusedOnEmptySave("channelMngNode", "请输入名称");
			fields.clear();
			fields.put("info:name", channel);
			fields.put("info:routeIn", QUEUE + "in tcp://127.0.0.1:4141");
			fields.put("info:routeOut", QUEUE + "out tcp://127.0.0.1:4141");
			assertTrue(add("channelMngNode", fields).contains("新增渠道[" + channel + "]"));
			deleteRow("channelMngNode", channel);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除渠道[" + channel + "]成功"));
			assertTrue(!get("index.iface").contains(">" + channel + "<"));
		} finally {
			ConsoleTomcatTest.db("delete from configurations_node where location = ?", NODE + "A");
			ConsoleTomcatTest.db("delete from protocolbind where protocolid = ?", protocol);
			for (String table : new String[] { "services where name", "serviceinfo where serviceid", "dataadapter where dataadapterid" })
				ConsoleTomcatTest.db("delete from " + table + " = ?", channel);
		}
	}

	/**
	 * The reversal, journal and store-forward servers of the loops (stand-ins, on 127.0.0.1:9524, 9525
	 * and 9526 until the test's JVM ends) as the loops of the reversal, transaction and store-forward
	 * message screens' nodes; a journal record
	 * of the test's service, which is a proxy service. Or their rows' removal.
	 */
	private static void journal(boolean add) throws Exception {
		ConsoleTomcatTest.db("delete from loopinfo where loopid like concat('0', ?, '%')", NODE);
		ConsoleTomcatTest.db("delete from esb2_trans_req_log where esbflowno = ?", JOURNAL);
		ConsoleTomcatTest.db("delete from esb2_trans_opt_log where esbflowno = ?", JOURNAL);
		ConsoleTomcatTest.db("delete from proxyservices where serviceid = ?", PROXY);
		if (add) {
			loopserver.ReversalServer.main(new String[0]);
			loopserver.JournalServer.main(new String[0]);
			loopserver.StoreForwardServer.main(new String[0]);
			for (String node : new String[] { "revConfigNode", "manualRevNode", "transQueryNode", "messageQueryNode" })
				ConsoleTomcatTest.db("insert into loopinfo (loopid, nodeid, loopip) values (concat('0', ?, '" + node + "'), '" + node + "', '127.0.0.1')", NODE);
			ConsoleTomcatTest.db("insert into esb2_trans_req_log (esbflowno, flowstepid, servicetype, serviceid, respstatus, respcode, respmsg, operstamp)"
					+ " values (?, '1', 'BUSINESS', '" + PROXY + "', '0', 'E0001', 'timed out', '2024-05-02 10:00:00')", JOURNAL);
			ConsoleTomcatTest.db("insert into esb2_trans_opt_log (esbflowno, flowstepid, esbserviceflowno) values (?, '1', '" + JOURNAL + "')", JOURNAL);
			ConsoleTomcatTest.db("insert into proxyservices (serviceid) values (?)", PROXY);
		}
	}

	/**
	 * The in and out queues of the test's nodes (the default routes of its channels, groups and
	 * pass-through services), the kernel's out queue and the in node's base service
	 * ConsumerClientService; or their removal, with the links, mailboxes and location services
	 * that node management registered for the nodes.
	 */
	private static void routes(boolean add) throws Exception {
		for (String io : new String[] { "in", "out" }) {
			ConsoleTomcatTest.db("delete from paddress where addressid = ?", QUEUE + io);
			if (add)
				ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) values (?, "
						+ "'com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory', '" + QUEUE + io + "', 'false')", QUEUE + io);
		}
		for (String type : new String[] { "1", "2" }) {
			ConsoleTomcatTest.db("delete from configurations_node where location = ?", NODE + type);
			if (add)
				ConsoleTomcatTest.db("insert into configurations_node (location, inaddressid, outaddressid, sessioncount, deliverymode)"
						+ " values (?, '" + QUEUE + "in', '" + QUEUE + "out', '1', '2')", NODE + type);
		}
		ConsoleTomcatTest.db("delete from routers where routername = ?", NODE + "4");
		ConsoleTomcatTest.db("delete from mailbox where routername = ?", NODE + "4");
		ConsoleTomcatTest.db("delete from serviceinfo where serviceid = 'ConsumerClientService' and location = ?", NODE + "1");
		ConsoleTomcatTest.db("delete from paddressext where location like concat(?, '_')", NODE);
		ConsoleTomcatTest.db("delete from services where name like concat(?, '_')", NODE);
		if (add) {
			ConsoleTomcatTest.db("insert into routers (routername, location, addressid, sessioncount) values (?, '" + NODE + "4', '" + QUEUE + "out', '1')", NODE + "4");
			ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location) values ('ConsumerClientService', 'BASE', ?)", NODE + "1");
		}
	}

	@Test
	public void serviceGroup() throws Exception {
		refusedOnEmptySave("serviceSystemNode", "名称不能为空");
		// A service system is added and deleted (the container that either change is sent to
		// runs nowhere: its answer is reported after the row is written).
		defaultNodes();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("info:name", SYSTEM);
		fields.put("info:description", "screens");
		add("serviceSystemNode", fields);
		deleteRow("serviceSystemNode", SYSTEM);
		assertTrue(send("confirm", "confirm:yes", null).contains("删除服务系统[" + SYSTEM + "]成功"));
		assertTrue(!get("index.iface").contains(">" + SYSTEM + "<"));
		// The service's priority on its node ("name location"), added and deleted.
		fields.clear();
		fields.put("info:name", PRIORITY + " " + NODE + "2");
		fields.put("info:mode", "0");
		fields.put("info:poolsize", "5");
		fields.put("info:buffersize", "10");
		assertTrue(add("svcpriorNode", fields).contains("新增服务优先级[" + PRIORITY + "]成功"));
		deleteRow("svcpriorNode", PRIORITY);
		assertTrue(send("confirm", "confirm:yes", null).contains("删除服务优先级[" + PRIORITY + "]成功"));
		// Version config lists the versions of the default out node's services.
		ConsoleTomcatTest.db("insert into serviceversion (locationid, contributionid, serviceid, versionnumber, isdefault, servicetype)"
				+ " values ('" + NODE + "2', 'screens', ?, '2', '1', 'normal')", PRIORITY);
		open("versionConfigNode", ">" + PRIORITY + "<");
		// Service control: an entry added (the service is required) and deleted.
		refusedOnEmptySave("serviceControlNode", "服务名称不能为空");
		fields.clear();
		fields.put("info:name", PRIORITY);
		fields.put("info:channelId", "screens");
		add("serviceControlNode", fields);
		deleteRow("serviceControlNode", PRIORITY);
		assertTrue(send("confirm", "confirm:yes", null).contains("删除成功"));
		assertTrue(!get("index.iface").contains(">" + PRIORITY + "<"));
		String group = "group" + System.nanoTime();
		try {
			// A service group on the test's queues, added and deleted.
			refusedOnEmptySave("serviceGroupNode", "请输入名称");
			fields.clear();
			fields.put("info:name", group);
			fields.put("info:description", "screens");
			fields.put("info:routeIn", QUEUE + "in tcp://127.0.0.1:4141");
			fields.put("info:routeOut", QUEUE + "out tcp://127.0.0.1:4141");
			assertTrue(add("serviceGroupNode", fields).contains("新增服务分组[" + group + "]成功"));
			deleteRow("serviceGroupNode", group);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除服务分组[" + group + "]成功"));
			// A pass-through service from the in node's queue to the kernel's, added (the service is
			// required), listed and deleted (the containers it is then sent to run nowhere).
			fields.clear();
			fields.put("ptservicesNew:serviceId", "");
			fields.put("ptservicesNew:channelId", "screens");
			fields.put("ptservicesNew:serviceLocation", NODE + "2");
			fields.put("ptservicesNew:channelLocation", NODE + "1");
			fields.put("ptservicesNew:sessionCount", "1");
			fields.put("ptservicesNew:queueIn", QUEUE + "in tcp://127.0.0.1:4141");
			fields.put("ptservicesNew:queueOut", QUEUE + "out tcp://127.0.0.1:4141");
			open("ptServiceMng", "");
			send("ptservicesFirst", "ptservicesFirst:add", null);
			assertTrue(send("ptservicesNew", "ptservicesNew:save", fields).contains("无效的业务服务名称"));
			fields.put("ptservicesNew:serviceId", PRIORITY);
			assertTrue(send("ptservicesNew", "ptservicesNew:save", fields).contains("穿透服务保存成功"));
			deleteRow("ptServiceMng", "ptservicesFirst", PRIORITY);
			send("confirm", "confirm:yes", null);
			assertTrue(!get("index.iface").contains(">" + PRIORITY + "<"));
		} finally {
			ConsoleTomcatTest.db("delete from groups where groupname = ?", group);
		}
	}

	/**
	 * Version config: of two versions of a service, both ticked is refused; the one ticked is
	 * saved as the service's default, beside the one ticked of the same service under another
	 * contribution, and a new session lists them so.
	 */
	@Test
	public void versionConfigSavesTheTickedDefault() throws Exception {
		String service = "versioned" + System.nanoTime();
		// two versions under the contribution screens, and one of the same service under versions
		for (String version : new String[] { "screens', ?, '1', '1", "screens', ?, '2', '2", "versions', ?, '1', '1" })
			ConsoleTomcatTest.db("insert into serviceversion (locationid, contributionid, serviceid, versionnumber, isdefault, servicetype)"
					+ " values ('" + NODE + "2', '" + version + "', 'normal')", service);
		try {
			defaultNodes();
			String row = "id=\"(versionconfigFirst:rows:\\d+):j_id\\d+\">" + service + "<";
			Matcher rows = Pattern.compile(row).matcher(open("versionConfigNode", ">" + service + "<"));
			Map<String, String> fields = new LinkedHashMap<String, String>();
			while (rows.find())
				fields.put(rows.group(1) + ":check", "on");
			assertTrue(send("versionconfigFirst", "versionconfigFirst:save", fields).contains("同一服务只能选择一个默认版本"));
			fields.remove(fields.keySet().iterator().next());
			assertTrue(send("versionconfigFirst", "versionconfigFirst:save", fields).contains("保存成功"));
			String list = open("versionConfigNode", ">" + service + "<");
			String cells = "/span></td><td[^>]*><span[^>]*>";
			assertTrue(list, Pattern.compile(row + cells + "1<" + cells + "非默认调用<").matcher(list).find()
					&& Pattern.compile(row + cells + "2<" + cells + "默认调用<").matcher(list).find()
					&& Pattern.compile(row + cells + "1<" + cells + "默认调用<").matcher(list).find());
		} finally {
			ConsoleTomcatTest.db("delete from serviceversion where serviceid = ?", service);
		}
	}

	/** A protocol added over REST in a logged-in session is stored with the session's current node. */
	@Test
	public void aRestAddInASessionTakesItsCurrentNode() throws Exception {
		defaultNodes();
		open("protocolMngNode", "");
		String protocol = "rest" + System.nanoTime();
		String data = "{\"locations\":\"" + NODE + "1\",\"protocolType\":\"Rest\",\"content\":{\"id\":\"" + protocol
				+ "\",\"protocolName\":\"Rest\",\"common\":{\"keyValue\":[{\"key\":\"port\",\"value\":\"18102\"}]},"
				+ "\"request\":{\"keyValue\":[]},\"response\":{\"keyValue\":[]},\"advanced\":{}}}";
		try {
			String answer = read(post("rest/protocol/addProtocol", "data=" + URLEncoder.encode(data, "UTF-8")).getInputStream());
			assertTrue(answer, answer.contains("新增协议[" + protocol + "]成功"));
			assertEquals("protocolMngNode", RestResourcesTest.first("select nodeid from protocolbind where protocolid = ?", protocol));
		} finally {
			ConsoleTomcatTest.db("delete from protocolbind where protocolid = ?", protocol);
		}
	}

	@Test
	public void metadataGroup() throws Exception {
		// Metadata import's 新增 leads to the import of metadata maintenance (ImportMetadata).
		open("panelBorderNode2", "元数据导入");
		send("metadataImportImportfirstpage", "metadataImportImportfirstpage:importFiles", null);
		get("index.iface");
		assertTrue(send("info", "info:save", null).contains("请填写导入信息！"));
		open("panelBorderNode5", "元数据维护");
		String answer = send("panelBorderNode5List", "panelBorderNode5List:delete", null);
		assertTrue(answer, answer.contains("请选中要删除的记录"));
		// A service's metadata imported from an XSD file (a file without its service makes no row,
		// an import without rows is refused), listed, and deleted through the confirmation.
		String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"request\"><xs:complexType>"
				+ "<xs:sequence><xs:element name=\"account\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";
		try {
			open("panelBorderNode5", "元数据维护");
			send("panelBorderNode5List", "panelBorderNode5List:add", null);
			get("index.iface");
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:elementType", "in");
			send("info", null, fields);
			upload("info:file", "screens.xsd", xsd);
			assertTrue(!get("index.iface").contains("screens.xsd"));
			assertTrue(send("info", "info:save", null).contains("请填写导入信息！"));
			fields.put("info:serviceID", SERVICE);
			send("info", null, fields);
			upload("info:file", "screens.xsd", xsd);
			assertTrue(send("info", "info:save", null).contains("导入成功！"));
			String list = open("panelBorderNode5", SERVICE);
			Matcher row = Pattern.compile("id=\"(panelBorderNode5List:rows:\\d+):j_id\\d+\">" + SERVICE + "<").matcher(list);
			assertTrue(list, row.find());
			fields.clear();
			fields.put(row.group(1) + ":check", "on");
			send("panelBorderNode5List", "panelBorderNode5List:delete", fields);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除[" + SERVICE + "]服务成功"));
			assertTrue(!get("index.iface").contains(">" + SERVICE + "<"));
		} finally {
			for (String table : new String[] { "metadata_manager", "metadata_type", "metadata_node", "node_attribute" }) {
				ConsoleTomcatTest.db("delete from " + table + " where service_id = ?", SERVICE);
			}
		}
		// Metadata elements: a new element of a service of the test's own gets a root and a child
		// node (an empty node name is refused), is saved and is found by the service's query.
		open("panelBorderNode4", "元数据元素");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("metadataEditEditpage:serviceID", SERVICE + "E");
		fields.put("metadataEditEditpage:elementType", "req");
		send("metadataEditEditpage", "metadataEditEditpage:add", fields);
		fields.clear();
		fields.put("metadataEditEditpage:_idcl", "metadataEditEditpage:rows:0:next");
		fields.put("metadataEditEditpage:rows:0:fileType", "xsd");
		fields.put("ElementType", "req");
		fields.put("fileType", "xsd");
		send("metadataEditEditpage", null, fields);
		fields.clear();
		fields.put("metadataEditEditnode:fileType", "xsd");
		fields.put("metadataEditEditnode:nodeName", "");
		try {
			answer = send("metadataEditEditnode", "metadataEditEditnode:addNode", fields);
			assertTrue(answer, answer.contains("节点名称不能为空!"));
			for (String node : new String[] { "root", "child", "grandchild" }) {
				fields.put("metadataEditEditnode:nodeName", node);
				send("metadataEditEditnode", "metadataEditEditnode:addNode", fields);
			}
			send("metadataEditEditnode", "metadataEditEditnode:save", null);
			open("panelBorderNode4", "元数据元素");
			fields.clear();
			fields.put("metadataEditEditpage:serviceID", SERVICE + "E");
			send("metadataEditEditpage", "metadataEditEditpage:query", fields);
			assertTrue(get("index.iface").contains(">" + SERVICE + "E<"));
			// In the stored element's tree the child (with its child) is picked and deleted, and
			// a node is added under the root; both are saved.
			fields.clear();
			fields.put("metadataEditEditpage:_idcl", "metadataEditEditpage:rows:0:next");
			fields.put("metadataEditEditpage:rows:0:fileType", "xsd");
			fields.put("ElementType", "req");
			fields.put("fileType", "xsd");
			send("metadataEditEditpage", null, fields);
			String tree = get("index.iface");
			// A node of the element elsewhere whose path holds the child's path stays when the
			// child is deleted.
			String childPath = RestResourcesTest.first("select node_path from metadata_node where node_lable = 'child' and service_id = ?", SERVICE + "E");
			ConsoleTomcatTest.db("insert into metadata_node (service_id, metadata_name, metadata_element_name, filetype, node_path, node_lable, node_cursor)"
					+ " select service_id, metadata_name, metadata_element_name, filetype, concat('/other', node_path), node_lable, node_cursor"
					+ " from metadata_node where node_lable = 'child' and service_id = ?", SERVICE + "E");
			fields.clear();
			fields.put("metadataEditEditnode:fileType", "xsd");
			for (String[] node : new String[][] { { "child", "/child/", "deleteNode" }, { "root", "/", "addNode" } }) {
				Matcher link = Pattern.compile("id=\"(metadataEditEditnode:nodes:[^\"]*:node)\"[^>]*>" + node[0] + "<").matcher(tree);
				assertTrue(tree, link.find());
				fields.put("metadataEditEditnode:_idcl", link.group(1));
				fields.put("nodePath", node[1]);
				send("metadataEditEditnode", null, fields);
				fields.remove("metadataEditEditnode:_idcl");
				fields.put("metadataEditEditnode:nodeName", "added");
				send("metadataEditEditnode", "metadataEditEditnode:" + node[2], fields);
			}
			send("metadataEditEditnode", "metadataEditEditnode:save", fields);
			assertEquals("/other" + childPath, RestResourcesTest.first("select node_path from metadata_node where node_path like '/other%' and service_id = ?", SERVICE + "E"));
			ConsoleTomcatTest.db("delete from metadata_node where node_path like '/other%' and service_id = ?", SERVICE + "E");
			// Metadata export: the service's element as an XSD file of its tree, now the root and
			// the added node; a copy of it of another file type is listed too.
			ConsoleTomcatTest.db("insert into metadata_type (service_id, metadata_name, type, filetype, isorder)"
					+ " select service_id, concat(metadata_name, 'J'), type, 'json', isorder from metadata_type where service_id = ?", SERVICE + "E");
			ConsoleTomcatTest.db("insert into metadata_node (service_id, metadata_name, node_path, node_lable, node_cursor)"
					+ " select service_id, concat(metadata_name, 'J'), node_path, node_lable, node_cursor from metadata_node where service_id = ?", SERVICE + "E");
			open("panelBorderNode3", "元数据导出");
			fields.clear();
			fields.put("metadataExportExportpage:serviceID", SERVICE + "E");
			send("metadataExportExportpage", "metadataExportExportpage:query", fields);
			String exported = get("index.iface");
			Matcher file = Pattern.compile("href=\"/esbconsole/(block/resource/[^\"]*" + SERVICE + "E_req.xsd)\"").matcher(exported);
			assertTrue(file.find());
			assertTrue(exported, exported.contains(SERVICE + "E_reqJ.json"));
			String xsdFile = get(file.group(1));
			assertTrue(xsdFile, xsdFile.contains("<root") && xsdFile.contains("added") && !xsdFile.contains("child"));
		} finally {
			for (String table : new String[] { "metadata_manager", "metadata_type", "metadata_node" }) {
				ConsoleTomcatTest.db("delete from " + table + " where service_id = ?", SERVICE + "E");
			}
		}
	}

	@Test
	public void monitorGroup() throws Exception {
		open("flowMonitorNode", "流量监控");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("flowMonitorNodeList:monitorLevel", "Service");
		assertTrue(send("flowMonitorNodeList", "flowMonitorNodeList:confirm", fields).contains("服务不存在"));
		open("faultMaintenanceNode", "故障维护");
		open("logConfigNode", "日志配置");
		fields.clear();
		fields.put("logConfigNodeList:configType", "database");
		fields.put("logConfigNodeList:configInfo", "");
		String answer = send("logConfigNodeList", "logConfigNodeList:save", fields);
		assertTrue(answer, answer.contains("日志内容不能为空"));
		// A location picked in the tree gets a database log configuration, shown when it is
		// picked again.
		pickLogLocation();
		fields.put("logConfigNodeList:configInfo", "log4j.rootLogger=INFO");
		assertTrue(send("logConfigNodeList", "logConfigNodeList:save", fields).contains("保存成功"));
		assertTrue(pickLogLocation().contains("value=\"log4j.rootLogger=INFO\""));
		// Tokens assigned to a channel for the service of the default out node, and deleted.
		defaultNodes();
		fields.clear();
		fields.put("info:channelId", PRIORITY);
		fields.put("info:serviceId", PRIORITY);
		fields.put("info:tokenTotalQuantity", "10");
		assertTrue(add("tokenAssignNode", fields).contains("保存成功"));
		deleteRow("tokenAssignNode", PRIORITY);
		assertTrue(send("confirm", "confirm:yes", null).contains("删除成功：渠道=" + PRIORITY + ",服务=" + PRIORITY));
		// Multi-level flow control works on the dimensions of its node while that node is a
		// central global node (type 1, no loops to notify): one is refused without its name,
		// added and deleted.
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values ('multiFlowCtrlNode', ?, '1')", NODE);
		try {
			fields.clear();
			fields.put("info:dimension", "");
			fields.put("info:priority", "1" + NODE.substring(NODE.length() - 6));
			fields.put("info:type", "0");
			assertTrue(add("multiFlowCtrlNode", fields).contains("参数不能为空值"));
			fields.put("info:dimension", NODE);
			assertTrue(add("multiFlowCtrlNode", fields).contains("新增流控维度[" + NODE + "]成功"));
			assertTrue(deleteRow("multiFlowCtrlNode", NODE).contains("删除流控维度[" + NODE + "]成功"));
		} finally {
			ConsoleTomcatTest.db("delete from globalnode where nodename = ?", NODE);
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl_dimension where dimension = ?", NODE);
		}
	}

	@Test
	public void reversalGroup() throws Exception {
		open("manualRevNode", "手工冲正");
		open("transQueryNode", "交易查询");
		refusedOnEmptySave("transFlownoNode", "渠道/服务系统名称不能为空");
		defaultNodes();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("info:name", FLOWNO);
		fields.put("info:type", "1");
		fields.put("info:processorClass", "screens.Flowno");
		assertTrue(add("transFlownoNode", fields).contains("新增流水号配置[" + FLOWNO + "]成功"));
		assertTrue(deleteRow("transFlownoNode", FLOWNO).contains("删除流水号配置[" + FLOWNO + "]成功"));
		assertTrue(!get("index.iface").contains(">" + FLOWNO + "<"));
		// Transaction config: a service scheme without its service is refused; a channel scheme is
		// added and deleted (each change is written, then the console's UpdateJournalConfigInvoker
		// tells the loops of the current node, none here, and its answer is shown).
		fields.clear();
		fields.put("info:serviceId", "");
		fields.put("info:flowType", "3");
		assertTrue(add("transConfigNode", fields).contains("服务不存在"));
		fields.put("info:channelId", FLOWNO);
		fields.put("info:flowType", "4");
		fields.put("info:flowLevel", "1");
		fields.put("info:flowLocation", NODE + "1");
		assertTrue(add("transConfigNode", fields).contains("新增流水策略[渠道：" + FLOWNO + ",服务：all]成功"));
		// Beside it the default scheme, as the add view opens (type 1, channel and service all),
		// is added once and a second one is refused.
		try {
			assertTrue(add("transConfigNode", null).contains("新增流水策略[渠道：all,服务：all]成功"));
			assertTrue(add("transConfigNode", null).contains("默认方案只有一个，不能添加"));
		} finally {
			ConsoleTomcatTest.db("delete from esb2_trans_ctrl where flowtype = ? and channelid = 'all' and serviceid = 'all'", "1");
		}
		// An edit of the channel scheme that changes its channel updates that scheme.
		String list = open("transConfigNode", ">" + FLOWNO + "<");
		Matcher row = Pattern.compile("id=\"(transConfigNodeList:rows:\\d+):[^\"]*\"[^>]*>" + FLOWNO + "<").matcher(list);
		assertTrue(list, row.find());
		Map<String, String> check = new LinkedHashMap<String, String>();
		check.put(row.group(1) + ":check", "on");
		send("transConfigNodeList", null, check);
		send("transConfigNodeList", "transConfigNodeList:editSel", check);
		fields.put("info:channelId", FLOWNO + "e");
		assertTrue(send("info", "info:save", fields).contains("修改流水策略[渠道：" + FLOWNO + "e,服务：all]成功"));
		list = open("transConfigNode", ">" + FLOWNO + "e<");
		assertTrue(list, !list.contains(">" + FLOWNO + "<"));
		deleteRow("transConfigNode", FLOWNO + "e");
		assertTrue(send("confirm", "confirm:yes", null).contains("删除流水策略[渠道:" + FLOWNO + "e"));
		assertTrue(!open("transConfigNode", "交易配置").contains(">" + FLOWNO + "e<"));
	}

	@Test
	public void reversalScreens() throws Exception {
		// Reversal config: a policy of the test's service on the loop's reversal server, refused
		// without its count, added, modified and deleted.
		defaultNodes();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("info:serviceId", PROXY);
		fields.put("info:times", "");
		fields.put("info:interval", "10");
		fields.put("info:reversalServiceId", PROXY + "R");
		fields.put("info:timeOut", "30");
		assertTrue(add("revConfigNode", fields).contains("请输入冲正次数"));
		fields.put("info:times", "3");
		assertTrue(send("info", "info:save", fields).contains("新增冲正配置[" + PROXY + "]成功"));
		String list = open("revConfigNode", ">" + PROXY + "<");
		Matcher row = Pattern.compile("id=\"(revConfigNodeList:rows:\\d+):[^\"]*\"[^>]*>" + PROXY + "<").matcher(list);
		assertTrue(list, row.find());
		Map<String, String> check = new LinkedHashMap<String, String>();
		check.put(row.group(1) + ":check", "on");
		send("revConfigNodeList", null, check);
		send("revConfigNodeList", "revConfigNodeList:editSel", check);
		fields.put("info:times", "5");
		assertTrue(send("info", "info:save", fields).contains("修改冲正配置[" + PROXY + "]成功"));
		assertTrue(Pattern.compile(">" + PROXY + "</span></td><td[^>]*><span[^>]*>5<").matcher(open("revConfigNode", PROXY)).find());
		deleteRow("revConfigNode", PROXY);
		assertTrue(send("confirm", "confirm:yes", null).contains("删除冲正配置[" + PROXY + "]成功"));
		assertTrue(!open("revConfigNode", "冲正配置").contains(">" + PROXY + "<"));
		// Manual reversal: the journal record is listed to be reversed and opened (its steps'
		// response codes); a reversal is done once, a second one is refused, and the record then
		// leaves the list.
		fields.clear();
		fields.put("manualRevNodeList:serviceId", PROXY);
		list = reversals(fields);
		Matcher link = Pattern.compile("id=\"(manualRevNodeList:rows:\\d+):edit\"[^>]*>" + JOURNAL + "<").matcher(list);
		assertTrue(list, link.find() && list.contains(">UNDO<"));
		check.clear();
		check.put("manualRevNodeList:_idcl", link.group(1) + ":edit");
		check.put("objectId", JOURNAL);
		send("manualRevNodeList", null, check);
		assertTrue(get("index.iface").contains(">E0001<"));
		reversals(fields);
		fields.put(link.group(1) + ":check", "on");
		send("manualRevNodeList", null, fields);
		assertTrue(send("manualRevNodeList", "manualRevNodeList:reversal", fields).contains(">success<"));
		assertTrue(send("manualRevNodeList", "manualRevNodeList:reversal", fields).contains(">failed<"));
		fields.remove(link.group(1) + ":check");
		assertTrue(!reversals(fields).contains(">" + JOURNAL + "<"));
	}

	/** Manual reversal's records of the query's fields (a new login). */
	private String reversals(Map<String, String> fields) throws Exception {
		open("manualRevNode", "手工冲正");
		send("manualRevNodeList", "manualRevNodeList:query", fields);
		return get("index.iface");
	}

	@Test
	public void transactionQuery() throws Exception {
		// The journal server's records of the test's service, one opened with its response.
		open("transQueryNode", "交易查询");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("transQueryNodeList:serviceId", PROXY);
		send("transQueryNodeList", "transQueryNodeList:query", fields);
		String list = get("index.iface");
		Matcher link = Pattern.compile("id=\"(transQueryNodeList:rows:\\d+:edit)\"[^>]*>" + JOURNAL + "<").matcher(list);
		assertTrue(list, link.find() && list.contains(">失败<"));
		fields.put("transQueryNodeList:_idcl", link.group(1));
		fields.put("esbserviceflowno", JOURNAL);
		send("transQueryNodeList", null, fields);
		String info = get("index.iface");
		assertTrue(info, info.contains("value=\"E0001\"") && info.contains("value=\"timed out\""));
	}

	@Test
	public void securityGroup() throws Exception {
		refusedOnEmptySave("clientSecrNode", "客户端名称必须输入");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("info:clientName", CLIENT);
		fields.put("info:password", "secret");
		fields.put("info:sessionOutTime", "30");
		send("info", "info:save", fields);
		String list = get("index.iface");
		assertTrue(list, list.contains(">" + CLIENT + "<"));
		Matcher row = Pattern.compile("id=\"(clientSecrNodeList:rows:\\d+):edit\"[^>]*>" + CLIENT + "<").matcher(list);
		assertTrue(list, row.find());
		fields.clear();
		fields.put(row.group(1) + ":check", "on");
		send("clientSecrNodeList", "clientSecrNodeList:delete", fields);
		send("confirm", "confirm:yes", null);
		assertTrue(!get("index.iface").contains(">" + CLIENT + "<"));
	}

	/**
	 * Adapter flow templates and adapter types (configuration group): a template without its name
	 * and a type row without its type are refused; an IN template (its flow the in node's
	 * ConsumerClientService) and a type are added, listed and deleted.
	 */
	@Test
	public void adapterScreens() throws Exception {
		String template = "template" + System.nanoTime();
		String type = "type" + System.nanoTime();
		try {
			defaultNodes();
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:name", "");
			fields.put("info:type", "IN");
			assertTrue(add("adapterTemplateNode", fields).contains("模板名称不能为空"));
			fields.put("info:name", template);
			assertTrue(send("info", "info:save", fields).contains("新增适配流程[" + template + "]成功"));
			assertTrue(get("index.iface").contains(">" + template + "<"));
			deleteRow("adapterTemplateNode", template);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除适配管理[" + template + "]成功"));
			assertTrue(!get("index.iface").contains(">" + template + "<"));
			// The types are edited in the table and saved together: a new row left empty, then filled.
			open("adapterTypeNode", "适配类型");
			send("adapterTypeNodeList", "adapterTypeNodeList:add", null);
			fields = typeRows(get("index.iface"));
			String row = "adapterTypeNodeList:rows:" + (fields.size() / 3 - 1) + ":";
			assertTrue(send("adapterTypeNodeList", "adapterTypeNodeList:save", fields).contains("适配类型必填"));
			fields.put(row + "typeName", type);
			fields.put(row + "typeDesc", "screens");
			fields.put(row + "sequeue", "9999");
			assertTrue(send("adapterTypeNodeList", "adapterTypeNodeList:save", fields).contains("保存成功"));
			String list = open("adapterTypeNode", "value=\"" + type + "\"");
			Matcher check = Pattern.compile("id=\"(adapterTypeNodeList:rows:\\d+):typeName\"[^>]*value=\"" + type + "\"").matcher(list);
			assertTrue(list, check.find());
			fields = typeRows(list);
			fields.put(check.group(1) + ":check", "on");
			send("adapterTypeNodeList", "adapterTypeNodeList:delete", fields);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除成功"));
			assertTrue(!get("index.iface").contains("value=\"" + type + "\""));
		} finally {
			for (String table : new String[] { "esb_adapter_template where name", "esb_adaptertemplateparam where templatename",
					"esb_adaptertemplatesvcparam where templatename" })
				ConsoleTomcatTest.db("delete from " + table + " = ?", template);
			ConsoleTomcatTest.db("delete from adaptertype where typename = ?", type);
		}
	}

	/** The adapter types' table as the page shows it, to be sent back. */
	private static Map<String, String> typeRows(String page) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("name=\"(adapterTypeNodeList:rows:\\d+:(?:typeName|typeDesc|sequeue))\"[^>]*value=\"([^\"]*)\"").matcher(page);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		return fields;
	}

	/**
	 * Thread pools, store-forward topics and logical address mappings: each refused without its
	 * first required field, added, listed and deleted (a topic's add and delete then tell the
	 * centre loops, none answering here, and show that after the row is written).
	 */
	@Test
	public void poolTopicAndAddressScreens() throws Exception {
		String pool = "pool" + System.nanoTime();
		String topic = "topic" + System.nanoTime();
		String address = "10.0.0.1:" + (10000 + System.nanoTime() % 50000);
		try {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:name", "");
			assertTrue(add("threadPoolNode", fields).contains("名称不能为空"));
			fields.put("info:name", pool);
			fields.put("info:corNum", "2");
			fields.put("info:maxNum", "4");
			fields.put("info:taskQueNum", "10");
			fields.put("info:maxIdleTime", "5");
			fields.put("info:timeUnit", "SECONDS");
			send("info", "info:save", fields);
			deleteRow("threadPoolNode", pool);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除成功"));
			assertTrue(!get("index.iface").contains(">" + pool + "<"));
			defaultNodes();
			fields.clear();
			fields.put("info:name", "");
			assertTrue(add("topicNode", fields).contains("主题名称不能为空"));
			fields.put("info:name", topic);
			fields.put("info:service", topic);
			fields.put("info:publisher", "screens");
			fields.put("info:subscriber", "screens");
			fields.put("info:status", "0");
			assertTrue(send("info", "info:save", fields).contains("新增主题管理[" + topic + "]"));
			deleteRow("topicNode", topic);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除主题管理[" + topic + "]"));
			assertTrue(!open("topicNode", "主题管理").contains(">" + topic + "<"));
			fields.clear();
			fields.put("info:clusterIdentify", "");
			assertTrue(add("logicAddressMappingNode", fields).contains("多路标示不能为空"));
			fields.put("info:clusterIdentify", "screens");
			fields.put("info:logicUrl", address);
			fields.put("info:phsicUrl", "127.0.0.1:18103");
			assertTrue(send("info", "info:save", fields).contains("保存成功"));
			deleteRow("logicAddressMappingNode", address);
			send("confirm", "confirm:yes", null);
			assertTrue(!get("index.iface").contains(">" + address + "<"));
		} finally {
			ConsoleTomcatTest.db("delete from threadpool where name = ?", pool);
			ConsoleTomcatTest.db("delete from topic where name = ?", topic);
			ConsoleTomcatTest.db("delete from esb_logic_address_mapping where logicurl = ?", address);
		}
	}

	/**
	 * F5 control lists its cluster's rows and refuses a delete with none checked; the UDDI protocol's
	 * save is refused and stores nothing (no binding definition of UDDINodeServiceConnector here); a
	 * global parameter, kept in the session, is added to the list; a checked one of the
	 * dual nodes is edited in place.
	 */
	@Test
	public void f5UddiAndGlobalParameterScreens() throws Exception {
		open("f5ControlNode", "F5控制");
		assertTrue(send("f5ControlNodeList", "f5ControlNodeList:delete", null).contains("请选中要删除的记录"));
		open("uddiNode", "UDDI协议");
		send("uddiNodeList", "uddiNodeList:add", null);
		assertTrue(get("index.iface").contains("UDDINodeServiceConnector"));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("uddiNodeList:ID", "screens" + System.nanoTime());
		String answer = send("uddiNodeList", "uddiNodeList:save", fields);
		assertTrue(answer, !answer.contains("保存成功"));
		assertEquals(null, RestResourcesTest.first("select protocolid from protocolbind where protocolid = ?", fields.get("uddiNodeList:ID")));
		open("globalParamNode", "全局参数");
		send("globalParamNodeList", "globalParamNodeList:add", null);
		get("index.iface");
		fields.clear();
		fields.put("info:name", "screens");
		fields.put("info:value", "1");
		send("info", "info:save", fields);
		assertTrue(get("index.iface").contains(">screens<"));
		// a checked row edited and saved changes in place, not added once more
		String list = open("dualGlobalParamNode", ">Location<");
		Matcher row = Pattern.compile("id=\"(dualGlobalParamNodeList:rows:\\d+):[^\"]*\"[^>]*>Location<").matcher(list);
		assertTrue(list, row.find());
		fields.clear();
		fields.put(row.group(1) + ":check", "on");
		send("dualGlobalParamNodeList", "dualGlobalParamNodeList:edit", fields);
		get("index.iface");
		fields.clear();
		fields.put("dualGlobalParamNodeNew:value", "edited");
		send("dualGlobalParamNodeNew", "dualGlobalParamNodeNew:save", fields);
		String page = get("index.iface");
		assertTrue(page, page.contains(">edited<") && page.indexOf(">Location<") == page.lastIndexOf(">Location<"));
	}

	/**
	 * Services and routing of the default nodes: identification rules (refused without a name,
	 * added with a static channel and deleted), exception processes (refused empty, added, edited,
	 * deleted), route-in (refused without a queue, a queue added as a mailbox of the kernel) and the
	 * route table (the services of the default in and out locations with their queues).
	 */
	@Test
	public void serviceDefinitionsGroup() throws Exception {
		String rule = "rule" + System.nanoTime();
		String channel = "channel" + System.nanoTime();
		String queue = "routein" + System.nanoTime();
		defaultNodes();
		try {
			open("identifyRuleNode", "识别规则");
			send("identifyRuleNodeList", "identifyRuleNodeList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String[] f : new String[][] { { "name", "" }, { "location", "IN" }, { "ruleName", channel }, { "selectedDemo", "static" },
					{ "serviceid", PRIORITY }, { "messageStyle", "xml" }, { "indexName", "" }, { "toAdd", "" }, { "mergeRules", "" }, { "nameSpace", "" } })
				fields.put("info:" + f[0], f[1]);
			assertTrue(send("info", "info:save", fields).contains("请输入名称"));
			fields.put("info:name", rule);
			assertTrue(send("info", "info:save", fields).contains("新增识别规则[" + rule + "]成功"));
			deleteRow("identifyRuleNode", rule);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select name from identifyrule where name = ?", rule));

			open("epCfgNode", "异常处理");
			send("epCfgNodeList", "epCfgNodeList:add", null);
			fields.clear();
			fields.put("info:location", NODE + "1");
			fields.put("info:type", "service");
			assertTrue(send("info", "info:save", fields).contains("无效的异常处理配置"));
			fields.put("info:channelid", channel);
			fields.put("info:serviceid", PRIORITY);
			fields.put("info:errorcode", "ESB-E-000055");
			fields.put("info:extendContents", "screens");
			assertTrue(send("info", "info:save", fields).contains("新增异常处理维护[渠道：" + channel + ",服务：" + PRIORITY + "]成功"));
			String list = open("epCfgNode", ">" + channel + "<");
			Matcher edit = Pattern.compile("id=\"(epCfgNodeList:rows:\\d+):edit\"[^>]*objectId&#39;\\]\\.value=&#39;(\\w+)&#39;[^>]*>" + channel + "<").matcher(list);
			assertTrue(list, edit.find());
			fields.clear();
			fields.put("epCfgNodeList:_idcl", edit.group(1) + ":edit");
			fields.put("objectId", edit.group(2));
			send("epCfgNodeList", null, fields);
			fields.clear();
			fields.put("info:extendContents", "edited");
			assertTrue(send("info", "info:save", fields).contains("修改异常处理维护[渠道：" + channel));
			deleteRow("epCfgNode", channel);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除异常处理维护[渠道：" + channel));

			ConsoleTomcatTest.db("insert into services (name, type, location, inaddressid, outaddressid, sessioncount)"
					+ " values (?, 'SERVICE', '" + NODE + "2', '" + QUEUE + "in', '" + QUEUE + "out', '1')", channel);
			String table = open("routeTab", "路由表");
			assertTrue(table, Pattern.compile(">" + channel + "<.*?>" + QUEUE + "in<").matcher(table).find());
			open("routeIn", "路由入口");
			send("routeInList", "routeInList:add", null);
			assertTrue(send("info", "info:save", null).contains("消息队列名称不能为空"));
			fields.clear();
			fields.put("info:queueName", queue);
			fields.put("info:queueConnFactory", "ConnectionFactory");
			fields.put("info:providerURL", "tcp://127.0.0.1:4141");
			fields.put("info:JNDIContextFactory", "com.dc.messageclient.jndi.MessageServerInitialContextFactory");
			fields.put("info:sessionCount", "2");
			assertTrue(send("info", "info:save", fields).contains("保存成功"));
			assertTrue(open("routeIn", "路由入口").contains(">" + queue + "<"));
		} finally {
			ConsoleTomcatTest.db("delete from identifyrule where name = ?", rule);
			ConsoleTomcatTest.db("delete from exceptionconfig where channelid = ?", channel);
			ConsoleTomcatTest.db("delete from paddress where queuename = ?", queue);
			ConsoleTomcatTest.db("delete from services where name = ?", channel);
		}
	}

	/**
	 * Service management and proxy services of the default out node: a service jar uploaded (its
	 * unit deployed), its service refused without an adapter flow, configured, deployed and
	 * started; its unit's undeploy waits for the kernel, which runs nowhere. A proxy service is
	 * refused under a service's name, added (its engine configuration, then its route and adapter
	 * flow) and deleted.
	 */
	@Test
	public void serviceManagementGroup() throws Exception {
		String unit = "unit" + System.nanoTime();
		String service = unit + "_svc";
		String proxy = "proxy" + System.nanoTime();
		for (String node : new String[] { "busiServiceManageId", "proxyServiceManageId" })
			ConsoleTomcatTest.db("insert into esb_adapter_template (name, type, nodeid) values (?, 'OUT', '" + node + "')", unit);
		defaultNodes();
		try {
			assertTrue(open("baseServiceManageId", "基础服务").contains(">ConsumerClientService<"));
			open("busiServiceManageId", "业务服务");
			send("svcList", "svcList:deploy", null);
			get("index.iface");
			upload("svcUploadFile:file", unit + ".jar", jar(unit, service));
			send("svcGroup", "svcGroup:next", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("svcDeploy:_idcl", "svcDeploy:rows:0:edit");
			fields.put("serviceName", service);
			send("svcDeploy", null, fields);
			assertTrue(get("index.iface").contains(">" + service + "<"));
			fields.clear();
			fields.put("svcService:routeType", "Y");
			assertTrue(send("svcService", "svcService:save", fields).contains("请选择适配流程"));
			fields.put("svcService:adapterTemplate", unit);
			send("svcService", "svcService:save", fields);
			assertTrue(send("svcDeploy", "svcDeploy:deploy", null).contains("新增服务[" + service + "]成功"));
			String list = open("busiServiceManageId", ">" + service + "<");
			Matcher row = Pattern.compile("id=\"(svcList:rows:\\d+):[^\"]*\"[^>]*>" + service + "<").matcher(list);
			assertTrue(list, row.find());
			fields.clear();
			fields.put(row.group(1) + ":check", "on");
			assertTrue(send("svcList", "svcList:start", fields).contains("启动服务[" + service + "]成功"));
			open("busiServiceManageId", "");
			send("svcList", "svcList:undeploy", fields);
			assertTrue(get("index.iface").contains(">" + unit + "<"));
			fields.clear();
			fields.put("svcJars:rows:0:check", "on");
			send("svcJars", "svcJars:undeploy", fields);
			assertTrue(send("confirm", "confirm:yes", null).contains("受控端未响应(" + NODE + "4)"));

			open("proxyServiceManageId", "代理服务");
			send("proxyServiceManageIdList", "proxyServiceManageIdList:add", null);
			fields.clear();
			fields.put("info:serviceId", PRIORITY);
			fields.put("info:proxyType", "out");
			fields.put("info:engineConfig", "<routes><route><from uri=\"direct:" + proxy + "\"/><to uri=\"log:screens\"/></route></routes>");
			assertTrue(send("info", "info:save", fields).contains("已存在同名代理服务或是基础服务"));
			fields.put("info:serviceId", proxy);
			assertTrue(send("info", "info:save", fields).contains(">" + proxy + "<"));
			fields.clear();
			fields.put("info:adapterTemplate", unit);
			assertTrue(send("info", "info:save", fields).contains("保存成功"));
			deleteRow("proxyServiceManageId", proxy);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select serviceid from proxyservices where serviceid = ?", proxy));
		} finally {
			ConsoleTomcatTest.db("delete from esb_adapter_template where name = ?", unit);
			ConsoleTomcatTest.db("delete from deployments where name = ?", unit);
			for (String id : new String[] { service, proxy })
				for (String table : new String[] { "serviceinfo where serviceid", "services where name", "bindmap where serviceid", "dataadapter where dataadapterid",
						"bussservices where serviceid", "proxyservices where serviceid" })
					ConsoleTomcatTest.db("delete from " + table + " = ?", id);
			new File(TOMCAT + "/webapps/esbconsole/" + unit + ".jar").delete();
		}
	}

	/** A deployment unit: its EsbDeployInfo.xml and its composite with one business service. */
	private static byte[] jar(String unit, String service) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(bytes)) {
			jar.putNextEntry(new java.util.jar.JarEntry("EsbDeployInfo.xml"));
			jar.write(("<EsbDeployInfo><ContainerType>OUT</ContainerType><ContributionName>" + unit
					+ "</ContributionName><DeployType>BUSINESS</DeployType><ServiceVersion>0</ServiceVersion></EsbDeployInfo>").getBytes("UTF-8"));
			jar.putNextEntry(new java.util.jar.JarEntry("META-INF/sca-deployables/" + unit + ".composite"));
			jar.write(("<composite name=\"" + unit + "\"><component name=\"" + service + "\" service.type=\"BUSINESS\">"
					+ "<implementation.java class=\"com.dc.esb.container.service.DefaultBusinessService\"/></component></composite>").getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/**
	 * Message processors (messageProcessNode): one refused without its service id, added on the
	 * default in node, refused again under its id, listed, edited and deleted with its base
	 * service. The add sends the base service as ADD_BASE_SVCS to the in node through the loop of
	 * the screen's node, which the console, behind its licence check, cannot reach: its log shows
	 * what was sent.
	 */
	@Test
	public void messageProcessors() throws Exception {
		String processor = "processor" + System.nanoTime();
		ConsoleTomcatTest.db("insert into loopinfo (loopid, nodeid, loopip) values (?, 'messageProcessNode', '127.0.0.1')", processor);
		defaultNodes();
		try {
			refusedOnEmptySave("messageProcessNode", "无效的名称");
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String[] f : new String[][] { { "serviceId", processor }, { "messageType", "8583" }, { "processType", "PACK" },
					{ "location", NODE + "1" }, { "serviceExpr", "xpath:/a/b" }, { "channelExpr", "" }, { "rule", "<rule/>" } })
				fields.put("info:" + f[0], f[1]);
			assertTrue(add("messageProcessNode", fields).contains("保存[" + processor + "]成功"));
			String log = new String(java.nio.file.Files.readAllBytes(new File("target/console-screens.log").toPath()), "ISO-8859-1");
			assertTrue("no ADD_BASE_SVCS of " + processor + " in target/console-screens.log", Pattern.compile("ADD_BASE_SVCS.{0,40}\\s+route: from " + processor
					+ " to SystemAdminService\\s+header :\\[[^\n]*MXSD_DISTINCT_TO=" + NODE + "1[^\n]*\\]\\s+body: \\[.{0,40}baseservices.{0,60}" + processor
					+ ".{0,200}MESSGEPROCESSOR", Pattern.DOTALL).matcher(log).find());
			assertTrue(add("messageProcessNode", fields).contains("[" + processor + "]已存在"));

			String list = open("messageProcessNode", ">" + processor + "<");
			Matcher link = Pattern.compile("id=\"(messageProcessNodeList:rows:\\d+:edit)\"[^>]*>" + processor + "<").matcher(list);
			assertTrue(list, link.find());
			Map<String, String> edit = new LinkedHashMap<String, String>();
			edit.put("messageProcessNodeList:_idcl", link.group(1));
			edit.put("objectId", processor);
			send("messageProcessNodeList", null, edit);
			fields.remove("info:serviceId");
			fields.put("info:processType", "UNPACK");
			assertTrue(send("info", "info:save", fields).contains("保存[" + processor + "]成功"));
			assertEquals("UNPACK", RestResourcesTest.first("select processtype from esb_msgprocessor where serviceid = ?", processor));

			deleteRow("messageProcessNode", processor);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select serviceid from esb_msgprocessor where serviceid = ?", processor));
			assertEquals(null, RestResourcesTest.first("select serviceid from serviceinfo where serviceid = ?", processor));
		} finally {
			ConsoleTomcatTest.db("delete from loopinfo where loopid = ?", processor);
			for (String table : new String[] { "esb_msgprocessor", "serviceinfo", "baseservices" })
				ConsoleTomcatTest.db("delete from " + table + " where serviceid = ?", processor);
		}
	}

	/**
	 * The generic screens of the default in node: a service's periods (refused without the
	 * service, added, listed with their expressions and deleted) and a service's fault (refused
	 * for a service that does not exist, added and deleted).
	 */
	@Test
	public void servicePeriodAndFaultMaintenance() throws Exception {
		String service = "fault" + System.nanoTime();
		ConsoleTomcatTest.db("insert into services (name, type, location, sessioncount) values (?, 'SERVICE', '" + NODE + "2', '1')", service);
		defaultNodes();
		try {
			open("servicePeriodNode", "服务有效期");
			send("servicePeriodNodeList", "servicePeriodNodeList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:serviceType", "1");
			fields.put("info:serviceId", "");
			assertTrue(send("info", "info:save", fields).contains("服务不能为空"));
			fields.put("info:serviceId", service);
			fields.put("info:day", "9:00~17:00");
			fields.put("info:week", "1~5");
			send("info", "info:save", fields);
			assertTrue(open("servicePeriodNode", ">" + service + "<").contains(">天:9:00~17:00;周:1~5;<"));
			deleteRow("servicePeriodNode", service);
			assertTrue(send("confirm", "confirm:yes", null).contains("服务=" + service + "有效期配置"));
			assertEquals(null, RestResourcesTest.first("select serviceid from serviceperiod where serviceid = ?", service));

			open("faultMaintenanceNode", "故障维护");
			send("faultMaintenanceNodeList", "faultMaintenanceNodeList:add", null);
			fields.clear();
			fields.put("info:faultType", "1");
			fields.put("info:serviceId", service + "X");
			assertTrue(send("info", "info:save", fields).contains("服务<" + service + "X>不存在"));
			fields.put("info:serviceId", service);
			assertTrue(send("info", "info:save", fields).contains("保存成功!"));
			deleteRow("faultMaintenanceNode", service);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除成功：服务=" + service + "故障配置"));
		} finally {
			ConsoleTomcatTest.db("delete from serviceperiod where serviceid = ?", service);
			ConsoleTomcatTest.db("delete from esb2_fault_prov where serviceid = ?", service);
			ConsoleTomcatTest.db("delete from services where name = ?", service);
		}
	}

	/**
	 * Definitions: a format mapping (refused under a service's name, added, deleted) and the
	 * metadata records (a query without conditions refused; a package's service metadata uploaded
	 * and deleted).
	 */
	@Test
	public void formatsAndMetadataRecords() throws Exception {
		String format = "format" + System.nanoTime();
		String meta = "meta" + System.nanoTime();
		defaultNodes();
		try {
			open("formatMng", "格式转换");
			send("formatMngList", "formatMngList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:serviceId", PRIORITY);
			fields.put("info:type", "out");
			fields.put("info:sourceId", PRIORITY);
			fields.put("info:targetId", PRIORITY);
			fields.put("info:mappingData", "<mapping/>");
			assertTrue(send("info", "info:save", fields).contains("当前接出容器已存在同名服务"));
			fields.put("info:serviceId", format);
			send("info", "info:save", fields);
			deleteRow("formatMng", format);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select serviceid from mapping where serviceid = ?", format));

			open("panelBorderNode1", "元数据记录");
			assertTrue(send("dataMainFirst", "dataMainFirst:query", null).contains("请给出查询条件"));
			send("dataMainFirst", "dataMainFirst:add", null);
			get("index.iface");
			fields.clear();
			fields.put("dataMainNew:name", meta);
			fields.put("dataMainNew:type", "screens");
			send("dataMainNew", null, fields);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
				String[][] entries = { { "description/metadata.xml", "<metadatas><metadata><serviceid>" + meta + "</serviceid><type>in</type>"
						+ "<order>1</order><xsdfile>xsd/" + meta + ".xsd</xsdfile><metadatafile>xml/" + meta + ".xml</metadatafile></metadata></metadatas>" },
						{ "xsd/" + meta + ".xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>" }, { "xml/" + meta + ".xml", "<metadata/>" } };
				for (String[] e : entries) {
					z.putNextEntry(new java.util.zip.ZipEntry(e[0]));
					z.write(e[1].getBytes("UTF-8"));
				}
			}
			upload("dataMainNew:file", meta + ".zip", zip.toByteArray());
			deleteRow("panelBorderNode1", "dataMainFirst", meta);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除成功:1"));
			assertEquals(null, RestResourcesTest.first("select serviceid from metadata where serviceid = ?", meta));
		} finally {
			ConsoleTomcatTest.db("delete from mapping where serviceid = ?", format);
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", format);
			ConsoleTomcatTest.db("delete from metadatadesc where serviceid = ?", meta);
			ConsoleTomcatTest.db("delete from metadata where serviceid = ?", meta);
			new File(TOMCAT + "/webapps/esbconsole/" + meta + ".zip").delete();
		}
	}

	/**
	 * Operations: a monitor parameter refused without its loop, added and deleted; a notice result
	 * listed and sent again (the console's client runs behind the licence check: its send fails); the
	 * token monitor opened; a parameter of a project's environment (the project picked on the resource
	 * package screen, in the same session) added and deleted.
	 */
	@Test
	public void operationsGroup() throws Exception {
		String loop = "loop" + System.nanoTime();
		String project = "project" + System.nanoTime();
		ConsoleTomcatTest.db("insert into esb_cluster_notify_result (id, sourceclient, targetclient, command, sendheader, sendmessage, summary, time)"
				+ " values (?, 'center-1', '" + loop + "', 'UPDATE_PROP_SVC', '{MXSD_ADMIN_SUB_TYPE=UPDATE_PROP_SVC}', 'a=1', 'failed', '2026-01-02 10:00:00')", loop);
		ConsoleTomcatTest.db("insert into ESB_PROJECTS (id, name, nodeid, state) values (?, '" + project + "', 'importZipNode', '0')", project);
		defaultNodes();
		try {
			open("monitorParamNode", "监控参数");
			send("monitorParamNodeList", "monitorParamNodeList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:clusterType", "");
			fields.put("info:locationId", NODE + "1");
			fields.put("info:paramName", "threshold");
			fields.put("info:paramValue", "10");
			assertTrue(send("info", "info:save", fields).contains("多路标识必须输入"));
			fields.put("info:clusterType", loop);
			assertTrue(send("info", "info:save", fields).contains("保存成功"));
			deleteRow("monitorParamNode", loop);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select paramname from MONITORPARA where clustertype = ?", loop));

			String list = open("notifyResultNode", ">" + loop + "<");
			Matcher row = Pattern.compile("id=\"(notifyResultNodeList:rows:\\d+):[^\"]*\"[^>]*>" + loop + "<").matcher(list);
			assertTrue(list, row.find());
			fields.clear();
			fields.put(row.group(1) + ":check", "on");
			assertTrue(send("notifyResultNodeList", "notifyResultNodeList:broadcast", fields).contains("消息发送至" + loop + "失败"));
			open("tokenMonitorNode", "令牌监控");

			list = open("importZipNode", ">" + project + "<");
			Matcher link = Pattern.compile("id=\"(importZipNodeList:rows:\\d+:edit)\"[^>]*>" + project + "<").matcher(list);
			assertTrue(list, link.find());
			fields.clear();
			fields.put("importZipNodeList:_idcl", link.group(1));
			fields.put("projectids", project);
			send("importZipNodeList", null, fields);
			send("info", "info:back", null);
			pick("appEnvNode", "应用环境");
			send("appEnvNodeList", "appEnvNodeList:addParam", null);
			fields.clear();
			fields.put("appEnvNodeList:rows:0:pkey", "screens.key");
			fields.put("appEnvNodeList:rows:0:pvalue", "1");
			fields.put("appEnvNodeList:rows:0:descs", "screens");
			assertTrue(send("appEnvNodeList", "appEnvNodeList:save", fields).contains("更新成功"));
			assertEquals("1", RestResourcesTest.first("select pvalue from esb_envinfo where pkey = 'screens.key' and projectid = ?", project));
			fields.clear();
			fields.put("appEnvNodeList:rows:0:check", "on");
			send("appEnvNodeList", "appEnvNodeList:deleteParam", fields);
			assertTrue(send("appEnvNodeList", "appEnvNodeList:save", null).contains("更新成功"));
			assertEquals(null, RestResourcesTest.first("select pvalue from esb_envinfo where projectid = ?", project));
		} finally {
			ConsoleTomcatTest.db("delete from esb_cluster_notify_result where id = ?", loop);
			ConsoleTomcatTest.db("delete from MONITORPARA where clustertype = ?", loop);
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where name = ?", project);
			ConsoleTomcatTest.db("delete from esb_envinfo where projectid = ?", project);
		}
	}

	/**
	 * File transfers and metadata transformers: a file transfer task of a channel of the node added
	 * and deleted (told to the node's in location, which runs nowhere); a transformer's sheet turned
	 * into metadata files, stored and deleted.
	 */
	@Test
	public void fileTransfersAndTransformers() throws Exception {
		String task = "task" + System.nanoTime();
		ConsoleTomcatTest.db("insert into services (name, type, nodeid) values (?, 'CHANNEL', 'fileTransformNode')", task);
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid)"
				+ " values (?, 'node.type', '1', 'false', 'fileTransformNode')", NODE + "F");
		defaultNodes();
		try {
			open("fileTransformNode", "文件传输");
			send("fileTransformNodeList", "fileTransformNodeList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String[] f : new String[][] { { "name", task }, { "firstTime", "2026-01-02 10:00:00" }, { "period", "60" }, { "status", "0" },
					{ "hostName", "127.0.0.1" }, { "port", "2121" }, { "userName", "esb" }, { "password", "esb" }, { "destPath", "/in" },
					{ "remotePath", "/out" }, { "splitTag", "" }, { "matchRule", ".txt" }, { "channelId", task }, { "serverId", "" },
					{ "systemId", "" }, { "endDo", "delete" }, { "localPath", "" } })
				fields.put("info:" + f[0], f[1]);
			assertTrue(send("info", "info:save", fields).contains("保存成功"));
			String list = open("fileTransformNode", ">" + task + "<");
			Matcher row = Pattern.compile("id=\"(fileTransformNodeList:rows:\\d+):[^\"]*\"[^>]*>" + task + "<").matcher(list);
			assertTrue(list, row.find());
			fields.clear();
			fields.put(row.group(1) + ":check", "on");
			assertTrue(send("fileTransformNodeList", "fileTransformNodeList:delete", fields).contains("删除成功"));
			assertEquals(null, RestResourcesTest.first("select name from esb_ftptransform where name = ?", task));

			open("metadataTransNode", "元数据转换");
			send("metadataTransNodeList", "metadataTransNodeList:add", null);
			fields.clear();
			for (String[] f : new String[][] { { "type", "IN" }, { "groupName", "grp" }, { "channel", task }, { "service", "S001" },
					{ "serviceSystem", "CORE" }, { "messageType", "XML" } })
				fields.put("info:" + f[0], f[1]);
			fields.put("info:metadataConfig", "交易码\tT001:开户\t-\t-\t-\t-\t服务码\tS001:开户服务\n交易场景\t01:柜面\t-\t-\t-\t-\t服务场景\t01:开户\n字段元数据\n"
					+ "SYS_NODE_NAME\tname_cn\tdatatype\tlength\trequired\tremark\tSYS_NODE_NAME\tdatatype\tname_cn\trequired\tremark\n"
					+ "输入\nCustName\t客户名\tstring\t60\t★\t无\tCustomerName\tstring(60)\t客户名称\t★\t无\n"
					+ "输出\nRetCode\t返回码\tstring\t6\t★\t无\tReturnCode\tstring(6)\t返回码\t★\t无\n");
			String files = send("info", "info:generator", fields);
			assertTrue(files, files.contains("转换元数据文件成功") && files.contains(">service_S001.xml<"));
			assertTrue(send("info", "info:save", null).contains("保存成功"));
			deleteRow("metadataTransNode", task);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select configid from esb_metadataconfig where channel = ?", task));
		} finally {
			ConsoleTomcatTest.db("delete from services where name = ?", task);
			ConsoleTomcatTest.db("delete from esb_ftptransform where name = ?", task);
			ConsoleTomcatTest.db("delete from esb_metadatafile where configid in (select configid from esb_metadataconfig where channel = ?)", task);
			ConsoleTomcatTest.db("delete from esb_metadataconfig where channel = ?", task);
		}
	}

	/**
	 * Imports: a resource package's deploy refused without a package; a package (its project, its
	 * deploy descriptor and a flow-control dimension) uploaded, its resource listed and deployed (the
	 * package kept as the node's current version), the project listed, then the node rolled back to its
	 * initial version (no current version; the project's unload waits for the containers, which run
	 * nowhere); an IDE package of a service's metadata imported.
	 */
	@Test
	public void importsGroup() throws Exception {
		String project = "pkg" + System.nanoTime();
		String service = "sda" + System.nanoTime();
		defaultNodes();
		try {
			open("importZipNode", "资源包导入");
			send("importZipNodeList", "importZipNodeList:deploy", null);
			get("index.iface");
			assertTrue(send("info", "info:import", null).contains("文件没有上传,请选择文件上传!"));
			upload("info:file", project + ".zip", zip(new String[][] { { "console/projectDesc.xml", "<project id=\"" + project + "\"/>" },
					{ "console/deploy_info.xml", "<objs><obj><objType>flowControl.dimension</objType><items><item cmd=\"add\">" + project + "</item></items></obj></objs>" },
					{ "console/flowControl/dimension/" + project + ".xml", "<dimensions><dimension><name>" + project
							+ "</name><level>3</level><type>0</type><isuse>1</isuse></dimension></dimensions>" } }));
			assertTrue(get("index.iface").contains(">flowControl.dimension<"));
			assertTrue(send("info", "info:import", null).contains("资源已下发"));
			assertEquals("3", RestResourcesTest.first("select priority from esb2_flow_ctrl_dimension where dimension = ?", project));
			File backup = new File(TOMCAT + "/webapps/esbconsole/current_backup/importZipNode");
			assertTrue(backup.list()[0].endsWith("mark_i[" + project + "]" + project + ".zip"));
			String list = open("importZipNode", ">" + project + "<");
			Matcher version = Pattern.compile("id=\"(importZipNodeList:versions:\\d+):[^\"]*\"[^>]*>initial_version<").matcher(list);
			assertTrue(list, version.find());
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put(version.group(1) + ":check", "on");
			assertTrue(send("importZipNodeList", "importZipNodeList:rollBack", fields).contains("回滚成功"));
			assertTrue(!backup.exists());

			open("importIDENode", "IDE导入");
			fields.clear();
			fields.put("importIDENodeList:type", "metadata");
			send("importIDENodeList", null, fields);
			upload("importIDENodeList:file", service + ".zip", zip(new String[][] { { "metadata.xml", "<metadata/>" },
					{ service + ".xml", "<" + service + "><REQ><a>1</a></REQ></" + service + ">" } }));
			assertEquals("importIDENode", RestResourcesTest.first("select nodeid from metadata_manager where service_id = ?", service));
			assertEquals("xml", RestResourcesTest.first("select filetype from metadata_node where node_path = '/REQ[0]/a[0]' and service_id = ?", service));
		} finally {
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where name = ?", project);
			ConsoleTomcatTest.db("delete from esb2_flow_ctrl_dimension where dimension = ?", project);
			for (String table : new String[] { "metadata_manager", "metadata_type", "metadata_node", "node_attribute" })
				ConsoleTomcatTest.db("delete from " + table + " where service_id = ?", service);
			for (String file : new String[] { "current_backup/importZipNode", "his_backup/importZipNode", project + ".zip", service + ".zip" })
				org.apache.commons.io.FileUtils.deleteQuietly(new File(TOMCAT + "/webapps/esbconsole/" + file));
		}
	}

	/** A zip of the entries (name, text). */
	private static byte[] zip(String[][] entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			for (String[] e : entries) {
				zip.putNextEntry(new java.util.zip.ZipEntry(e[0]));
				zip.write(e[1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The dual-async console: a node refused without its location, added with its default
	 * parameters (stored; the node it is then sent to runs nowhere: "failed") and deleted; a TCP
	 * protocol added and deleted; the nodes' queues and the global parameters listed.
	 */
	@Test
	public void dualAsynGroup() throws Exception {
		String node = NODE + "D";
		String queue = "dualq" + System.nanoTime();
		String protocol = "dualp" + System.nanoTime();
		ConsoleTomcatTest.db("insert into dualasynpaddress (addressid, url, queuename, queuetype, sessioncount, status) values (?, "
				+ "'com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory', '" + queue + "', 'out', 1, 'true')", queue);
		try {
			open("dualNodeMngNode", "通讯机节点");
			send("dualNodeMngNodeList", "dualNodeMngNodeList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:location", "");
			fields.put("info:ip", "127.0.0.1");
			fields.put("info:port", "9199");
			fields.put("info:jmxPort", "9199");
			assertTrue(send("info", "info:save", fields).contains("节点名称不能为空"));
			fields.put("info:location", node);
			String answer = send("info", "info:save", fields);
			assertTrue(answer, answer.contains("failed"));
			assertEquals("local_dual", RestResourcesTest.first("select paramvalue from dualasynnodeparams where paramname = 'com.renribex.dual.client.location' and location = ?", node));
			deleteRow("dualNodeMngNode", node);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除成功"));
			assertEquals(null, RestResourcesTest.first("select location from dualasynnode where location = ?", node));

			open("dualProtocolMngNode", "通讯机协议");
			send("dualProtocolMngNodeList", "dualProtocolMngNodeList:add", null);
			fields.clear();
			fields.put("info:ID", protocol);
			fields.put("info:host", "127.0.0.1");
			fields.put("info:port", "18103");
			assertTrue(send("info", "info:save", fields).contains("保存成功"));
			deleteRow("dualProtocolMngNode", protocol);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select protocolid from dualasynprotocol where protocolid = ?", protocol));
			open("dualRouteMngNode", ">" + queue + "<");
			open("dualGlobalParamNode", ">Location<");
		} finally {
			for (String table : new String[] { "dualasynnode", "dualasynnodeparams" })
				ConsoleTomcatTest.db("delete from " + table + " where location = ?", node);
			ConsoleTomcatTest.db("delete from dualasynpaddress where addressid = ?", queue);
			ConsoleTomcatTest.db("delete from dualasynprotocol where protocolid = ?", protocol);
		}
	}

	/**
	 * Journals and logs of the default nodes: the journal classifications (refused without a name,
	 * one added with an extended field, listed and deleted), the container log config (a key saved
	 * for local_in, a second key left empty refused, the keys deleted and saved again), the journal
	 * data source (a password refused empty), the database operation log (an operation of the test's
	 * user listed and opened) and the store-forward messages (a stored message of the node's loop
	 * listed and opened with its sub-message; its resend refused by the loop's server).
	 */
	@Test
	public void journalsAndLogsGroup() throws Exception {
		String classify = "classify" + System.nanoTime();
		String key = "key" + System.nanoTime();
		String operation = "op" + System.nanoTime();
		ConsoleTomcatTest.db("insert into dblog (operid, opertable, operuser, opertype, opertime)"
				+ " values (?, 'topic', '" + USER + "', 'UPDATE', date_format(now(), '%Y-%m-%d %H:%i:%s'))", operation);
		ConsoleTomcatTest.db("insert into dblog_info (operid, opersql, operparam) values (?, 'update topic set name = ?', 'screens')", operation);
		defaultNodes();
		try {
			refusedOnEmptySave("journalClassifyNode", "流水信息分类名称不能为空");
			open("journalClassifyNode", "流水信息分类");
			send("journalClassifyNodeList", "journalClassifyNodeList:add", null);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("info:name", classify);
			fields.put("info:location", "IN");
			send("info", "info:addExtend", fields);
			fields.put("info:optional:0:check", "on");
			fields.put("info:extends:0:name", "amount");
			send("info", "info:save", fields);
			String classifies = open("journalClassifyNode", ">" + classify + "<");
			assertTrue(classifies.contains(">amount=<"));
			// Its edit view shows the stored extended field.
			Matcher classifyRow = Pattern.compile("id=\"(journalClassifyNodeList:rows:\\d+):[^\"]*\"[^>]*>" + classify + "<").matcher(classifies);
			assertTrue(classifies, classifyRow.find());
			fields.clear();
			fields.put(classifyRow.group(1) + ":check", "on");
			send("journalClassifyNodeList", null, fields);
			send("journalClassifyNodeList", "journalClassifyNodeList:editSel", fields);
			String edit = get("index.iface");
			assertTrue(edit, edit.contains("value=\"amount\""));
			deleteRow("journalClassifyNode", classify);
			send("confirm", "confirm:yes", null);
			assertEquals(null, RestResourcesTest.first("select name from esb2_trans_classify where name = ?", classify));

			open("containerLogConfigNode", "容器日志配置");
			fields.clear();
			fields.put("containerLogConfigNodeList:location", NODE + "1");
			fields.put("containerLogConfigNodeList:path", "logs/business");
			fields.put("containerLogConfigNodeList:open", "true");
			send("containerLogConfigNodeList", "containerLogConfigNodeList:addParam", fields);
			fields.put("containerLogConfigNodeList:keys:0:name", key);
			assertTrue(send("containerLogConfigNodeList", "containerLogConfigNodeList:save", fields).contains("保存成功"));
			String keys = "select paramvalue from esb2_container_log_config where nodeid = 'containerLogConfigNode' and location = 'local_in' and paramname = ?";
			assertEquals(key, RestResourcesTest.first(keys, "buss_key"));
			assertEquals("true", RestResourcesTest.first(keys, "buss_info_status"));
			send("containerLogConfigNodeList", "containerLogConfigNodeList:addParam", fields);
			fields.put("containerLogConfigNodeList:keys:1:name", "");
			assertTrue(send("containerLogConfigNodeList", "containerLogConfigNodeList:save", fields).contains("key值不能为空"));
			fields.put("containerLogConfigNodeList:keys:0:check", "on");
			fields.put("containerLogConfigNodeList:keys:1:check", "on");
			send("containerLogConfigNodeList", "containerLogConfigNodeList:deleteParam", fields);
			fields.remove("containerLogConfigNodeList:keys:0:check");
			fields.remove("containerLogConfigNodeList:keys:1:check");
			fields.remove("containerLogConfigNodeList:keys:0:name");
			fields.remove("containerLogConfigNodeList:keys:1:name");
			assertTrue(send("containerLogConfigNodeList", "containerLogConfigNodeList:save", fields).contains("保存成功"));
			assertEquals(null, RestResourcesTest.first(keys, "buss_key"));

			open("dataSourceNode", "流水数据源");
			fields.clear();
			fields.put("dataSourceNodeList:domain", "ALL");
			assertTrue(send("dataSourceNodeList", "dataSourceNodeList:save", fields).contains("密码不能为空"));

			String list = open("dbLogNode", ">" + USER + "<");
			Matcher link = Pattern.compile("id=\"(dbLogNodeList:rows:\\d+:edit)\"[^>]*objectId&#39;\\]\\.value=&#39;" + operation).matcher(list);
			assertTrue(list, link.find());
			fields.clear();
			fields.put("dbLogNodeList:_idcl", link.group(1));
			fields.put("objectId", operation);
			send("dbLogNodeList", null, fields);
			assertTrue(get("index.iface").contains(">update topic set name = ?<"));

			// A stored message of the test's own with its subscriber's forward, listed by its publish
			// journal number and opened.
			ConsoleTomcatTest.db("insert into topicmessage (original_message_id, publish_journal_no, publisher, service_id, save_time, callback_status, message_status)"
					+ " values (?, 'pub" + operation + "', 'screens', '" + PRIORITY + "', '1700000000000', 'DISABLE', 'STORED')", operation);
			ConsoleTomcatTest.db("insert into topicsubmessage (original_message_id, publish_journal_no, service_id, subscriber, transmit_max_counts, message_status, transmit_counts)"
					+ " values (?, 'pub" + operation + "', '" + PRIORITY + "', 'subscriber', '3', 'STORED', '1')", operation);
			open("messageQueryNode", "存储转发消息");
			fields.clear();
			fields.put("messageQueryNodeList:pubjourid", "pub" + operation);
			send("messageQueryNodeList", "messageQueryNodeList:query", fields);
			list = get("index.iface");
			link = Pattern.compile("id=\"(messageQueryNodeList:rows:\\d+:edit)\"[^>]*>pub" + operation + "<").matcher(list);
			assertTrue(list, link.find() && list.contains(">STORED<"));
			fields.clear();
			fields.put("messageQueryNodeList:_idcl", link.group(1));
			fields.put("objectId", operation);
			send("messageQueryNodeList", null, fields);
			String message = get("index.iface");
			assertTrue(message, message.contains(">subscriber<") && message.contains(">STORED<"));
			assertTrue(send("info", "info:resend", null).contains("重发失败!原因:no operation /Sf/RetryService"));
		} finally {
			ConsoleTomcatTest.db("delete from topicmessage where original_message_id = ?", operation);
			ConsoleTomcatTest.db("delete from topicsubmessage where original_message_id = ?", operation);
			ConsoleTomcatTest.db("delete from esb2_trans_classify_extend where classifyname = ?", classify);
			ConsoleTomcatTest.db("delete from esb2_trans_classify where name = ?", classify);
			ConsoleTomcatTest.db("delete from esb2_container_log_config where nodeid = 'containerLogConfigNode' and location = ?", "local_in");
			ConsoleTomcatTest.db("delete from dblog_info where operid = ?", operation);
			ConsoleTomcatTest.db("delete from dblog where operid = ?", operation);
		}
	}

	/**
	 * Shared jar resources: a delete with none ticked is refused; a jar of the test's own is uploaded
	 * through the inputFile, listed, downloaded byte for byte and deleted through the confirmation.
	 */
	@Test
	public void sharedJarResources() throws Exception {
		String name = "jar" + System.nanoTime() + ".jar";
		byte[] content = jar(name, SERVICE);
		try {
			open("sharedResourceNode", "共享资源");
			String answer = send("jarMain", "jarMain:delete", null);
			assertTrue(answer, answer.contains("请至少选中一条记录"));
			send("jarMain", "jarMain:upload", null);
			get("index.iface");
			upload("jarUpload:file", name, content);
			String list = open("sharedResourceNode", ">" + name + "<");
			Matcher row = Pattern.compile("id=\"(jarMain:rows:\\d+):id\">" + Pattern.quote(name) + "<").matcher(list);
			assertTrue(list, row.find());
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put(row.group(1) + ":check", "on");
			send("jarMain", "jarMain:download", fields);
			Matcher file = Pattern.compile("href=\"/esbconsole/(block/resource/[^\"]*" + Pattern.quote(name) + ")\"").matcher(get("index.iface"));
			assertTrue(file.find());
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + file.group(1)).openConnection();
			c.setRequestProperty("Cookie", cookie);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				for (int b; (b = in.read()) >= 0;)
					got.write(b);
			}
			assertArrayEquals(content, got.toByteArray());
			deleteRow("sharedResourceNode", "jarMain", name);
			assertTrue(send("confirm", "confirm:yes", null).contains("删除[" + name + "]成功"));
			assertEquals(null, RestResourcesTest.first("select resourceid from esb_sharedresource where resourceid = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from esb_sharedresource where resourceid = ?", name);
			new File(TOMCAT + "/webapps/esbconsole/" + name).delete();
		}
	}

	/**
	 * Logs in (a new session), picks the node in the navigation and checks that index.iface now
	 * shows its screen.
	 */
	String open(String nodeId, String label) throws Exception {
		cookie = null;
		HttpURLConnection login = post("login", "username=" + USER + "&password=secret");
		assertTrue(login.getHeaderField("Location").endsWith("index.iface"));
		cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		return pick(nodeId, label);
	}

	/** Picks the node in the navigation of the session's index.iface and checks that it shows its screen. */
	private String pick(String nodeId, String label) throws Exception {
		String page = get("index.iface");
		Matcher link = Pattern.compile("id=\"(nav:groups:\\d+:nodes:\\d+:go)\"[^>]*nodeId&#39;\\]\\.value=&#39;" + nodeId + "&#39;").matcher(page);
		assertTrue(page, link.find());
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("nav:_idcl", link.group(1));
		fields.put("nodeId", nodeId);
		send("nav", null, fields);
		String screen = get("index.iface");
		assertTrue(screen, screen.contains("id=\"" + nodeId + "Panel\"") && screen.contains(label));
		return screen;
	}

	/** Opens the log config screen (a new login) and picks the test's location in its tree. */
	private String pickLogLocation() throws Exception {
		String page = open("logConfigNode", ">" + NODE + "L<");
		Matcher link = Pattern.compile("id=\"(logConfigNodeList:locations:n-\\d+:location)\"[^>]*>" + NODE + "L<").matcher(page);
		assertTrue(page, link.find());
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("logConfigNodeList:_idcl", link.group(1));
		fields.put("locationId", NODE + "L");
		send("logConfigNodeList", null, fields);
		return get("index.iface");
	}

	/** Node management's default nodes: the test's in, kernel and out node, saved. */
	private void defaultNodes() throws Exception {
		open("nodeMngNode", "");
		send("nodeMngNodeList", "nodeMngNodeList:defaultNode", null);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("info:nodeIn", NODE + "1");
		fields.put("info:nodeKernel", NODE + "4");
		fields.put("info:nodeOut", NODE + "2");
		send("info", "info:save", fields);
	}

	/** Opens the node (a new login), goes to its add view and saves the fields. */
	private String add(String nodeId, Map<String, String> fields) throws Exception {
		open(nodeId, "");
		send(nodeId + "List", nodeId + "List:add", null);
		return send("info", "info:save", fields);
	}

	/** Opens the node (a new login), checks the row that shows the key and deletes the checked rows. */
	private String deleteRow(String nodeId, String key) throws Exception {
		return deleteRow(nodeId, nodeId + "List", key);
	}

	/** The same, for a node whose list is the form {@code form}. */
	private String deleteRow(String nodeId, String form, String key) throws Exception {
		String list = open(nodeId, ">" + key + "<");
		Matcher row = Pattern.compile("id=\"(" + form + ":rows:\\d+):[^\"]*\"[^>]*>" + key + "<").matcher(list);
		assertTrue(list, row.find());
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(row.group(1) + ":check", "on");
		return send(form, form + ":delete", fields);
	}

	/** Opens the node, goes to its add view and saves it empty. */
	private void refusedOnEmptySave(String nodeId, String message) throws Exception {
		open(nodeId, "");
		send(nodeId + "List", nodeId + "List:add", null);
		assertTrue(get("index.iface").contains("id=\"info:save\""));
		String answer = send("info", "info:save", null);
		assertTrue(answer, answer.contains(message));
	}

	/** A file sent as ICEfaces' inputFile frame sends it (multipart to uploadHtml). */
	private void upload(String component, String name, String content) throws Exception {
		upload(component, name, content.getBytes("UTF-8"));
	}

	private void upload(String component, String name, byte[] content) throws Exception {
		String b = "screens" + System.nanoTime();
		String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"ice.component\"\r\n\r\n" + component + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"ice.view\"\r\n\r\n" + view + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + name + "\"\r\n\r\n";
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "uploadHtml").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setRequestProperty("Cookie", cookie);
		OutputStream out = c.getOutputStream();
		out.write(head.getBytes("UTF-8"));
		out.write(content);
		out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		out.close();
		assertTrue(c.getResponseCode() == 200);
	}

	/** A form's submit through the bridge, as a click on the button (or link) does it. */
	String send(String form, String button, Map<String, String> fields) throws Exception {
		StringBuilder body = new StringBuilder();
		param(body, "ice.session", session);
		param(body, "ice.view", view);
		param(body, "ice.submit.partial", "false");
		param(body, form, form);
		param(body, "javax.faces.ViewState", "1");
		param(body, "javax.faces.RenderKitId", "ICEfacesRenderKit");
		param(body, "ice.event.type", "onclick");
		if (button != null) {
			param(body, button, "x");
			param(body, "ice.event.target", button);
		}
		if (fields != null) {
			for (Map.Entry<String, String> f : fields.entrySet()) {
				param(body, f.getKey(), f.getValue());
			}
		}
		HttpURLConnection c = post("block/send-receive-updates", body.toString());
		assertTrue("bridge answered " + c.getResponseCode(), c.getResponseCode() == 200);
		return read(c.getInputStream());
	}

	String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		String page = read(c.getInputStream());
		Matcher s = Pattern.compile("session: '([^']*)',view: (\\d+)").matcher(page);
		if (s.find()) {
			session = s.group(1);
			view = s.group(2);
		}
		return page;
	}

	private HttpURLConnection post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		return c;
	}

	private static void param(StringBuilder body, String name, String value) throws Exception {
		body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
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
