package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.get;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A flow step's message (esb2_trans_log_msg) through both journal resources, on the console RestResourcesTest starts. */
public class JournalMessageTest {

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
	}

	@AfterClass
	public static void stop() throws Exception {
		RestResourcesTest.stop();
	}

	@Test
	public void aFlowStepsMessageIsRead() throws Exception {
		// A flow number per run, so the row cannot collide with another run's rows.
		String flow = "M" + System.nanoTime();
		// The one parameter fills both the flow number and the message, for example "hello M123".
		ConsoleTomcatTest.db("insert into esb2_trans_log_msg select v, '1', concat('hello ', v), 'originaldata' from (select ? v) t", flow);
		try {
			String body = get("journalInfoQuery/getPkgContent?esbFlowNo=" + flow + "&flowStepId=1", 200);
			assertTrue(body, body.contains("\"message\": \"hello " + flow + "\""));
			body = get("transInfo/getJournallogMsg?esbFlowNo=" + flow + "&flowstepid=1", 200);
			assertTrue(body, body.contains("hello " + flow));
		} finally {
			// Removed even when an assertion fails.
			ConsoleTomcatTest.db("delete from esb2_trans_log_msg where esbflowno = ?", flow);
		}
	}
}
