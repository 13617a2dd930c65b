package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's queues with the kernel's mailboxes, protocol types of a project, the proxy
 * services of a type and the asynchronous protocols, on the console started as RestResourcesTest
 * starts it (no container or router runs, so their notices go unanswered).
 */
public class QueueRouterProtocolTest {

	private static final String URL = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:17141#ConnectionFactory";

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
	}

	@AfterClass
	public static void stop() throws Exception {
		RestResourcesTest.stop();
	}

	/**
	 * A route-in queue (a mailbox of the current kernel) is updated; its delete is refused while
	 * another router's mailbox takes it, then removes the mailbox and the queue.
	 */
	@Test
	public void aKernelQueueIsUpdatedAndDeleted() throws Exception {
		// The queue name is "q" followed by at most eight digits. The other router's name below is
		// derived from it.
		String queue = "q" + System.nanoTime() % 100000000;
		// The router of a second mailbox on the same address, which keeps the queue referenced.
		String other = "r" + queue;
		String kernel = GlobalParam.getInstance().getCurKernelLoc();
		// the kernel as node management stores it: its router on its own location
		ConsoleTomcatTest.db("insert into routers (routername, location) values (?, '" + kernel + "')", kernel);
		ConsoleTomcatTest.db("insert into configurations_node (location, sessioncount) values (?, '1')", kernel);
		try {
			// Adding a route-in queue stores the queue and a mailbox of the kernel's router on it.
			send("POST", "routein/addRoutein?queueName=" + queue + "&queueConnectionFactory=ConnectionFactory&providerURL="
					+ "tcp://127.0.0.1:17141&jndiContextFactory=com.dc.messageclient.jndi.MessageServerInitialContextFactory&sessionCount=3", null);
			// The console assigns the address id, so it is looked up by the queue name.
			String id = first("select addressid from paddress where queuename = ?", queue);
			String body = send("POST", "queue/updateQueue", "id=" + id + "&queuename=" + queue + "&locationdepend=true&providerurl=tcp://127.0.0.1:17142"
					+ "&connectionfactory=ConnectionFactory&jndifactory=com.dc.messageclient.jndi.MessageServerInitialContextFactory&batchMessage=true");
			// stored without its location dependence, so the change of it asks for a restart
			assertTrue(body, body.contains("请重启核心路由和对应容器"));
			assertEquals(URL.replace("17141", "17142"), first("select url from paddress where addressid = ?", id));
			assertEquals("true", first("select batchmessage from paddress where addressid = ?", id));

			// While this second mailbox points at the address, the delete must refuse and name
			// this router.
			ConsoleTomcatTest.db("insert into mailbox (mailboxid, routername, addressid) values (?, '" + other + "', '" + id + "')", other);
			body = send("DELETE", "queue/deleteQueue?id=" + id, null);
			assertTrue(body, body.contains("该队列被其他资源引用,不能删除") && body.contains(other));
			// The refused delete left the kernel's own mailbox untouched.
			assertEquals(kernel, first("select routername from mailbox where addressid = ? and routername <> '" + other + "'", id));
			ConsoleTomcatTest.db("delete from mailbox where mailboxid = ?", other);
			body = send("DELETE", "queue/deleteQueue?id=" + id, null);
			assertTrue(body, body.contains("1个队列全部删除成功"));
			assertEquals(null, first("select mailboxid from mailbox where addressid = ?", id));
			assertEquals(null, first("select addressid from paddress where addressid = ?", id));
		} finally {
			// Mailboxes go before their addresses, because the subquery finds them through
			// paddress by queue name.
			ConsoleTomcatTest.db("delete from routers where routername = ?", kernel);
			ConsoleTomcatTest.db("delete from configurations_node where location = ?", kernel);
			ConsoleTomcatTest.db("delete from mailbox where addressid in (select addressid from paddress where queuename = ?)", queue);
			ConsoleTomcatTest.db("delete from paddress where queuename = ?", queue);
		}
	}

	/** A kernel node stored by node management gets its router on its own location. */
	@Test
	public void aKernelNodeGetsItsRouter() throws Exception {
		// The kernel node's name. Its route-in and route-out queues are name + "i" and name + "o".
		String name = "k" + System.nanoTime() % 100000000;
		try {
			for (String q : new String[] { "i", "o" })
				send("POST", "queue/addNewQueue", "queuename=" + name + q + "&providerurl=tcp://127.0.0.1:17141&connectionfactory=ConnectionFactory"
						+ "&jndifactory=com.dc.messageclient.jndi.MessageServerInitialContextFactory");
			// A type 4 node whose router info names the two queues just added by their names.
			String body = post("node/addNode", "{\"type\":\"4\",\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"port\":\"17901\",\"routerInfo\":{\"routein\":{\"name\":\""
					+ name + "i\"},\"routeout\":{\"name\":\"" + name + "o\"},\"deliverymode\":\"2\",\"sessioncount\":2},\"params\":[]}");
			assertTrue(body, body.contains("保存成功"));
			assertEquals(name, first("select location from routers where routername = ?", name));
		} finally {
			for (String table : new String[] { "routers where routername", "mailbox where routername", "configurations where location", "configurations_node where location",
					"paddressext where location", "services where location" })
				ConsoleTomcatTest.db("delete from " + table + " = ?", name);
			// '_' matches exactly one character, so only the "i" and "o" queues of this node are
			// removed.
			ConsoleTomcatTest.db("delete from paddress where queuename like concat(?, '_')", name);
		}
	}

	/** A protocol type is found by its name within its own project only. */
	@Test
	public void aProtocolTypeIsFoundInItsProject() throws Exception {
		String name = "pt" + System.nanoTime();
		try {
			// The protocol type is created in project p1 only.
			post("protocoltype/addNewProtocolType", "{\"typeName\":\"" + name + "\",\"parserImpl\":\"p\",\"invokerImpl\":\"i\",\"projectid\":\"p1\",\"containerType\":1,\"configImpl\":\"c\"}");
			String body = get("protocoltype/getProtocolTypeByName?typeName=" + name + "&projectid=p1", 200);
			assertTrue(body, body.contains(name + " 存在此基础服务"));
			// The same name looked up under p2 must not be found.
			body = get("protocoltype/getProtocolTypeByName?typeName=" + name + "&projectid=p2", 200);
			assertTrue(body, body.contains(name + " 不存在此基础服务"));
		} finally {
			ConsoleTomcatTest.db("delete from bindtypedefine where typename = ?", name);
		}
	}

	/** The proxy screen lists the proxy services of the type chosen, cbr ones of the current in location. */
	@Test
	public void theProxyServicesOfATypeAreListed() throws Exception {
		String id = "px" + System.nanoTime();
		// A cbr proxy at the current in location. The screen lists proxies of the chosen type from
		// that location.
		ConsoleTomcatTest.db("insert into proxyservices (serviceid, location, proxytype) values (?, '" + GlobalParam.getInstance().getCurInLoc() + "', 'cbr')", id);
		try {
			// This holds only while this is the only cbr proxy at that location and no sbr one
			// exists.
			assertEquals(id, new ProxyServiceSvc().getProxySvcConfig("cbr").get(0).getName());
			assertEquals(0, new ProxyServiceSvc().getProxySvcConfig("sbr").size());
		} finally {
			ConsoleTomcatTest.db("delete from proxyservices where serviceid = ?", id);
		}
	}

	/** Of two protocols of a node, the one whose binding has the mode asynchronous is found as such. */
	@Test
	public void anAsynchronousProtocolIsTold() throws Exception {
		String id = "ap" + System.nanoTime();
		try {
			// Two protocols at the same in location and port, with ids id + "asynchronous" and id
			// + "synchronous". They differ only in mode.
			for (String mode : new String[] { "asynchronous", "synchronous" })
				post("protocol/addProtocol", "{\"locations\":\"" + GlobalParam.getInstance().getCurInLoc() + "\",\"protocolType\":\"TCPChannelConnector\",\"content\":{\"id\":\"" + id + mode
						+ "\",\"protocolName\":\"TCPChannelConnector\",\"mode\":\"" + mode + "\",\"ioDirection\":\"DataIn/DataOut\",\"side\":\"server\",\"common\":{\"keyValue\":["
						+ "{\"key\":\"port\",\"value\":\"17143\"}]},\"request\":{\"keyValue\":[]},\"response\":{\"keyValue\":[]},\"advanced\":{}}}");
			SqlSession session = DAOFactory.getInstance().getSqlSession();
			try {
				Map<String, Object> param = new HashMap<String, Object>();
				// The node id is read from the synchronous binding. Both were posted to the same
				// location, so both queries use one node id.
				param.put("nodeid", first("select nodeid from protocolbind where protocolid = ?", id + "synchronous"));
				param.put("protocolid", id + "asynchronous");
				assertEquals(1, session.selectList("queryAsynProtocolList", param).size());
				param.put("protocolid", id + "synchronous");
				assertEquals(0, session.selectList("queryAsynProtocolList", param).size());
			} finally {
				// The session is closed even when an assertion fails.
				session.close();
			}
		} finally {
			// One prefix match removes both protocols' bindings.
			ConsoleTomcatTest.db("delete from protocolbind where protocolid like concat(?, '%')", id);
		}
	}
}
