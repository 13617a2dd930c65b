package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A node's properties changed on node management (the node screen's save, CommonDataAdpt.updateNode)
 * with IN, OUT and ROUTER running ({@link RunningEsb}): the console tells the node (UPDATE_PROP_SVC
 * through the loop center-1); IN writes them to its conf/mxsd_process.properties, IN and the router
 * answer success, and the console stores them.
 */
public class NodeManagementUpdateTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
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
		}
		String written = new String(Files.readAllBytes(RunningEsb.deployed("configs/in/conf/mxsd_process.properties").toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("SLEEP_TIME=25000") && written.contains("com.renribex.esb.client.location=local_in"));
	}
}
