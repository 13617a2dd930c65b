package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's REST resources of channels, services and routes, on the console started as
 * RestResourcesTest starts it (the current in, out and kernel locations from the nodes).
 */
public class ChannelServiceResourcesTest {

	/**
	 * A queue address packs "context factory#provider URL#connection factory", the same three
	 * values that the route-in request passes as separate fields.
	 */
	private static final String QUEUES = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:17141#ConnectionFactory";

	/** A protocol of this run, stored before the console caches the protocols. */
	private static final String PROTOCOL = "j17ap" + System.nanoTime();

	@BeforeClass
	public static void console() throws Exception {
		// A protocol as the REST resources store one (no current navigation node).
		ConsoleTomcatTest.db("insert into protocolbind (protocolid, bindtype, binduri, nodeid, projectid) values (?, 'TCPChannelConnector', '"
				+ new String(Files.readAllBytes(Paths.get("deploy/configs/in/protocol/autobak/configurations/demo_in.xml")), "UTF-8")
				.replace("demo_in", PROTOCOL) + "', 'null', 'p1')", PROTOCOL);
		// The row above must be stored before this call, because the console caches the protocols
		// when it starts.
		RestResourcesTest.console();
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleTomcatTest.db("delete from protocolbind where protocolid = ?", PROTOCOL);
		RestResourcesTest.stop();
	}

	/** Protocols are listed and found in their project, then deleted. */
	@Test
	public void protocolsAreListedFoundAndDeleted() throws Exception {
		String body = get("protocol/getAllProtocol", 200);
		assertTrue(body, body.contains("\"id\":\"" + PROTOCOL + "\""));
		// The lookup and the delete both need the project id p1 given when the row was stored.
		body = get("protocol/getProtocolByName?protocolId=" + PROTOCOL + "&projectid=p1", 200);
		assertTrue(body, body.contains(PROTOCOL + " 协议存在"));
		body = get("protocol/deleteProtocol?id=" + PROTOCOL + "&projectid=p1", 200);
		assertTrue(body, body.contains("删除协议成功"));
		// The delete must remove the stored row, not only answer success.
		assertEquals(null, first("select protocolid from protocolbind where protocolid = ?", PROTOCOL));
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
			// This resource writes JSON with a space after each colon, unlike the protocol list,
			// so the expected text keeps that space.
			assertTrue(body, body.contains("\"name\": \"" + id + "\"") && body.contains("\"outqueue\": \"rt.out\""));
			// Dropping the last two characters leaves a prefix that must still find the service,
			// e.g. j17a123456 becomes j17a1234.
			body = get("routeTable/getRouteTable?serviceid=" + id.substring(0, id.length() - 2), 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from services where name = ?", id);
			ConsoleTomcatTest.db("delete from paddress where addressid = ?", id);
		}
	}

	/** A protocol type (binding type) of a project is added, listed, modified and deleted (the containers told after). */
	@Test
	public void aProtocolTypeIsAddedModifiedAndDeleted() throws Exception {
		String name = "j17at" + System.nanoTime();
		// The JSON is left open at containerType, so the add and the update can append different
		// values (1/c1 and 2/c2).
		String type = "{\"typeName\":\"" + name + "\",\"parserImpl\":\"p\",\"invokerImpl\":\"i\",\"projectid\":\"p1\",\"containerType\":";
		try {
			String body = post("protocoltype/addNewProtocolType", type + "1,\"configImpl\":\"c1\"}");
			assertTrue(body, body.contains("数据保存成功"));
			body = get("protocoltype/getAllProtocolType", 200);
			assertTrue(body, body.contains("\"name\": \"" + name + "\""));
			// The update's answer is not checked; the stored configimpl shows that it took effect.
			post("protocoltype/updateProtocolType", type + "2,\"configImpl\":\"c2\"}");
			assertEquals("c2", first("select configimpl from bindtypedefine where typename = ?", name));
			body = send("DELETE", "protocoltype/deleteProtocolType?typeName=" + name, null);
			assertTrue(body, body.contains("[" + name + "]删除成功"));
			assertEquals(null, first("select typename from bindtypedefine where typename = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from bindtypedefine where typename = ?", name);
		}
	}

	/** A route-in queue is added as a mailbox of the current kernel (the routers told after) and listed. */
	@Test
	public void aRouteInIsAddedAndListed() throws Exception {
		String queue = "ri" + System.nanoTime() % 100000000;
		try {
			String body = send("POST", "routein/addRoutein?queueName=" + queue + "&queueConnectionFactory=ConnectionFactory&providerURL="
					+ "tcp://127.0.0.1:17141&jndiContextFactory=com.dc.messageclient.jndi.MessageServerInitialContextFactory&sessionCount=3", null);
			assertTrue(body, body.contains("保存成功"));
			// The mailbox row must belong to the current kernel location.
			assertEquals(GlobalParam.getInstance().getCurKernelLoc(), first("select m.routername from mailbox m, paddress p where m.addressid = p.addressid and p.queuename = ?", queue));
			body = get("routein/getAllRoutein", 200);
			assertTrue(body, body.contains("\"queueName\": \"" + queue + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from mailbox where addressid in (select addressid from paddress where queuename = ?)", queue);
			ConsoleTomcatTest.db("delete from paddress where queuename = ?", queue);
		}
	}

	/**
	 * The default nodes (the current locations that DefaultNodeConfig linked to the kernel in
	 * paddressext) are listed; a node that node/addNode stored (the node itself, which no test runs,
	 * answers nothing) is deleted with its parameters and location.
	 */
	@Test
	public void theDefaultNodesAreListedAndANodeIsDeleted() throws Exception {
		String body = get("node/getDefaultNode", 200);
		assertTrue(body, body.contains("\"name\": \"" + GlobalParam.getInstance().getCurInLoc() + "\""));
		String name = "n" + System.nanoTime() % 100000000;
		try {
			// The node does not run, so only its stored node.type parameter is checked.
			post("node/addNode", "{\"type\":\"8\",\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"port\":\"17901\",\"params\":[]}");
			assertEquals("8", first("select paramvalue from configurations where location = ? and paramname = 'node.type'", name));
			// deleteNode takes a JSON array of nodes.
			body = post("node/deleteNode", "[{\"name\":\"" + name + "\",\"type\":\"8\"}]");
			assertTrue(body, body.contains("删除成功"));
			assertEquals(null, first("select location from configurations where location = ?", name));
			assertEquals(null, first("select location from configurations_node where location = ?", name));
		} finally {
			ConsoleTomcatTest.db("delete from configurations where location = ?", name);
			ConsoleTomcatTest.db("delete from configurations_node where location = ?", name);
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

	/**
	 * A channel of an in node (its default queues consumer.in and default.out, an IN adapter template,
	 * a TCP protocol, its base service ConsumerClientService) is added with its info, route, adapter and protocol bind, modified and deleted.
	 * The IN container that the add and the update tell of the protocol binds does not run here, so
	 * those answers report the protocol update failed after the rows are stored.
	 */
	@Test
	public void aChannelIsAddedModifiedAndDeleted() throws Exception {
		String id = "j17a" + System.nanoTime();
		String in = GlobalParam.getInstance().getCurInLoc();
		String protocol = new String(Files.readAllBytes(Paths.get("deploy/configs/in/protocol/autobak/configurations/demo_in.xml")), "UTF-8")
				.replace("demo_in", "p" + id).replace("9101", "17101");
		// node.type 1 marks an in node; outNode stores 2.
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype) values (?, 'node.type', '1', 'false')", id);
		// The derived table lets one parameter fill concat(v, 'i'): id j17a5 gives the in address
		// j17a5i and, below, the out address j17a5o.
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) select concat(v, 'i'), '" + QUEUES + "', 'consumer.in', '' from (select ? v) t", id);
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) select concat(v, 'o'), '" + QUEUES + "', 'default.out', '' from (select ? v) t", id);
		ConsoleTomcatTest.db("insert into configurations_node (location, inaddressid, outaddressid, sessioncount, deliverymode) select v, concat(v, 'i'), concat(v, 'o'), '20', '2' from (select ? v) t", id);
		ConsoleTomcatTest.db("insert into esb_adapter_template (name, type) values (?, 'IN')", id);
		// The in node's base service that a channel's default adapter calls.
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location) values ('ConsumerClientService', 'BASE', ?)", id);
		ConsoleTomcatTest.db("insert into protocolbind (protocolid, bindtype, binduri, nodeid) values ('p" + id + "', 'TCPChannelConnector', ?, 'null')", protocol);
		// The channel resources use the current in location, so this node becomes current; the
		// finally block restores the original before deleting anything.
		GlobalParam.getInstance().setCurInLoc(id);
		String data = "{\"name\":\"" + id + "\",\"adapter\":\"" + id + "\",\"protocol\":\"p" + id + "\",\"description\":";
		try {
			String body = post("channel/addChannel", data + "\"first\"}");
			// IN does not run here, so the add reports a failed protocol update after its rows are
			// stored.
			assertTrue(body, body.contains("更新协议失败"));
			// The channel takes its in node's in address, whose id ends in "i".
			assertEquals("CHANNEL", first("select type from services where name = ? and inaddressid like '%i'", id));
			assertEquals("first", first("select description from serviceinfo where serviceid = ?", id));
			assertEquals("request", first("select maptype from bindmap where serviceid = ?", id));
			assertEquals("IN", first("select adaptertype from dataadapter where dataadapterid = ?", id));
			post("channel/updateChannel", data + "\"second\"}");
			assertEquals("second", first("select description from serviceinfo where serviceid = ?", id));
			body = send("DELETE", "channel/deleteChannel?name=" + id, null);
			assertTrue(body, body.contains("删除渠道成功"));
			assertEquals(null, first("select name from services where name = ?", id));
			assertEquals(null, first("select serviceid from serviceinfo where serviceid = ?", id));
			assertEquals(null, first("select serviceid from bindmap where serviceid = ?", id));
		} finally {
			GlobalParam.getInstance().setCurInLoc(in);
			// "serviceinfo where location" removes this node's ConsumerClientService row.
			for (String table : new String[] { "services where name", "serviceinfo where serviceid", "bindmap where serviceid",
					"dataadapter where dataadapterid", "esb_adapter_template where name",
					"configurations where location", "configurations_node where location", "serviceinfo where location" })
				ConsoleTomcatTest.db("delete from " + table + " = ?", id);
			ConsoleTomcatTest.db("delete from protocolbind where protocolid = concat('p', ?)", id);
			// The '_' matches exactly one more character, which covers id+"i" and id+"o" only.
			ConsoleTomcatTest.db("delete from mailbox where addressid like concat(?, '_')", id);
			ConsoleTomcatTest.db("delete from paddress where addressid like concat(?, '_')", id);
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
		// The group uses the same address row for both its in and out addresses.
		ConsoleTomcatTest.db("insert into groups (groupname, location, inaddressid, outaddressid, sessioncount, deliverymode) values (concat('g', ?), '"
				+ out + "', '" + id + "', '" + id + "', '3', '2')", id);
		try {
			String body = get("proxyService/getService?name=" + id, 200);
			assertTrue(body, body.contains("\"name\": \"" + id + "\""));
			body = get("groupService/getGroup?name=g" + id, 200);
			assertTrue(body, body.contains("\"name\": \"g" + id + "\"") && body.contains("\"queueName\": \"group.in\"")
					&& body.contains("\"" + id + "\""));
		} finally {
			ConsoleTomcatTest.db("delete from groups where groupname = concat('g', ?)", id);
			ConsoleTomcatTest.db("delete from proxyservices where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
			ConsoleTomcatTest.db("delete from paddress where addressid = ?", id);
		}
	}

	/** An out node of this test as the current out location: its type, default queues provider.in and default.out. */
	private static void outNode(String id) throws Exception {
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype) values (?, 'node.type', '2', 'false')", id);
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) select concat(v, 'i'), '" + QUEUES + "', 'provider.in', '' from (select ? v) t", id);
		ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) select concat(v, 'o'), '" + QUEUES + "', 'default.out', '' from (select ? v) t", id);
		ConsoleTomcatTest.db("insert into configurations_node (location, inaddressid, outaddressid, sessioncount, deliverymode) select v, concat(v, 'i'), concat(v, 'o'), '20', '2' from (select ? v) t", id);
		GlobalParam.getInstance().setCurOutLoc(id);
	}

	/** A business service of the out node, with its business mapping. */
	private static void service(String id, String name) throws Exception {
		ConsoleTomcatTest.db("insert into bussservices (serviceid, isarg, location) values (?, 0, '" + id + "')", name);
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, description) values (?, 'BUSS', '" + id + "', 'first')", name);
		ConsoleTomcatTest.db("insert into services (name, location, inaddressid, outaddressid, sessioncount, deliverymode, type) values (?, '"
				+ id + "', '" + id + "i', '" + id + "o', '20', '2', 'SERVICE')", name);
	}

	private static void removeOutNode(String id, String out) throws Exception {
		// The current out location is restored before any delete, so a failing delete cannot leave
		// it pointing at a removed node.
		GlobalParam.getInstance().setCurOutLoc(out);
		for (String table : new String[] { "services where location", "serviceinfo where location", "groups where location", "proxyservices where location",
				"bussservices where location", "dataadapter where dataadapterid", "esb_adapter_template where name", "configurations where location",
				"configurations_node where location" })
			ConsoleTomcatTest.db("delete from " + table + " = ?", id);
		ConsoleTomcatTest.db("delete from protocolbind where protocolid = concat('p', ?)", id);
		ConsoleTomcatTest.db("delete from mailbox where addressid like concat(?, '_')", id);
		ConsoleTomcatTest.db("delete from paddress where addressid like concat(?, '_')", id);
	}

	/** A business service of an out node is modified with its business mapping. */
	@Test
	public void aBusinessServiceIsModified() throws Exception {
		String id = "j17a" + System.nanoTime();
		String out = GlobalParam.getInstance().getCurOutLoc();
		outNode(id);
		service(id, id);
		ConsoleTomcatTest.db("insert into esb_adapter_template (name, type) values (?, 'OUT')", id);
		ConsoleTomcatTest.db("insert into protocolbind (protocolid, bindtype, binduri, nodeid) values ('p" + id + "', 'TCPChannelConnector', ?, 'null')",
				new String(Files.readAllBytes(Paths.get("deploy/configs/in/protocol/autobak/configurations/demo_in.xml")), "UTF-8").replace("demo_in", "p" + id));
		try {
			String body = post("service/updateBusinessService", "{\"name\":\"" + id + "\",\"adapter\":\"" + id + "\",\"protocol\":\"p" + id + "\",\"description\":\"second\"}");
			assertTrue(body, body.contains("更新服务[" + id + "]成功"));
			assertEquals("second", first("select description from serviceinfo where serviceid = ?", id));
			// The update must keep the isarg value (0) stored by service().
			assertEquals("0", first("select isarg from bussservices where serviceid = ?", id));
		} finally {
			removeOutNode(id, out);
		}
	}

	/** A group of an out node's service is added with its routes, given a second service and deleted. */
	@Test
	public void aGroupIsAddedModifiedAndDeleted() throws Exception {
		String id = "j17a" + System.nanoTime();
		String out = GlobalParam.getInstance().getCurOutLoc();
		outNode(id);
		service(id, id + "s1");
		service(id, id + "s2");
		String group = "{\"name\":\"g" + id + "\",\"services\":[\"" + id + "s1\"";
		try {
			String body = post("groupService/addGroup", group + "]}");
			assertTrue(body, body.contains("新增成功"));
			// The group takes its in address from the node, id+"i".
			assertEquals(id + "i", first("select inaddressid from groups where groupname = concat('g', ?)", id));
			assertEquals("g" + id, first("select groupname from serviceinfo where serviceid = concat(?, 's1')", id));
			// The update lists both services, so s2 joins the group while s1 stays.
			post("groupService/updateGroup", group + ", \"" + id + "s2\"]}");
			assertEquals("g" + id, first("select groupname from serviceinfo where serviceid = concat(?, 's2')", id));
			body = send("DELETE", "groupService/deleteGroup?name=g" + id, null);
			assertTrue(body, body.contains("删除成功"));
			assertEquals(null, first("select groupname from groups where groupname = concat('g', ?)", id));
			// Deleting the group clears the group name of its services as well.
			assertEquals(null, first("select groupname from serviceinfo where serviceid = concat(?, 's1')", id));
		} finally {
			removeOutNode(id, out);
		}
	}
}
