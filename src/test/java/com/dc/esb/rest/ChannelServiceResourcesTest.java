package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.get;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.ConsoleTomcatTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's REST resources of channels, services and routes, on the console started as
 * RestResourcesTest starts it (the current in, out and kernel locations from the nodes).
 */
public class ChannelServiceResourcesTest {

	private static final String QUEUES = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:17141#ConnectionFactory";

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
	}

	@AfterClass
	public static void stop() throws Exception {
		RestResourcesTest.stop();
	}

	/** The kernel's route table lists a service of the current out location with its queues, all and by a name's prefix. */
	@Test
	public void theRouteTableListsTheServicesOfTheCurrentLocations() throws Exception {
		String id = "j17a" + System.nanoTime();
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename) values (?, '" + QUEUES + "', 'rt.out')", id);
		ConsoleTomcatTest.db("insert into services (name, location, inaddressid, outaddressid, sessioncount, deliverymode, type) values (?, '"
				+ GlobalParam.getInstance().getCurOutLoc() + "', null, '" + id + "', '2', '2', 'SERVICE')", id);
		try {
			String body = get("routeTable/getAllRouteTable", 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\"") && body.contains("\"outqueue\": \"rt.out\""));
			body = get("routeTable/getRouteTable?serviceid=" + id.substring(0, id.length() - 2), 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from services where name = ?", id);
			ConsoleTomcatTest.db("delete from paddress where addressid = ?", id);
		}
	}

	/** The base services of the current in and out locations are listed, and one is read by name. */
	@Test
	public void baseServicesAreListedAndRead() throws Exception {
		String id = "j17a" + System.nanoTime();
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, description) values (?, 'BASE', '"
				+ GlobalParam.getInstance().getCurInLoc() + "', 'a base service')", id);
		try {
			String body = get("baseService/getAllService", 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("baseService/getService?name=" + id + "&projectid=", 200);
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"description\": \"a base service\""));
		} finally {
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
		}
	}
}
