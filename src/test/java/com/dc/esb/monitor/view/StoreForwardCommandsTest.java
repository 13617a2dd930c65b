package com.dc.esb.monitor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.StoreForwardServiceTest;
import com.dc.esb.rest.RestResourcesTest;
import com.dc.esb.rest.RunningEsb;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.esb.startup.standalone.StartMOMThread;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's commands to the store-forward node: the message query's resend and stop
 * (REST messageQuery, STOREFORWARD through the loop of the store-forward node) and the scanner status
 * screen (LOAD_ and UPDATE_STOREFORWARD_SCANNER_STATUS through the loop of the console's node). The message server and STOREFORWARD run here, STOREFORWARD behind its licence check on a
 * copy of its install root laid out as in deploy/, and publishes requests of the topic demo_topic
 * (subscriber demo_service, of OUT) as StoreForwardIdentifyService hands them on; ESBStartup IN OUT
 * ROUTER (its router with the routes of the two loops) and the console past its
 * licence check (RunningEsb's main, its node the test's) run in JVMs of their own. Rows of this run
 * are removed at the end.
 */
public class StoreForwardCommandsTest {

	private static final File DEPLOY = new File("target/sf-commands");
	private static final String CLASSES = "middleware/tomcat/webapps/esbconsole/WEB-INF/classes";
	private static final String TOMCAT = "deploy/middleware/tomcat";
	private static final String NODE = "sf" + System.nanoTime();
	private static final String RUN = "127.0.0.1-local_in-" + System.nanoTime() + "-";
	private static final List<Process> processes = new ArrayList<Process>();

	@BeforeClass
	public static void start() throws Exception {
		ConsoleTomcatTest.db("insert into esb_users (username, password) values (?, md5('secret'))", ConsoleScreensTest.USER);
		ApplicationCommandsTest.defaultNodes(NODE);
		// of the console's node (its identify.node), as a user stores them
		ConsoleTomcatTest.db("update configurations set nodeid = ? where location in ('local_in', 'local_out', 'local_router')", NODE);
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'centre', '1')", NODE);
		ConsoleTomcatTest.db("insert into loopinfo (loopid, loopname, nodeid, loopip, type, mi, ditest, ri, moi) values (concat(?, '-1'), 'loop', '" + NODE + "', '127.0.0.1', '1', '0', '1', '0', '0')", NODE);
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (concat(?, 'S'), 'storeforward', '7')", NODE);
		ConsoleTomcatTest.db("insert into loopinfo (loopid, loopname, nodeid, loopip, type, mi, ditest, ri, moi) values (concat(?, 'S-1'), 'sf', '" + NODE + "S', '127.0.0.1', '1', '0', '1', '0', '0')", NODE);
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		new StartMOMThread("deploy/mom", null).run();
		processes.add(RunningEsb.esb(NODE + "-1", NODE + "S-1"));
		String cp = "target/classes" + File.pathSeparator + "target/lib/*" + File.pathSeparator + "target/test-classes";
		File console = new File(DEPLOY.getParentFile(), "sf-commands-console.log");
		processes.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.manager=allow",
				"--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.desktop/java.beans=ALL-UNNAMED",
				"--add-opens=java.base/java.lang.ref=ALL-UNNAMED", "--add-opens=java.base/java.text=ALL-UNNAMED",
				"-Dcom.dc.esb.deploy_path=deploy", "-Dcom.dc.install_path=deploy/configs/console", "-Didentify.node=" + NODE,
				"-DCATALINA_HOME=" + TOMCAT, "-Dcatalina.home=" + TOMCAT, "-Dcatalina.base=" + TOMCAT, "-cp", "deploy/configs/console"
						+ File.pathSeparator + TOMCAT + "/webapps/esbconsole/WEB-INF/classes" + File.pathSeparator + cp,
				RunningEsb.class.getName()).redirectErrorStream(true).redirectOutput(console).start());
		FileUtils.deleteDirectory(DEPLOY);
		File root = new File(DEPLOY, "configs/storeforward");
		FileUtils.copyDirectory(new File("deploy/configs/storeforward"), root);
		FileUtils.copyDirectory(new File("deploy", CLASSES), new File(DEPLOY, CLASSES));
		ContainerLauncherMain.main(new String[] { root.getPath() });
		for (int i = 0; i < 1200 && !(ContainerLauncher.getStartedTimeStamp() != 0 && read(console).contains("past the licence check")); i++) {
			for (Process p : processes)
				assertTrue("a process ended, see " + console, p.isAlive());
			Thread.sleep(100);
		}
		assertTrue("the console did not start, see " + console, read(console).contains("past the licence check"));
	}

	@AfterClass
	public static void stop() throws Exception {
		ApplicationCommandsTest.stop(processes, NODE, "");
		for (String table : new String[] { "topicmessage", "topicsubmessage" })
			ConsoleTomcatTest.execute("delete from " + table + " where publish_journal_no like concat(?, '%')", RUN);
	}

	@Test
	public void theScannerStatusIsShownStoppedAndStarted() throws Exception {
		assertShown(">运行中<", scanner(null));
		try {
			assertShown("路" + NODE + "-1的状态更新成功!", scanner("stop"));
			String id = publish();
			Thread.sleep(2000);
			assertEquals("STORED 0", row("concat_ws(' ', message_status, transmit_counts) from topicsubmessage", id));
			assertShown(">已停止<", scanner(null));
		} finally {
			assertShown("路" + NODE + "-1的状态更新成功!", scanner("start"));
		}
		assertEquals("SUCCESS", awaitStatus(publish()));
	}

	/**
	 * With the timer off, two requests wait: the message query lists each with its sub-message; one
	 * is stopped (FAILED), the other resent (forwarded, SUCCESS); a message that the store doesn't
	 * hold is refused.
	 */
	@Test
	public void aSubMessageIsStoppedAndAnotherResent() throws Exception {
		scanner("stop");
		try {
			String stopped = publish();
			String resent = publish();
			for (String id : new String[] { stopped, resent }) {
				String listed = rest("getMessage?pubjourid=" + id);
				assertTrue(listed, listed.contains("\"pubjourid\": \"" + row("publish_journal_no from topicmessage", id) + "\"")
						&& listed.contains("\"subscriber\": \"demo_service\"") && listed.contains("\"messagestatus\": \"STORED\""));
			}
			assertShown("消息重发停止成功", rest("stopForward?pubjourid=" + stopped + "&id=" + stopped));
			assertEquals("FAILED", row("message_status from topicsubmessage", stopped));
			assertShown("消息重发成功", rest("resend?pubjourid=" + resent + "&id=" + resent));
			assertEquals("SUCCESS 1", row("concat_ws(' ', message_status, transmit_counts) from topicsubmessage", resent));
			String unknown = RUN + "unknown";
			ConsoleTomcatTest.execute("insert into topicmessage (original_message_id, publish_journal_no, save_time) values (?, original_message_id, '0')", unknown);
			ConsoleTomcatTest.execute("insert into topicsubmessage (original_message_id, publish_journal_no, message_status) values (?, original_message_id, 'STORED')", unknown);
			assertShown("消息重发失败", rest("resend?pubjourid=" + unknown + "&id=" + unknown));
		} finally {
			scanner("start");
		}
	}

	/** Publishes a request to AsynStoreForwardService; the id of its message in the store. */
	private static String publish() throws Exception {
		String uuid = RUN + System.nanoTime();
		ITransferableContext context = StoreForwardServiceTest.request("AsynStoreForwardService", "asyn_storeforward_req", "1", uuid);
		ContextDataHelper.injectOriginalData(context, ("<req>" + uuid + "</req>").getBytes(StandardCharsets.UTF_8));
		ServiceContainer.getInstance().getService("AsynStoreForwardService").invoke(null, context);
		context.close(); // as the container's frame closes it at the flow's end
		return RestResourcesTest.first("select original_message_id from topicmessage where publish_journal_no = ?", uuid);
	}

	/** The message's sub-message status once it is no longer STORED. */
	private static String awaitStatus(String id) throws Exception {
		for (int i = 0; i < 100 && "STORED".equals(row("message_status from topicsubmessage", id)); i++) {
			Thread.sleep(100);
		}
		return row("message_status from topicsubmessage", id);
	}

	/** A column of a message's row. */
	private static String row(String column, String id) throws Exception {
		return RestResourcesTest.first("select " + column + " where original_message_id = ?", id);
	}

	/** The scanner status screen (a new session, which loads the status), after its button on the loop's row when given. */
	private static String scanner(String button) throws Exception {
		ConsoleScreensTest screens = new ConsoleScreensTest();
		String page = screens.open("scannerStatusNode", ">" + NODE + "-1<");
		if (button == null) {
			return page;
		}
		Matcher row = Pattern.compile("(scannerStatusNodeList:rows:\\d+):[^\"]*\">" + NODE + "-1<").matcher(page);
		assertTrue(page, row.find());
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(row.group(1) + ":check", "on");
		return screens.send("scannerStatusNodeList", "scannerStatusNodeList:" + button, fields);
	}

	private static void assertShown(String text, String page) {
		assertTrue(page, page.contains(text));
	}

	private static String rest(String path) throws Exception {
		return IOUtils.toString(new URL("http://127.0.0.1:8081/esbconsole/rest/messageQuery/" + path).openStream(), "UTF-8");
	}

	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
