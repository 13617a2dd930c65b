package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.monitor.view.clusterMng.ClusterSvc;
import com.dc.esb.rest.util.Message;
import com.dc.esb.startup.standalone.JournalLauncherMain;
import com.dc.esb.startup.standalone.MonitorAppLauncherMain;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The receivers of the console's commands to JOURNAL, MONITOR, IN and OUT, with the ESB and the console
 * of RunningEsb and JOURNAL and MONITOR as ESBStartup runs them past its licence check, on the same copy
 * of deploy/ (the journal's data source is the console database, from the console's settings there):
 * the journal's data source opened and shut down (shutdownJournal); a loop added to the monitor
 * application's settings (UPDATE_MONITOR_CONFIG), a change without loops refused; a service's metadata
 * called back to IN and OUT (MXSD_CALL_BACK_COMMAND), which ask the console for it and keep it; an
 * interface-service relation bound and cleared on OUT and IN (UPDATE_INTERFACE_SERVICE_RELATION).
 */
public class ConsoleCommandReceiversTest {

	/**
	 * Launched in start(); stop() destroys and waits on each before RunningEsb stops, so no
	 * launcher outlives the ESB it talks to.
	 */
	private static final List<Process> applications = new ArrayList<Process>();

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
		String classes = "middleware/tomcat/webapps/esbconsole/WEB-INF/classes";
		// The journal takes its data source from the console's settings, so those classes must be
		// in the deployed copy before the journal is launched.
		Containers.copy(new File("deploy", classes).toPath(), RunningEsb.deployed(classes).toPath());
		for (String app : new String[] { "journal", "monitor" }) {
			File root = RunningEsb.deployed("configs/" + app);
			Containers.copy(new File("deploy/configs/" + app).toPath(), root.toPath());
			// Launched as a separate JVM on this test's class path, with the deploy path and its
			// own configs copy as argument.
			String launcher = (app.equals("journal") ? JournalLauncherMain.class : MonitorAppLauncherMain.class).getName();
			// the journal's Proxool pool hands out cglib proxies, which JDK 17 lets define classes with this opening
			applications.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dcom.dc.esb.deploy_path="
					+ RunningEsb.deployed("").getAbsolutePath(), "-cp", System.getProperty("java.class.path"), launcher,
					root.getAbsolutePath()).redirectErrorStream(true).redirectOutput(new File(root, app + ".out")).start());
		}
		// Waits up to 600 × 100 ms = 60 s for both start lines; if they never come it falls
		// through, and the tests fail on their own asserts.
		for (int i = 0; i < 600 && !(log("journal").contains("Start listeners successfully") && log("monitor").contains("started on port")); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process p : applications) {
			p.destroy();
			// waitFor makes sure the process has exited, not just been signalled, before the ESB
			// goes down.
			p.waitFor();
		}
		RunningEsb.stop();
	}

	@Test
	public void theJournalsDataSourceIsOpenedAndShutDown() throws Exception {
		String body = RestResourcesTest.send("POST", "dataSource/restJournalDataSource", "operate=init");
		// The journal's output goes into the failure message to show why init was refused.
		assertTrue(body + log("journal"), body.contains("数据库连接 init成功"));
		body = RestResourcesTest.send("POST", "dataSource/restJournalDataSource", "operate=shutdown");
		assertTrue(body + log("journal"), body.contains("数据库连接 shutdown成功") && log("journal").contains("STOP DB all connections"));
	}

	@Test
	public void aLoopIsAddedToTheMonitorApplicationsSettings() throws Exception {
		assertEquals(log("monitor"), Message.SUCCESS, new ClusterSvc().openMonitor("center-1"));
		assertTrue(read("configs/monitor/conf/monitorConfig.json").contains("\"loopName\":\"center-1\""));
		// Per the class comment, a change without loops is refused; this request is expected to
		// answer "failed".
		assertEquals("failed", RestResourcesTest.send("POST", "globalService/testMonitorADD", "loopid=center-1"));
	}

	@Test
	public void aServicesMetadataIsCalledBackToInAndOut() throws Exception {
		// The nanoTime suffix keeps the service id apart from rows of earlier runs.
		String svc = "svc" + System.nanoTime();
		// the in and out nodes of the console's node, as node management stores them (LocationUtil)
		RunningEsb.db("update configurations set nodeid = ? where location in ('local_in', 'local_out')", RunningEsb.NODE);
		// The node id is spliced into the SQL; only the service id is bound.
		RunningEsb.db("insert into metadata_manager (service_id, description, nodeid) values (?, '', '" + RunningEsb.NODE + "')", svc);
		RunningEsb.db("insert into metadata_type (service_id, metadata_name, type, filetype, isorder, operation)"
				+ " values (?, 'req', 'in', 'xml', '0', '')", svc);
		// Two rows in one insert with a single placeholder, so the second row's service id is
		// spliced in.
		RunningEsb.db("insert into metadata_node (service_id, metadata_name, node_path, node_lable, metadata_value) values"
				+ " (?, 'req', '/', 'request', ''), ('" + svc + "', 'req', '/name/', 'name', 'string')", svc);
		try {
			RestResourcesTest.get("metadata/broacdcast?serviceID=" + svc, 200);
			for (String app : new String[] { "in", "out" }) {
				// IN and OUT are polled in turn, each up to 300 × 100 ms = 30 s, since the
				// callback comes back asynchronously.
				for (int i = 0; i < 300 && !read("configs/" + app + "/meta/autobak/serviceMeta.xml").contains(svc); i++)
					Thread.sleep(100);
				assertTrue(app, read("configs/" + app + "/meta/autobak/serviceMeta.xml").contains(svc));
			}
		} finally {
			// In finally, so a failed assertion still leaves no metadata rows behind.
			for (String table : new String[] { "metadata_node", "metadata_type", "metadata_manager" })
				RunningEsb.db("delete from " + table + " where service_id = ?", svc);
		}
	}

	@Test
	public void anInterfaceServiceRelationIsBoundAndCleared() throws Exception {
		String project = "rel" + System.nanoTime();
		String relation = "<relations><relation interfaceid=\"if1\" sysid=\"sys1\" serviceid=\"" + project + "\" interfacetype=\"in\"/></relations>";
		// The relation XML holds <, = and quotes, so it is URL-encoded for the form body.
		String body = RestResourcesTest.send("POST", "interfaceServiceRelation/append", "data=" + URLEncoder.encode(relation, "UTF-8")
				+ "&filename=" + project + ".xml&projectid=" + project);
		assertTrue(body, body.contains("新增接口服务关系成功"));
		for (String app : new String[] { "in", "out" })
			assertTrue(app, read("configs/" + app + "/metadata/system_service_relation.xml").contains(project));
		body = RestResourcesTest.send("DELETE", "interfaceServiceRelation/clear?projectid=" + project, null);
		assertTrue(body, body.contains("清空接口服务关系成功"));
		for (String app : new String[] { "in", "out" })
			assertTrue(app, !RunningEsb.deployed("configs/" + app + "/metadata/system_service_relation.xml").exists());
	}

	private static String log(String app) throws Exception {
		return read("configs/" + app + "/" + app + ".out");
	}

	private static String read(String path) throws Exception {
		File file = RunningEsb.deployed(path);
		// A missing file reads as "", so the polling loops keep waiting instead of throwing.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
