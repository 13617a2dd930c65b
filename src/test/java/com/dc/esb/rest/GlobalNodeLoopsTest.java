package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.startup.standalone.JournalLauncherMain;
import com.dc.esb.startup.standalone.MonitorAppLauncherMain;
import com.dc.esb.startup.standalone.ReversalLauncherMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A loop of a journal, a monitor and a reversal node added and deleted over the console's REST
 * (globalService/addLoop, deleteLoop), and a centre node's added, with the ESB and the console of RunningEsb, and JOURNAL,
 * MONITOR and REVERSAL (copies of their install roots) as ESBStartup runs them past its licence check: each
 * application takes the console's REGISTER_LOOP (and the journal store's mailbox,
 * UPDATE_CLIENT_CONFIG) on router.admin with the selector of its location and saves the loop as its
 * cluster; the loop is stored once it answers (through the router, which a user gives the loop's
 * route), and deleted once it takes UNREGISTER_LOOP.
 */
public class GlobalNodeLoopsTest {

	/**
	 * A fresh temporary root per class run; each application's install copy and its log file live
	 * under it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The prefix of every node and loop id of this run, so the prefix deletes in stop() remove
	 * this run's rows and no others.
	 */
	private static final String NODE = "loops" + System.nanoTime();

	private static final List<Process> applications = new ArrayList<Process>();

	@BeforeClass
	public static void start() throws Exception {
		// These are the loop ids the tests create: the node id plus "-1", from loopid=1 in each
		// add request.
		RunningEsb.start(NODE + "journal-1", NODE + "monitor-1", NODE + "reversal-1", NODE + "centre-1");
		for (String app : new String[] { "journal", "monitor", "reversal" }) {
			File root = new File(tmp.getRoot(), app);
			// Each application runs on its own copy, so it saves the loop into that copy's
			// conf/mxsd_process.properties, which the test reads, and deploy/configs stays as it
			// is.
			FileUtils.copyDirectory(new File("deploy/configs/" + app), root);
			String launcher = (app.equals("journal") ? JournalLauncherMain.class : app.equals("monitor") ? MonitorAppLauncherMain.class
					: ReversalLauncherMain.class).getName();
			// A separate JVM on this test's classpath, with its output and errors merged into
			// <app>.log, which log() reads.
			applications.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=deploy",
					"-cp", System.getProperty("java.class.path"), launcher, root.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), app + ".log")).start());
		}
		// Waits at most 600 × 100 ms = 60 s for all three start messages. It never fails here: a
		// late start shows up in the test assertions, which carry the log.
		for (int i = 0; i < 600 && !(log("journal").contains("Start listeners successfully") && log("monitor").contains("started on port")
				&& log("reversal").contains("Start listeners successfully")); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Every process is stopped and waited for before its rows are deleted.
		for (Process p : applications) {
			p.destroy();
			p.waitFor();
		}
		ConsoleTomcatTest.db("delete from loopinfo where nodeid like concat(?, '%')", NODE);
		ConsoleTomcatTest.db("delete from globalnode where nodeid like concat(?, '%')", NODE);
		ConsoleTomcatTest.db("delete from esb2_container_log_config where nodeid like concat(?, '%')", NODE);
		// Loop policies are keyed by loop id, and every loop id of this run also begins with NODE.
		ConsoleTomcatTest.db("delete from loopcontrolpolicy where loopid like concat(?, '%')", NODE);
		RunningEsb.stop();
	}

	@Test
	public void journalNodesLoopIsRegisteredWithTheJournalApplication() throws Exception {
		loopAddedAndDeleted("journal", "2");
	}

	@Test
	public void monitorNodesLoopIsRegisteredWithTheMonitorApplication() throws Exception {
		loopAddedAndDeleted("monitor", "5");
	}

	@Test
	public void reversalNodesLoopIsRegisteredWithTheReversalApplication() throws Exception {
		loopAddedAndDeleted("reversal", "6");
	}

	/**
	 * A centre node's loop (addLoopOnlyCenterNode), the node's container log config read and sent to
	 * local_in and local_out through it: IN, OUT and ROUTER take the loop as their cluster, and it is
	 * stored with the default cluster policy. (Its delete empties ROUTER's routes, see the README.)
	 */
	@Test
	public void centreNodesLoopIsRegisteredWithInOutAndRouter() throws Exception {
		String node = NODE + "centre";
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'node', '1')", node);
		for (String row : new String[] { "'log_save_path', 'log/business'", "'buss_info_status', 'true'", "'buss_key', 'h32key'" })
			ConsoleTomcatTest.db("insert into esb2_container_log_config (location, paramname, paramvalue, nodeid) values ('local_in', " + row + ", ?)", node);
		// loopid=1 makes the stored loop id node + "-1", which the properties check below expects.
		String added = RestResourcesTest.send("POST", "globalService/addLoopOnlyCenterNode", "nodeid=" + node + "&nodetype=1&ip=127.0.0.1&loopname=loop&looptype=&loopid=1");
		assertTrue(added, added.contains("\"message\": \"true\""));
		// The loop's policy rows match the default policy's rows in number.
		assertEquals(RestResourcesTest.first("select count(*) from loopcontrolpolicy where loopid = ?", "default"),
				RestResourcesTest.first("select count(*) from loopcontrolpolicy where loopid = ?", node + "-1"));
		for (String app : new String[] { "in", "out", "router" }) {
			String settings = new String(Files.readAllBytes(RunningEsb.deployed("configs/" + app + "/conf/mxsd_process.properties").toPath()), StandardCharsets.UTF_8);
			assertTrue(settings, settings.matches("(?s).*cluster.identify ?= ?" + node + "-1\\s.*"));
		}
	}

	private static void loopAddedAndDeleted(String app, String type) throws Exception {
		// The node type is "2", "5" or "6", one per application; it is sent again as nodetype on
		// add and delete.
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'node', '" + type + "')", NODE + app);
		String added = RestResourcesTest.send("POST", "globalService/addLoop", "nodeid=" + NODE + app + "&nodetype=" + type
				+ "&ip=127.0.0.1&loopname=loop&looptype=&loopid=1");
		assertTrue(added + log(app), added.contains("\"message\": \"true\""));
		String settings = new String(Files.readAllBytes(new File(tmp.getRoot(), app + "/conf/mxsd_process.properties").toPath()), StandardCharsets.UTF_8);
		// (?s) lets .* cross newlines. The \s after the id stops a longer value such as "...-10"
		// from matching.
		assertTrue(settings, settings.matches("(?s).*cluster.identify ?= ?" + NODE + app + "-1\\s.*"));
		String deleted = RestResourcesTest.get("globalService/deleteLoop?loopid=" + NODE + app + "-1&nodetype=" + type, 200);
		assertTrue(deleted + log(app), deleted.contains("\"message\": \"true\""));
	}

	private static String log(String app) throws Exception {
		File log = new File(tmp.getRoot(), app + ".log");
		// Empty until the application has created its log.
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
