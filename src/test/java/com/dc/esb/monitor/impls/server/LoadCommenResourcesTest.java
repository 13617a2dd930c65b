package com.dc.esb.monitor.impls.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.messageserver.util.FormatHeaderUtilExt;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * The console's answer to a managed node's public resources load (LOAD_PUBLIC_RESOURCE): the node
 * asks with its location as the body (AbstractAutoRunInvoker), which the console reads as the in or
 * out container it is (its node.type), as its other loads read it.
 */
public class LoadCommenResourcesTest {

	@Test
	public void anInContainersLocationIsAnsweredAsTheInContainerWithTheProjects() throws Exception {
		// A location no other run shares: "lcr" followed by nanoTime's remainder by 100000000. Its
		// rows can then be added and removed without touching anyone else's.
		String location = "lcr" + System.nanoTime() % 100000000;
		// node.type 1 makes the location an in container.
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype) values (?, 'node.type', '1', 'false')", location);
		// The project's name copies its id.
		ConsoleTomcatTest.db("insert into ESB_PROJECTS (id, name) values (?, id)", location);
		try {
			// The new location is set as the current in location, and local_out as the current out
			// location.
			GlobalParam.getInstance().setCurInLoc(location);
			GlobalParam.getInstance().setCurOutLoc("local_out");
			// The request body is the asking node's location.
			byte[] answer = new LoadCommenResources().invoke(location.getBytes("utf-8"), new Properties());
			Map<?, ?> resources = FormatHeaderUtilExt.getInstance().bytes2map(answer);
			assertEquals(location, resources.get("MXSD_DISTINCT_TO"));
			// BODY is a comma-separated list. Wrapping both it and the location in commas makes
			// only a whole entry match; for example, ",p1,lcr42," holds ",lcr42,".
			assertTrue(resources.toString(), ("," + resources.get("BODY") + ",").contains("," + location + ","));
		} finally {
			ConsoleTomcatTest.db("delete from ESB_PROJECTS where id = ?", location);
			ConsoleTomcatTest.db("delete from configurations where location = ?", location);
		}
	}
}
