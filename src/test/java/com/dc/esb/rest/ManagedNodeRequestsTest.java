package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a managed IN (esb.management=true, started after the console as a user starts them) asks the
 * console and what it does with the answers: its container's configuration as it starts
 * (its auto-run LOAD_CONTAINER, the protocol adapter templates of its type), its service periods (ClientServicePeriodCheck,
 * SERVICEPERIOD_INIT_COMMAND) and its journal settings (JournalServiceConfig,
 * LOADJOURNALCONFIGCOMMAND) on their first use, each answered from the console database.
 */
public class ManagedNodeRequestsTest {

	/**
	 * At most 5 digits after "h36c".
	 */
	private static final String ROW = "h36c" + System.nanoTime() % 100000;

	@BeforeClass
	public static void start() throws Exception {
		ConsoleTomcatTest.db("insert into esb_adapter_template (name, adapters, type, proadpter, nodeid) values (?, 'ProtocolWriteService|false', 'IN', '1', 'center')", ROW);
		// The serviceid is "db" + ROW. The delete in stop() matches any prefix, so it also removes
		// the "new" + ROW period added by the test.
		ConsoleTomcatTest.db("insert into serviceperiod (locationid, servicetype, serviceid, isenabled, periodtype, expression, nodeid) values ('local_in', '1', concat('db', ?), '1', '5', '1,3,5', 'center')", ROW);
		ConsoleTomcatTest.db("insert into esb2_trans_ctrl (flowtype, channelid, serviceid, flowlevel, flowlocation, nodeid) values ('1', ?, 'all', '2', '3', 'center')", ROW);
		RunningEsb.managed = new String[] { "in" };
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// IN is stopped before its rows are deleted, and the deletes run even if the stop throws.
		try {
			RunningEsb.stop();
		} finally {
			ConsoleTomcatTest.db("delete from esb_adapter_template where name = ?", ROW);
			ConsoleTomcatTest.db("delete from serviceperiod where serviceid like concat('%', ?)", ROW);
			ConsoleTomcatTest.db("delete from esb2_trans_ctrl where channelid = ?", ROW);
		}
	}

	@Test
	public void inLoadsItsContainerFromTheConsoleAsItStarts() throws Exception {
		// the protocol adapter template of the in type, registered as IN's adaptor flow
		String flows = eventually("configs/in/adapter/autobak/adaptorFlow.xml", ROW);
		assertTrue(flows, flows.contains(ROW));
	}

	@Test
	public void inAsksTheConsoleForItsServicePeriodsOnTheirFirstUse() throws Exception {
		ServicePeriodDataBean bean = new ServicePeriodDataBean();
		bean.setLocationId("local_in");
		bean.setServiceType("1");
		// A service id apart from the stored "db" + ROW one, so the file must hold both: the
		// pushed period and the location's periods.
		bean.setServiceId("new" + ROW);
		Map<String, String> period = new HashMap<String, String>();
		period.put("periodtype", "5");
		period.put("isenabled", "1");
		period.put("expression", "2,4");
		// the console sends the new period (SERVICEPERIOD_UPDATE_COMMAND); IN, on its first use, asks for
		// the location's periods and keeps both
		new ServicePeriodSvc().addServicePeriod(bean, Collections.singletonList(period));
		String periods = eventually("configs/in/conf/autobak/service_period_config.xml", "new" + ROW);
		assertTrue(periods, periods.contains("db" + ROW));
	}

	@Test
	public void inAsksTheConsoleForItsJournalSettingsOnTheirFirstUse() throws Exception {
		// a journal node's add tells IN the journal of all channels and services (UPDJOURNALCONFIGCOMMAND)
		String added = send("POST", "globalService/addGlobalNode", "nodeid=" + ROW + "j&nodename=journal&type=2");
		try {
			assertTrue(added, added.contains("\"message\": \"true\""));
			String journal = eventually("configs/in/conf/translog/autobak/translog_conf.xml", ROW);
			assertTrue(journal, journal.contains(ROW));
		} finally {
			get("globalService/removeNode?nodeid=" + ROW + "j", 200);
		}
	}

	/** The file of the running IN once it holds the text, or as it stands after ten seconds. */
	private static String eventually(String path, String expected) throws Exception {
		File file = RunningEsb.deployed(path);
		String text = "";
		// At most 100 × 100 ms = 10 s. The caller asserts on what is returned.
		for (int i = 0; i < 100 && !text.contains(expected); i++) {
			Thread.sleep(100);
			// ISO-8859-1 decodes any bytes without error, and ROW is ASCII, so the search works
			// whatever the file's encoding.
			text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
		}
		return text;
	}
}
