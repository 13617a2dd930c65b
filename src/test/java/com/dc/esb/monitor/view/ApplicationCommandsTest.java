package com.dc.esb.monitor.view;

import static org.junit.Assert.assertTrue;

import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.rest.RunningEsb;
import com.dc.esb.security.DefaultEsbSubject;
import com.dc.esb.security.EsbAuthClient2;
import com.dc.esb.security.launcher.SecurityLauncher;
import com.dc.esb.security.principals.ChannelBasicPrincipal;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.esb.startup.standalone.FlowLauncherMain;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's commands to FLOW, SECURITY and STOREFORWARD, through the console's own code: the
 * message server (in this JVM), ESBStartup IN OUT ROUTER (RunningEsb's, its router with the route of
 * the store-forward node's loop), each application on a copy of its install root in a JVM of its own
 * behind its licence check ({@link #main}), and the console past its licence check (RunningEsb's
 * main) with a centre node and its loop center-1. The console
 * database holds the default nodes local_in, local_out and local_router, the flow node local_flowc
 * and the security node securitySrv of the screens' nodes (rows of this run, removed at the end).
 */
public class ApplicationCommandsTest {

	private static final File ROOT = new File("target/app-commands");
	private static final String TOMCAT = "deploy/middleware/tomcat";
	/**
	 * Every row and node id of the run derives from this value, so stop can remove them by prefix.
	 */
	private static final String NODE = "apps" + System.nanoTime();
	private static final String QUEUES = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory";
	private static final List<Process> processes = new ArrayList<Process>();

	/** An application behind its licence check, its exit held back: flow, security or storeforward and its install root. */
	public static void main(String[] args) throws Exception {
		// Every permission is granted and only exit is refused. An exit call throws instead of
		// ending the JVM, and threads already started keep running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		if (args[0].equals("flow")) {
			FlowLauncherMain.main(new String[] { args[1] });
		} else if (args[0].equals("security")) {
			// Both roots are set before the launcher's thread starts, so the thread sees them.
			MyLogHelper.getFactory().setRoot(args[1] + "/log4j.properties");
			ESBConfig.setRoot(args[1]);
			new Thread(new SecurityLauncher()).start();
		} else {
			ContainerLauncherMain.main(new String[] { args[1] });
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The rows are written before anything starts, so the console reads them on its first
		// load.
		ConsoleTomcatTest.db("insert into esb_users (username, password) values (?, md5('secret'))", ConsoleScreensTest.USER);
		defaultNodes(NODE);
		// node.type 8 and 32 make local_flowc and securitySrv the nodes of the token assignment
		// and client security screens.
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid) values (?, 'node.type', '8', 'false', 'tokenAssignNode')", "local_flowc");
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid) values (?, 'node.type', '32', 'false', 'clientSecrNode')", "securitySrv");
		// A centre global node (type 1) with loop center-1 on 127.0.0.1.
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'centre', '1')", NODE);
		ConsoleTomcatTest.db("insert into loopinfo (loopid, loopname, nodeid, loopip, type, mi, ditest, ri, moi) values ('center-1', 'loop', ?, '127.0.0.1', '1', '0', '1', '0', '0')", NODE);

		System.setProperty("com.dc.esb.deploy_path", "deploy");
		// run() is called on this thread, so the message server on 4141 is up before any process
		// is forked.
		new StartMOMThread("deploy/mom", null).run();
		// Each run works on fresh copies of the install roots. The applications write
		// flowctrl_conf.xml and mxsd_process.properties there, and the tests read those files.
		FileUtils.deleteDirectory(ROOT);
		// The ESB's process joins the forked ones, so stop destroys it too.
		processes.add(RunningEsb.esb(NODE + "S-1"));
		String cp = "target/classes" + File.pathSeparator + "target/lib/*" + File.pathSeparator + "target/test-classes";
		for (String app : new String[] { "flow", "security", "storeforward" }) {
			FileUtils.copyDirectory(new File("deploy/configs/" + app), new File(ROOT, app));
			// Each application's JVM runs this class's main with the application's name and the
			// absolute path of its copy.
			fork(app, "-Djava.security.manager=allow", "-cp", cp, ApplicationCommandsTest.class.getName(), app, new File(ROOT, app).getAbsolutePath());
		}
		File console = fork("console", "-Djava.security.manager=allow", "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"--add-opens=java.desktop/java.beans=ALL-UNNAMED", "--add-opens=java.base/java.lang.ref=ALL-UNNAMED", "--add-opens=java.base/java.text=ALL-UNNAMED",
				"-Dcom.dc.install_path=deploy/configs/console", "-DCATALINA_HOME=" + TOMCAT, "-Dcatalina.home=" + TOMCAT,
				"-Dcatalina.base=" + TOMCAT, "-cp", "deploy/configs/console" + File.pathSeparator
						+ TOMCAT + "/webapps/esbconsole/WEB-INF/classes" + File.pathSeparator + cp, "com.dc.esb.rest.RunningEsb");
		// This waits up to 1200 × 100 ms = 2 minutes for the store-forward log line, ports 9701
		// and 9611 and the console's line. A process that dies fails at once instead of waiting
		// the loop out.
		for (int i = 0; i < 1200 && !(read(new File(ROOT, "storeforward.log")).contains("ESB Container is started sucessfully") && listens(9701) && listens(9611)
				&& read(console).contains("past the licence check")); i++) {
			for (Process p : processes)
				assertTrue("a process ended, see the logs in " + ROOT, p.isAlive());
			Thread.sleep(100);
		}
		// Only the console's line is asserted after the loop. A container still starting shows up
		// in the test that uses it.
		assertTrue("the console did not start, see " + console, read(console).contains("past the licence check"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The locations end in ", " because stop puts its "?" right after them.
		stop(processes, NODE, "'local_flowc', 'securitySrv', ");
		ConsoleTomcatTest.db("delete from esb2_flow_ctrl where channelid = ?", NODE);
		ConsoleTomcatTest.db("delete from esb2_client_secr where clientname = ?", NODE);
	}

	/** Token assignment: FLOW keeps the tokens of a channel's row (all services) under its dimension immuneChannelid. */
	@Test
	public void tokenAssignmentReachesTheFlowServer() throws Exception {
		ConsoleScreensTest screens = new ConsoleScreensTest();
		screens.open("tokenAssignNode", "");
		screens.send("tokenAssignNodeList", "tokenAssignNodeList:add", null);
		String answer = screens.send("info", "info:save", fields("info:channelId", NODE, "info:serviceId", "", "info:tokenTotalQuantity", "50"));
		assertTrue(answer, answer.contains("保存成功!") && !answer.contains("警告"));
		String kept = read(new File(ROOT, "flow/conf/flowcontrol/autobak/flowctrl_conf.xml"));
		// (?s) lets .* span the file's lines. Whitespace is allowed between the dimension, keyword
		// and tokenTotal tags.
		assertTrue(kept, kept.matches("(?s).*<dimension name=\"immuneChannelid\">\\s*<keyword name=\"" + NODE + "\">\\s*<tokenTotal>50<.*"));
	}

	/** Client security: the security node takes the new client, which then logs in with its password. */
	@Test
	public void clientSecurityReachesTheSecurityNode() throws Exception {
		ConsoleScreensTest screens = new ConsoleScreensTest();
		screens.open("clientSecrNode", "");
		screens.send("clientSecrNodeList", "clientSecrNodeList:add", null);
		String answer = screens.send("info", "info:save", fields("info:clientName", NODE, "info:authType", "normal", "info:authMode", "basic",
				"info:password", "secret", "info:sessionOutTime", "30"));
		assertTrue(answer, answer.contains("保存成功"));
		// The client logs in on the security node's ports 9611 and 9612 with the password saved
		// through the screen.
		assertTrue(new EsbAuthClient2("127.0.0.1", 9611, 9612, null, null, null, null, false)
				.connect(new DefaultEsbSubject(new ChannelBasicPrincipal(NODE, "secret"))));
	}

	/**
	 * A store-forward node's loop (globalService/addLoop): the store-forward container takes
	 * REGISTER_LOOP (its cluster becomes the loop) and OUT the loop's store-forward mailboxes.
	 */
	@Test
	public void aStoreForwardLoopIsRegisteredWithTheStoreForwardNode() throws Exception {
		// Type 7 makes NODE + "S" a store-forward global node. Loop id 1 then gives cluster NODE +
		// "S-1", the name the ESB was started with.
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (concat(?, 'S'), 'storeforward', '7')", NODE);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/esbconsole/rest/globalService/addLoop").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(("nodeid=" + NODE + "S&nodetype=7&ip=127.0.0.1&loopname=sf&looptype=0&loopid=1").getBytes(StandardCharsets.UTF_8));
		out.close();
		String answer = IOUtils.toString(c.getInputStream(), "UTF-8");
		assertTrue(answer, answer.contains("true"));
		String config = read(new File(ROOT, "storeforward/conf/mxsd_process.properties"));
		assertTrue(config, config.contains("cluster.identify=" + NODE + "S-1"));
	}

	/** The default nodes local_in, local_out and local_router of the console's start, on queues of addresses <node>1, 2 and 4. */
	static void defaultNodes(String node) throws Exception {
		// Each entry holds a location, its type and address suffix, and its queue. inner.node.out
		// of all three is the router's address <node>4.
		String[][] nodes = { { "local_in", "1", "in.in" }, { "local_out", "2", "out.in" }, { "local_router", "4", "router.in" } };
		for (String[] n : nodes) {
			ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) values (?, '" + QUEUES + "', '" + n[2] + "', '')", node + n[1]);
			// Each string is "param', 'value" and fills the quoted pair of the statement.
			for (String p : new String[] { "node.type', '" + n[1], "inner.node.in', '" + node + n[1], "inner.node.out', '" + node + "4", "inner.sessioncount', '1" })
				ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype) values (?, '" + p + "', 'false')", n[0]);
		}
	}

	/**
	 * Stops the processes, then removes the test's user, the rows of the default nodes and the
	 * locations given ('location', ... each followed by a comma), and the node's addresses, global
	 * nodes and loops.
	 */
	static void stop(List<Process> processes, String node, String locations) throws Exception {
		// Each process gets up to 30 seconds to end before the next is destroyed.
		for (Process p : processes) {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
		ConsoleTomcatTest.execute("delete from esb_users where username = ?", ConsoleScreensTest.USER);
		// The trailing "?" is bound to "", so the IN list always ends with an empty string. A
		// locations argument that ends in a comma stays valid, and so does an empty one.
		for (String table : new String[] { "configurations where location", "paddressext where location", "services where location", "mailbox where routername" })
			ConsoleTomcatTest.execute("delete from " + table + " in ('local_in', 'local_out', 'local_router', " + locations + "?)", "");
		// '_' matches one character: the addresses <node>1, <node>2 and <node>4.
		ConsoleTomcatTest.execute("delete from paddress where addressid like concat(?, '_')", node);
		// '%' also takes the NODE + "S" rows of the store-forward test.
		ConsoleTomcatTest.execute("delete from loopinfo where nodeid like concat(?, '%')", node);
		ConsoleTomcatTest.execute("delete from globalnode where nodeid like concat(?, '%')", node);
	}

	/**
	 * Names and values alternate and keep their order. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static Map<String, String> fields(String... pairs) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			fields.put(pairs[i], pairs[i + 1]);
		return fields;
	}

	/** A JVM of its own (deploy path deploy), its output in ROOT/name.log. */
	private static File fork(String name, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Dcom.dc.esb.deploy_path=deploy");
		// Each JVM gets a command port of its own, so the forked processes do not collide on it.
		cmd.add("-Desb.command.port=" + com.dc.esb.container.protocol.Containers.freePort());
		for (String a : args)
			cmd.add(a);
		ROOT.mkdirs();
		File log = new File(ROOT, name + ".log");
		// stderr goes into the same log the start loop searches.
		processes.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start());
		return log;
	}

	/**
	 * A connect that succeeds means something listens. The socket is closed at once.
	 */
	private static boolean listens(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String read(File file) throws Exception {
		// A file not yet written reads as "", so the start loop can poll before a log exists.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
