package com.dc.esb.container.launcher;

import static com.dc.esb.monitor.view.ConsoleTomcatTest.db;
import static com.dc.esb.rest.RestResourcesTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin server (/esb/admin of the container web application, started as ContainerLauncherServletTest
 * starts it) on the console database: ESBcommand (ServerDBProInvoker) on SqlText's tables and the
 * router's load (201, LoadESBInvoker over LoadDBdata).
 */
public class AdminServerTablesTest {

	@BeforeClass
	public static void start() throws Exception {
		// This reuses the forked Tomcat of ContainerLauncherServletTest, and with it the shared
		// log target/container-tomcat.log.
		ContainerLauncherServletTest.startTomcat();
	}

	@AfterClass
	public static void stop() throws Exception {
		ContainerLauncherServletTest.stopTomcat();
	}

	/** A proxy address with its proxy is added and edited; its delete clears the router that names it; the router is edited. */
	@Test
	public void aProxyAddressIsAddedEditedAndDeleted() throws Exception {
		// The nanoTime suffix keeps this run's rows apart from rows other runs left in the shared
		// console database.
		String id = "pa" + System.nanoTime();
		// "select ? v" binds the one parameter and reuses it: routername and defaultproxyaddressid
		// are id, and proxyid is "p" + id.
		db("insert into routers (routername, defaultproxyaddressid, proxyid) select v, v, concat('p', v) from (select ? v) t", id);
		try {
			String answer = command("proxyaddress", "add", "id", id, "addressid", "a" + id, "proxyid", "p" + id, "sessioncount", "2", "deliverymode", "PERSISTENT");
			assertTrue(answer, answer.contains("submit sucess"));
			// Adding a proxy address also writes its proxy row, which is checked here.
			assertEquals("a" + id, first("select addressid from proxy where proxyid = concat('p', ?)", id));
			command("proxyaddress", "edit", "id", id, "addressid", "a" + id, "proxyid", "p" + id, "sessioncount", "5", "deliverymode", "PERSISTENT");
			assertEquals("5", first("select sessioncount from proxyaddress where id = ?", id));
			assertTrue(command("proxyaddress", "delete", "id", id, "proxyid", "p" + id).contains("submit sucess"));
			assertEquals(null, first("select id from proxyaddress where id = ?", id));
			// Deleting the proxy address leaves the router's proxyid as an empty string, not null.
			assertEquals("", first("select proxyid from routers where routername = ?", id));
			command("routers", "edit", "routername", id, "addressid", "a" + id, "defaultproxyaddressid", "", "proxyid", "", "sessioncount", "3", "deliverymode", "PERSISTENT");
			assertEquals("PERSISTENT", first("select deliverymode from routers where routername = ?", id));
		} finally {
			// The routers and proxy rows are removed here even when an assertion fails; the proxy
			// address is removed only by the delete command above.
			db("delete from routers where routername = ?", id);
			db("delete from proxy where proxyid = concat('p', ?)", id);
		}
	}

	/** A service and a channel on an address: the channel is edited by its name, the address is not deleted while they use it. */
	@Test
	public void aServiceAndAChannelHoldTheirAddress() throws Exception {
		String id = "ad" + System.nanoTime();
		db("insert into paddress (addressid, url, queuename) values (?, 'tcp://127.0.0.1:4141', 'q')", id);
		try {
			assertTrue(command("services", "add", "name", "s" + id, "addressid", id, "sessioncount", "1", "deliverymode", "PERSISTENT", "nodeid", "n1")
					.contains("submit sucess"));
			// A channel is stored in the services table under its servicename, as the check on
			// sessioncount shows.
			command("channel", "add", "servicename", "c" + id, "location", "l" + id, "outaddressid", id, "inaddressid", id, "sessioncount", "1", "deliverymode", "PERSISTENT");
			command("channel", "edit", "servicename", "c" + id, "location", "l" + id, "outaddressid", id, "inaddressid", id, "sessioncount", "4", "deliverymode", "PERSISTENT");
			assertEquals("4", first("select sessioncount from services where name = concat('c', ?)", id));
			// While the service and the channel reference the address, its delete answers with the
			// refusal text instead of "submit sucess".
			assertTrue(command("paddress", "delete", "addressid", id).contains("该address已被引用不能删除！"));
			// Both users must be deleted before the address can be.
			command("services", "delete", "name", "s" + id);
			command("channel", "delete", "servicename", "c" + id, "location", "l" + id);
			assertTrue(command("paddress", "delete", "addressid", id).contains("submit sucess"));
		} finally {
			// The pattern '%' + id matches both the "s" + id service and the "c" + id channel.
			db("delete from services where name like concat('%', ?)", id);
			db("delete from paddress where addressid = ?", id);
		}
	}

	/** The router's load answers its mailboxes, the proxies loaded beside them. */
	@Test
	public void theRoutersLoadAnswersItsMailboxes() throws Exception {
		String id = "r" + System.nanoTime();
		db("insert into paddress (addressid, url, queuename) values (?, 'tcp://127.0.0.1:4141', 'q')", id);
		// Mailbox "m" + id belongs to router id on address id; its sessioncount is written as the
		// text '3'.
		db("insert into mailbox (mailboxid, routername, addressid, sessioncount) select concat('m', v), v, v, '3' from (select ? v) t", id);
		db("insert into proxy (proxyid, addressid) values (?, 'a')", id);
		try {
			// Sub type 201 is the router load; it takes no table or process, only the router name
			// as the body.
			String answer = admin("201", "", "", id);
			assertTrue(answer, answer.contains("<inbox name=\"m" + id + "\">") && answer.contains("<QueueName>q</QueueName>"));
			// The log is shared by every test on this Tomcat, so a "doesn't exist" written earlier
			// also fails this check.
			assertFalse(new String(Files.readAllBytes(new File("target/container-tomcat.log").toPath()), "UTF-8").contains("doesn't exist"));
		} finally {
			db("delete from mailbox where routername = ?", id);
			db("delete from proxy where proxyid = ?", id);
			db("delete from paddress where addressid = ?", id);
		}
	}

	/**
	 * fields are name, value pairs, so their count must be even. Values go into attributes
	 * unescaped and must not hold a quote, < or &.
	 */
	private static String command(String table, String process, String... fields) throws Exception {
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			row.append("<Field name=\"").append(fields[i]).append("\" value=\"").append(fields[i + 1]).append("\"/>");
		}
		// Exactly one row, CompositeData "0": the server refuses a body with more than one row.
		return admin("ESBcommand", table, process, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA["
				+ "<CompositeData name=\"ROOT\"><Array name=\"commandData\"><CompositeData name=\"0\">" + row
				+ "</CompositeData></Array></CompositeData>]]></data></piece></page></dcfs>");
	}

	/**
	 * HttpURLConnection.getInputStream throws on a status of 400 or more, so an error answer fails
	 * the calling test.
	 */
	private static String admin(String code, String table, String process, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8091/esb/admin").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("MXSD_ADMIN_SUB_TYPE", code);
		c.setRequestProperty("MXSD_TABLE", table);
		c.setRequestProperty("MXSD_PROCESSNAME", process);
		c.setRequestProperty("MXSD_FROM", "node1-admin");
		c.getOutputStream().write(body.getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), "UTF-8");
	}
}
