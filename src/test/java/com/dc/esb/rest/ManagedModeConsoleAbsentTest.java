package com.dc.esb.rest;

import static org.junit.Assert.assertTrue;

import com.dc.esb.startup.standalone.StartMOMThread;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IN, OUT and ROUTER in managed mode with the console stopped: the requests to the console
 * (adminSrv) get no answer in their time (SLEEP_TIME, here 2 s), the node reports it and goes on as
 * its code says, on the files that a managed node reads: its demo channel answers a frame; the binding
 * types' load gives up after its tries and the loads after it ask in turn.
 */
public class ManagedModeConsoleAbsentTest {

	private static Process esb;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		// run() is called directly, so it runs in this thread and has returned before the ESB is
		// started.
		new StartMOMThread("deploy/mom", null).run();
		RunningEsb.managed = new String[] { "in", "out", "router" };
		// Shortens the console wait to 2 s. stop() puts back 20000, so later classes get the usual
		// wait.
		RunningEsb.sleepTime = "2000";
		esb = RunningEsb.esb();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.managed = new String[0];
		RunningEsb.sleepTime = "20000";
		esb.destroy();
		esb.waitFor(30, TimeUnit.SECONDS);
	}

	@Test
	public void inReportsTheConsolesAbsenceAndGoesOn() throws Exception {
		String answer = ManagedModeTest.frame(9101);
		// The answer starts with 8 digits, then carries the error code.
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000055.*"));
		String log = "";
		// Polls the shared log for up to 600 × 100 ms = 60 s. The trailing \n makes this match a
		// whole line.
		for (int i = 0; i < 600 && !log.contains("[in] UpdateBindingInvoker - [UPADATE_BINDING]返回结果为空\n"); i++) {
			Thread.sleep(100);
			log = new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(log, log.contains("WARN  [in] UpdateBindingInvoker - [UPADATE_BINDING]返回结果为空\n"));
	}
}
