package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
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

	/** A channel of the current in location is deleted with its info, route and protocol binds (no container answers the uninstall). */
	@Test
	public void aChannelIsDeleted() throws Exception {
		String id = "j17a" + System.nanoTime();
		String in = GlobalParam.getInstance().getCurInLoc();
		ConsoleTomcatTest.db("insert into services (name, location, sessioncount, deliverymode, type) values (?, '" + in + "', '1', '2', 'CHANNEL')", id);
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location) values (?, 'CHANNEL', '" + in + "')", id);
		ConsoleTomcatTest.db("insert into bindmap (serviceid, location, type, protocolid) values (?, '" + in + "', 'CHANNEL', 'p1')", id);
		try {
			String body = send("DELETE", "channel/deleteChannel?name=" + id, null);
			assertTrue(body, body.contains("删除渠道成功"));
			assertEquals(null, first("select name from services where name = ?", id));
			assertEquals(null, first("select serviceid from serviceinfo where serviceid = ?", id));
			assertEquals(null, first("select serviceid from bindmap where serviceid = ?", id));
		} finally {
			ConsoleTomcatTest.db("delete from services where name = ?", id);
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from bindmap where serviceid = ?", id);
		}
	}

	/** A proxy service of the current out location (with its proxy configuration) is listed, and a group with its routes and services. */
	@Test
	public void proxyServicesAndGroupsAreListed() throws Exception {
		String id = "j17a" + System.nanoTime();
		String out = GlobalParam.getInstance().getCurOutLoc();
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename) values (?, '" + QUEUES + "', 'group.in')", id);
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, groupname) values (?, 'PROXY', '" + out + "', 'g" + id + "')", id);
		ConsoleTomcatTest.db("insert into proxyservices (serviceid, location, proxytype, subservices) values (?, '" + out + "', 'out', 'installer')", id);
		ConsoleTomcatTest.db("insert into servicegroup (groupname, location, inaddressid, outaddressid, sessioncount, deliverymode) values (concat('g', ?), '"
				+ out + "', '" + id + "', '" + id + "', '3', '2')", id);
		try {
			String body = get("proxyService/getService?name=" + id, 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("groupService/getGroup?name=g" + id, 200);
			assertTrue(body, body.contains("\"name\": \"g" + id + "\"") && body.contains("\"queueName\": \"group.in\"")
					&& body.contains("\"" + id + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from servicegroup where groupname = concat('g', ?)", id);
			ConsoleTomcatTest.db("delete from proxyservices where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from paddress where addressid = ?", id);
		}
	}
}
