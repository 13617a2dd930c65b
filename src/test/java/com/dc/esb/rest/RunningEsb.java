package com.dc.esb.rest;

import static org.junit.Assert.assertTrue;

import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.monitor.dao.ConnectionConfig;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.configMng.nodeMng.DefaultNodeConfig;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The running ESB that the console's admin commands reach: the message server (in this JVM) and
 * {@code ESBStartup IN OUT ROUTER} in a JVM of its own, as the README starts them, and the console
 * started as RestResourcesTest starts it, with what StartJSFServer does past its licence check
 * ({@link #pastLicenceCheck}). The console database holds the default nodes local_in, local_out and
 * local_router on the shipped queues and the centre node {@link #NODE} with its loop, the cluster
 * 127.0.0.1 (rows of this run, removed by {@link #stop}).
 */
public final class RunningEsb {

	/** The centre node of this run. */
	public static final String NODE = "center";

	private static final String QUEUES = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory";

	private static Process esb;

	private RunningEsb() {
	}

	/**
	 * The console's start as ConsoleTomcatTest runs it (its exit held back), then, once it answers,
	 * what StartJSFServer does past its licence check: the console's client with its mailboxes and
	 * listeners, and the default nodes.
	 */
	public static void main(String[] args) throws Exception {
		new Thread(() -> {
			try {
				String login = "http://127.0.0.1:" + System.getProperty("com.dc.esb.tomcat_port") + "/esbconsole/login.jsp";
				for (int i = 0; i < 600; i++) {
					try {
						new URL(login).openStream().close();
						break;
					} catch (Exception e) {
						Thread.sleep(100);
					}
				}
				pastLicenceCheck();
				System.out.println("past the licence check");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		ConsoleTomcatTest.main(args);
	}

	/** StartJSFServer's start past its licence check. */
	public static void pastLicenceCheck() throws Exception {
		ConsumerClient.getInstance().setConfig(ClientConfig.getInstance());
		ConsumerClient.getInstance().startProviderListener(null, ESBConfig.createThreadPool("pool-StartJSFServer-ProviderListener"), null);
		DefaultNodeConfig.getInstance().init();
	}

	/**
	 * The message server, IN, OUT and ROUTER (their output in target/running-esb.log), the console
	 * database's nodes, then the console.
	 */
	public static void start() throws Exception {
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		new StartMOMThread("deploy/mom", null).run();
		File log = new File("target/running-esb.log");
		File[] jars = new File("target").listFiles((dir, name) -> name.endsWith("-startup.jar"));
		esb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=deploy",
				"-Desb.command.port=" + com.dc.esb.container.protocol.Containers.freePort(), "-cp", jars[0].getPath(),
				"com.dc.esb.startup.standalone.ESBStartup", "IN", "OUT", "ROUTER").redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 900 && !(read(log).contains("Start Core-Router Success")
				&& read(log).split("ESB Container is started sucessfully").length > 2); i++) {
			assertTrue("ESBStartup ended, see " + log, esb.isAlive());
			Thread.sleep(100);
		}
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, 'in'), '" + QUEUES + "', 'in.in', '')", NODE);
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, 'out'), '" + QUEUES + "', 'out.in', '')", NODE);
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, 'router'), '" + QUEUES + "', 'router.in', '')", NODE);
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'centre', '1')", NODE);
		ConsoleTomcatTest.db("insert into loopinfo (loopid, loopname, nodeid, loopip, type, mi, ditest, ri, moi) values ('center-1', 'loop', ?, '127.0.0.1', '1', '0', '1', '0', '0')", NODE);
		// As StartJSFServer: the preloaders (the loops' mailboxes) and the console's client with its
		// mailboxes before anything is sent.
		System.setProperty("com.dc.install_path", "deploy/configs/console");
		PreLoaderManager.getInstance().startLoading();
		ConsumerClient.getInstance().setConfig(ClientConfig.getInstance());
		RestResourcesTest.console();
		pastLicenceCheck();
		// The console's node (its setting identify.node, kept while rows are written with db) and its
		// default nodes on those queues, with provider.in and default.out, the default route of a
		// service that the console adds, made current.
		ESBConfig.getConfig().setPoperValue("identify.node", NODE);
		for (String[] node : new String[][] { { "in", "1" }, { "out", "2" }, { "router", "4" } }) {
			for (String param : new String[] { "node.type', '" + node[1], "inner.node.in', '" + NODE + node[0], "inner.node.out', '" + NODE + "router",
					"inner.sessioncount', '5" })
				db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid) values (?, '" + param + "', 'false', '"
						+ NODE + "')", "local_" + node[0]);
			db("insert into configurations_node (location, inaddressid, outaddressid, sessioncount, deliverymode) values (?, '"
					+ NODE + node[0] + "', '" + NODE + "router', '5', '2')", "local_" + node[0]);
		}
		db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, 'provider'), '" + QUEUES + "', 'provider.in', '')", NODE);
		db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, 'default'), '" + QUEUES + "', 'default.out', '')", NODE);
		GlobalParam.getInstance().setCurInLoc("local_in");
		GlobalParam.getInstance().setCurOutLoc("local_out");
		GlobalParam.getInstance().setCurKernelLoc("local_router");
		GlobalParam.getInstance().setRelationship();
	}

	public static void stop() throws Exception {
		try {
			RestResourcesTest.stop();
		} finally {
			esb.destroy();
			esb.waitFor(30, TimeUnit.SECONDS);
			ConsoleTomcatTest.db("delete from paddress where addressid like concat(?, '%')", NODE);
			ConsoleTomcatTest.db("delete from loopinfo where nodeid = ?", NODE);
			ConsoleTomcatTest.db("delete from globalnode where nodeid = ?", NODE);
			for (String table : new String[] { "configurations where location", "configurations_node where location", "paddressext where location",
					"services where location", "mailbox where routername" })
				ConsoleTomcatTest.db("delete from " + table + " like ?", "local\\_%");
		}
	}

	/**
	 * Runs one statement with one value on the console database as ConsoleTomcatTest.db does, but
	 * without reading the console's settings again, so that its node stays set.
	 */
	static void db(String sql, String value) throws Exception {
		Properties p = ConnectionConfig.getConfig().getProperties();
		Connection conn = DriverManager.getConnection(p.getProperty("db.jdbc.url"), p.getProperty("db.jdbc.user"),
				p.getProperty("db.jdbc.password"));
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, value);
			ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	private static String read(File log) throws Exception {
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
