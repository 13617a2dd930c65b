package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.parametermonitor.client.ThreadInfoFormat;
import com.dc.esb.container.parametermonitor.client.ThreadParaGather;
import com.dc.esb.container.parametermonitor.server.ParamProcessorInvoker;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exception processes' response files (exceptionconfig's file names, their content in exceptiondata)
 * and a node's thread report as the console's MONITOR_PARAM_PROCESS receiver stores it
 * (threadparammonitor), on the console's database.
 */
public class FaultFilesAndThreadReportsTest {

	@BeforeClass
	public static void console() throws Exception {
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
	}

	/**
	 * An sdo fault keeps its uploaded xml and xsd files' names and contents, as the exception process
	 * screen (NewPage) hands them to ExceptionMaintainSvc.
	 */
	@Test
	public void aFaultsResponseFilesAreStored() throws Exception {
		String id = "f" + System.nanoTime();
		File xml = File.createTempFile(id, ".xml");
		File xsd = File.createTempFile(id, ".xsd");
		Files.write(xml.toPath(), "<fault>x</fault>".getBytes("UTF-8"));
		Files.write(xsd.toPath(), "<schema/>".getBytes("UTF-8"));
		// the console's node, as a managed console has it
		ESBConfig.getConfig().setPoperValue("identify.node", "n" + id);
		try {
			ExceptionBean bean = new ExceptionBean();
			bean.setChannelid("c" + id);
			bean.setServiceid("s" + id);
			bean.setErrorcode("E1");
			bean.setLocation("local_in");
			bean.setExtendContents("<ext/>");
			bean.setExpr("");
			bean.setType("sdo");
			bean.setXmlFileName(xml.getPath());
			bean.setXsdFileName(xsd.getPath());
			ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
			assertTrue(svc.getMessage(), svc.addExceptionConfig(bean));
			assertEquals(xml.getPath(), first("select xmlfilename from exceptionconfig where channelid = ?", "c" + id));
			assertEquals(xsd.getPath(), first("select xsdfilename from exceptionconfig where channelid = ?", "c" + id));
			assertEquals("<fault>x</fault>", first("select exceptiondata from exceptiondata where refid = ?", xml.getPath()));
			assertEquals("<schema/>", first("select exceptiondata from exceptiondata where refid = ?", xsd.getPath()));
		} finally {
			ESBConfig.getConfig().delPoperValue("identify.node");
			ConsoleTomcatTest.execute("delete from exceptionconfig where channelid = ?", "c" + id);
			ConsoleTomcatTest.execute("delete from exceptiondata where refid like concat(?, '%')", xml.getParent() + File.separator + id);
			xml.delete();
			xsd.delete();
		}
	}

	/**
	 * Two processes of one channel and service, for two error codes, each keep their own handling in the
	 * console's list (ExceptionMaintainSvc reads a row's extended contents by its whole key).
	 */
	@Test
	public void processesOfOneServiceKeepTheirOwnHandling() throws Exception {
		String id = "f" + System.nanoTime();
		ESBConfig.getConfig().setPoperValue("identify.node", "n" + id);
		try {
			ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
			for (String code : new String[] { "E1", "E2" }) {
				ExceptionBean bean = new ExceptionBean();
				bean.setChannelid("c" + id);
				bean.setServiceid("s" + id);
				bean.setErrorcode(code);
				bean.setLocation("local_in");
				bean.setExtendContents("svc" + code);
				bean.setExpr("");
				bean.setType("service");
				assertTrue(svc.getMessage(), svc.addExceptionConfig(bean));
			}
			int found = 0;
			for (ExceptionBean listed : svc.getExceptionConfigs())
				if (("c" + id).equals(listed.getChannelid())) {
					assertEquals("svc" + listed.getErrorcode(), listed.getExtendContents());
					found++;
				}
			assertEquals(2, found);
		} finally {
			ESBConfig.getConfig().delPoperValue("identify.node");
			ConsoleTomcatTest.execute("delete from exceptionconfig where channelid = ?", "c" + id);
		}
	}

	/**
	 * IN's thread report (its gatherer and format) is stored by the console's receiver of its type: a
	 * thread with its state, a pool with its counters; a type the console does not define is refused.
	 */
	@Test
	public void aNodesThreadReportIsStored() throws Exception {
		String pool = "pool-t" + System.nanoTime();
		CountDownLatch latch = new CountDownLatch(1);
		Thread waiting = new Thread(new ThreadGroup(pool), () -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
		});
		waiting.start();
		while (waiting.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		byte[] report;
		try {
			ESBConfig.setRoot("deploy/configs/in");
			report = new ThreadInfoFormat().format(new ThreadParaGather().gatherParam());
		} finally {
			ESBConfig.setRoot("deploy/configs/console");
			latch.countDown();
		}
		Properties headers = new Properties();
		headers.setProperty("MXSD_MONITOR_PARAM_TYPE", "thread");
		try {
			assertNull(new ParamProcessorInvoker().invoke(report, headers));
			assertEquals("RUNNABLE", first("select info from threadparammonitor where name = ? and location = 'local_in'",
					Thread.currentThread().getName()));
			assertEquals("poolCurrentThreadCount=1|freeCount=0|runnableCount=0|blockedCount=0|waitingCount=1",
					first("select info from threadparammonitor where type = 1 and name = ?", pool));
			assertEquals("127.0.0.1", first("select `loop` from threadparammonitor where name = ?", pool));

			headers.setProperty("MXSD_MONITOR_PARAM_TYPE", "memory");
			ConsoleTomcatTest.execute("delete from threadparammonitor where name = ?", pool);
			new ParamProcessorInvoker().invoke(report, headers);
			assertNull(first("select info from threadparammonitor where name = ?", pool));
		} finally {
			ConsoleTomcatTest.execute("delete from threadparammonitor where location = ?", "local_in");
		}
	}
}
