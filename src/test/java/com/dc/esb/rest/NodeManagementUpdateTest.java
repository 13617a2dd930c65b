package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.svcprior.Svcprior;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A node's properties changed on node management (the node screen's save, CommonDataAdpt.updateNode)
 * with IN, OUT and ROUTER running ({@link RunningEsb}): the console tells the node (UPDATE_PROP_SVC
 * through the loop center-1); IN writes them to its conf/mxsd_process.properties, IN and the router
 * answer success, and the console stores them in place of the node's settings. A service's priority reaches OUT (SERVICE_PRIORITY) the
 * same way.
 */
public class NodeManagementUpdateTest {

	private static final String SERVICE = "j32svc" + System.nanoTime() % 100000;

	@BeforeClass
	public static void start() throws Exception {
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, nodeid) values (?, 'BUSS', 'local_out', 'center')", SERVICE);
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", SERVICE);
		ConsoleTomcatTest.db("delete from servicepriority where serviceid = ?", SERVICE);
		RunningEsb.stop();
	}

	@Test
	public void aNodesPropertiesReachTheRunningNode() throws Exception {
		for (String location : new String[] { "local_in", "local_router" }) {
			Node node = null;
			for (Node n : Util.getCommonDataAdpt().getNodesList())
				node = n.getName().equals(location) ? n : node;
			node.setPort("4141");
			node.getParams().add(new Param("SLEEP_TIME", null, "25000", "N"));
			assertEquals(null, Util.getCommonDataAdpt().updateNode(node));
			assertEquals("25000", RestResourcesTest.first("select paramvalue from configurations where paramname = 'SLEEP_TIME' and location = ?", location));
			// The node's settings are replaced: each stands once.
			assertEquals("0", RestResourcesTest.first("select count(*) from (select paramname from configurations where location = ? group by paramname having count(*) > 1) t", location));
		}
		String written = new String(Files.readAllBytes(RunningEsb.deployed("configs/in/conf/mxsd_process.properties").toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("SLEEP_TIME=25000") && written.contains("com.renribex.esb.client.location=local_in"));
		// the router's reload from the admin service that follows fails, logged with its reason (error 4001)
		String esb = "";
		for (int i = 0; i < 100 && !esb.contains("[router] UpdatePropInvoker - 加载服务及路由配置失败"); i++, Thread.sleep(100))
			esb = new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(esb, esb.contains("[router] UpdatePropInvoker - 加载服务及路由配置失败"));
	}

	/**
	 * The node screen's save checks the node first (Node.validate): a store-forward node (bit 64),
	 * as a flow-control, journal or security node, needs no routes; a node of in, out and kernel (7)
	 * does.
	 */
	@Test
	public void aStoreForwardNodeSavesWithoutRoutes() {
		Node storeForward = new Node("sf", "sf", "127.0.0.1", "64", "17901");
		storeForward.setSessionCount("1");
		storeForward.getParams();
		assertNull(storeForward.validate());
		Node inOutKernel = new Node("iok", "iok", "127.0.0.1", "7", "17901");
		inOutKernel.setSessionCount("1");
		assertEquals("没有配置通讯参数", inOutKernel.validate());
	}

	/** A service's priority (the service priority screen's add and delete): OUT keeps it, then drops it. */
	@Test
	public void aServicePriorityReachesItsNode() throws Exception {
		Svcprior priority = new Svcprior(new ServicePriorityBean(SERVICE, "5", "10", "local_out", new ArrayList<String>(), 0));
		assertEquals(null, Util.getCommonDataAdpt().addSvcprior(priority));
		assertTrue(priorities().contains(SERVICE + ".threadPoolSize=5"));
		assertEquals(null, Util.getCommonDataAdpt().deleteSvcpriorList(Arrays.asList(priority)));
		assertTrue(!priorities().contains(SERVICE));
	}

	/** OUT's service priorities once it has saved them (on a thread of its own). */
	private static String priorities() throws Exception {
		Thread.sleep(1000);
		return new String(Files.readAllBytes(RunningEsb.deployed("configs/out/conf/mxsd_service_priority.properties").toPath()), StandardCharsets.UTF_8);
	}
}
