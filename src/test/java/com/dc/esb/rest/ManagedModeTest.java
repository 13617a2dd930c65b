package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.server.LogConfigInitInvoker;
import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IN, OUT and ROUTER in managed mode (esb.management=true, identify.node of the console's node),
 * started after the console as a user starts them (RunningEsb.managed): as it is ready IN asks the
 * console (adminSrv) for its configuration, the console answers from its database with its invoker
 * of each code, and IN keeps what the answer holds, in the form that its invoker of the code reads;
 * its demo channel, from the files that a managed node reads, answers a frame as in standalone mode.
 */
public class ManagedModeTest {

	/** The rows of this run. */
	private static final String NAME = "managed" + System.nanoTime() % 100000000;

	/** The TCP protocol of the channel {@link #NAME} that the console's database holds, and its port. */
	private static final String PROTOCOL = "p" + NAME;
	private static int port;

	/** The log settings that the console holds for IN: its own, its alarms' logger at DEBUG. */
	private static String log4j;

	@BeforeClass
	public static void start() throws Exception {
		log4j = new String(Files.readAllBytes(Paths.get("deploy/configs/in/log4j.properties")), StandardCharsets.UTF_8)
				+ "log4j.logger.com.dc.esb.monitor.impls.client.UpdateMonitorTargetInvoker=DEBUG\n#" + NAME + "\n";
		ConsoleTomcatTest.db("replace into esb2_log_log4jconfig (locationid, configtype, configinfo) values ('local_in', 'database', ?)", log4j);
		ConsoleTomcatTest.db("insert into topic (topic_id, name, service, callback, subscriber, redelivery, retry, publisher, retryinterval, status, maxlen, dynamic, identifier)"
				+ " values (?, 'topic', 'demo_service', 'cb', 'a,b', '0', '3', 'p', '60', '1', '1024', '0', '')", NAME);
		ConsoleTomcatTest.db("insert into esb_ftptransform (name, firsttime, period, status, hostname, port, username, password, destpath, remotepath, split, matchrule,"
				+ " filematchimpl, transfer, channelid, serverid, notifysys, enddo, savetofile) values (?, '2099-01-01', '60', '1', '127.0.0.1', 21, 'u', 'p', '/in',"
				+ " '/out', false, '*', '', 'default', 'c', 's', false, 'e', false)", NAME);
		ConsoleTomcatTest.db("insert into rta_alarm (name, content) values (?, '{\"type\":\"t\",\"target\":\"tg\",\"value\":\"1\","
				+ "\"dims\":{\"channel\":\"c\",\"channelSys\":\"cs\",\"service\":\"s\",\"serviceSys\":\"ss\",\"loop\":\"l\"}}')", NAME);
		ConsoleTomcatTest.db("insert into threadpool (name, maxnum, cornum, taskquenum, maxidletime, timeunit) values (?, '8', '2', '100', '60', 'SECONDS')", NAME);
		ConsoleTomcatTest.db("insert into esb2_flow_ctrl_dimension (dimensionid, dimension, priority, type, used) values (?, '" + NAME + "', '7', '0', 'true')", NAME);
		// a TCP channel of local_in, as the channel screen stores it, on its protocol of a port of its own
		port = Containers.freePort();
		ConsoleTomcatTest.db("insert into protocolbind (protocolid, bindtype, binduri, nodeid, responseadapter) values ('" + PROTOCOL + "', 'TCPChannelConnector', ?, 'center',"
				+ " 'default_protocolAdapter_res_in')", read(Paths.get("deploy/configs/in/protocol/autobak/configurations/demo_in.xml")).replace("demo_in", PROTOCOL).replace("9101", String.valueOf(port)));
		ConsoleTomcatTest.db("insert into bindmap (serviceid, location, version, type, protocolid, maptype, nodeid) values (?, 'local_in', '', 'CHANNEL', '" + PROTOCOL
				+ "', 'request', 'center')", NAME);
		ConsoleTomcatTest.db("insert into dataadapter (dataadapterid, dataadapter, adaptertype, nodeid) values (?, 'demo_channel_flow', 'IN', 'center')", NAME);
		// IN's parameters on the console's node and the channel's queues, stored after the start has cleared those of local_in
		String param = "insert into configurations (location, paramname, paramvalue, paramtype, nodeid) values ('local_in', '%s', 'false', ?)";
		RunningEsb.managedRows = new String[][] { { String.format(param, "node.type', '1"), RunningEsb.NODE }, { String.format(param, NAME + "', 'yes"), RunningEsb.NODE },
				{ "insert into services (name, location, outaddressid, inaddressid, sessioncount, deliverymode, type, nodeid)"
						+ " values (?, 'local_in', 'router.in', 'in.in', '5', '1', 'CHANNEL', 'center')", NAME } };
		RunningEsb.managed = new String[] { "in", "out", "router" };
		RunningEsb.start();
		// IN's loads of its alarms, its bindings and its properties
		for (int i = 0; i < 1200 && !(log().contains("添加监控高级告警维度[" + NAME + "]成功") && log().contains("[in] LoadPBMInvoker - Load bindMap")
				&& read("configs/in/conf/mxsd_process.properties").contains(NAME)); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.managed = new String[0];
		RunningEsb.managedRows = new String[0][];
		try {
			RunningEsb.db("delete from protocolbind where protocolid = ?", PROTOCOL);
			RunningEsb.db("delete from esb2_log_log4jconfig where locationid = ?", "local_in");
			for (String table : new String[] { "topic where topic_id", "esb_ftptransform where name", "rta_alarm where name", "threadpool where name",
					"esb2_flow_ctrl_dimension where dimensionid", "bindmap where serviceid", "dataadapter where dataadapterid", "ESB_PROJECTS where id", "esb_publicresource where projectid" })
				RunningEsb.db("delete from " + table + " = ?", NAME);
		} finally {
			RunningEsb.stop();
		}
	}

	@Test
	public void inLoadsItsConfigurationFromTheConsoleAndAnswersAFrame() throws Exception {
		assertTrue(read("configs/in/conf/mxsd_process.properties").contains(NAME + " = yes"));
		String answer = frame(9101);
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000055.*"));
	}

	/**
	 * The channel's protocol, started as the console's answer to LOAD_PBM brings it, leads a frame to
	 * the channel's flow, which asks for the channel's identification rule (none stored).
	 */
	@Test
	public void aChannelOfTheConsolesDatabaseIsServed() throws Exception {
		String answer = frame(port);
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000045.*<" + NAME + ">.*"));
	}

	@Test
	public void theLogSettingsReplaceInsOwn() throws Exception {
		assertEquals(log4j, read("configs/in/log4j.properties"));
	}

	/** The console's answer to LOGCONFIG_INIT_COMMAND for a location whose id holds a backslash: its settings as stored. */
	@Test
	public void theLogSettingsOfALocationWithABackslashAreFound() throws Exception {
		String location = "in\\" + NAME;
		ConsoleTomcatTest.db("insert into esb2_log_log4jconfig (locationid, configtype, configinfo) values (?, 'database', '#" + NAME + "')", location);
		try {
			DataSerializable ask = new DataSerializable();
			ask.setProperty("LocationId", location);
			DataSerializable answer = DataSerializable.toObject(new LogConfigInitInvoker().invoke(DataSerializable.toBytes(ask), null));
			assertEquals("#" + NAME, answer.getProperty("Log4jConfigContent"));
		} finally {
			RunningEsb.db("delete from esb2_log_log4jconfig where locationid = ?", location);
		}
	}

	@Test
	public void theTopicsAreKeptAsTheContainerKeepsThem() throws Exception {
		String topics = read("configs/in/topic/topicManager.xml");
		assertTrue(topics, topics.contains("<id>" + NAME + "</id>") && topics.contains("<reciver>b</reciver>") && topics.contains("<dynamicFlag>0</dynamicFlag>"));
	}

	@Test
	public void theFileTransferIsScheduledAndTheAlarmAdded() throws Exception {
		assertTrue(log().contains("ScanTask [" + NAME + "]  already started !"));
		assertTrue(log().contains("添加监控高级告警维度[" + NAME + "]成功"));
	}

	@Test
	public void theThreadPoolIsAdded() throws Exception {
		String pools = read("configs/in/protocol/autobak/threadPool.xml");
		assertTrue(pools, pools.matches("(?s).*<pool [^>]*coreSize=\"2\"[^>]*id=\"" + NAME + "\".*"));
	}

	/**
	 * A public resource added through REST (UPDATE_PUBLIC_RESOURCE, a project of the console's node)
	 * reaches OUT and IN: each fetches the project's files from the console's address that the push
	 * names; a managed start asks the console under the load's code alone.
	 */
	@Test
	public void aPublicResourceAddedThroughRestReachesOutAndIn() throws Exception {
		// the console's address and port, as its catalina.properties sets them (here Tomcat embedded)
		System.setProperty("com.dc.esb.tomcat_address", "127.0.0.1");
		System.setProperty("com.dc.esb.tomcat_port", RestResourcesTest.base.replaceAll(".*:(\\d+)/.*", "$1"));
		RunningEsb.db("insert into ESB_PROJECTS (id, name, nodeid) values (?, id, 'center')", NAME);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip)) {
			entries.putNextEntry(new ZipEntry("conf/" + NAME + ".properties"));
			entries.write("a=1".getBytes(StandardCharsets.UTF_8));
		}
		HttpURLConnection conn = MonitorResourcesTest.upload("publicResource/addPublicResource", NAME, zip.toByteArray());
		String answer = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(answer, answer.contains("下发公共资源成功"));
		for (String app : new String[] { "in", "out" })
			assertEquals("a=1", read("configs/" + app + "/projects/" + NAME + "/resource/conf/" + NAME + ".properties"));
		assertFalse(log().contains("[UPDATE_PUBLIC_RESOURCE]"));
	}

	/**
	 * The console's priorities, in the form that the node's invoker reads (here in the console's JVM),
	 * are the token manager's local priority, which IN saved as it started.
	 */
	@Test
	public void theFlowControlPrioritiesAreTheNodesLocalOnes() throws Exception {
		String saved = read("configs/in/conf/flowcontrol/autobak/flowctrl_conf_local.xml");
		assertTrue(saved, saved.matches("(?s).*<priority>[^<]*\\b" + NAME + "\\|true\\b.*"));
		byte[] answer = new com.dc.esb.monitor.impls.server.LoadFlowControlPriorityInvoker().invoke("local_in".getBytes(StandardCharsets.UTF_8), null);
		new com.dc.esb.monitor.impls.client.LoadFlowControlPriorityInvoker().autoRun(answer, null);
		for (DimensionBean dimension : TokenServerContainerFactory.getInstance().getTokenServerContainer().getTokenManager().getLocalTokenPriority())
			if (dimension.getName().equals(NAME)) {
				assertEquals("7", dimension.getPriority());
				assertTrue(dimension.isAvailable());
				return;
			}
		throw new AssertionError(NAME + " not among the priorities");
	}

	private static String read(String path) throws Exception {
		return read(RunningEsb.deployed(path).toPath());
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	private static String log() throws Exception {
		return new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
	}

	/** A frame sent to a port of IN, and the answer. */
	static String frame(int port) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write("00000016<req>hello</req>".getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			return buf.toString("UTF-8");
		}
	}
}
