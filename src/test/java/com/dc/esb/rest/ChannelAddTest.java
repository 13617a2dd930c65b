package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TCP channel added over REST with IN, OUT and ROUTER running ({@link RunningEsb}): its protocol,
 * on a free port, is broadcast to IN (UPADATE_BINDING's update_protocol), which starts it; the
 * channel's add binds it (UPADATE_BINDING's update) and IN answers success; a frame on the new port
 * goes through the channel's flows. The identification rule that the channel's request flow names
 * (demo_rule), added with the new channel for demo_service, reaches IN (UPDATE_IDENTIFY_RULE), which
 * applies it and keeps it in its autobak files: the frame is identified and stops at the licence's
 * flux limit, ESB-E-000055, as on the demo channel. The rule's delete removes it from IN again. The
 * channel's add writes its cluster route (esb_hubrouter), and its delete removes it. A TCP protocol
 * added over REST is served by IN; an identification rule of OUT is kept by OUT.
 */
public class ChannelAddTest {

	private static final String CHANNEL = "j26ch" + System.nanoTime() % 100000;
	private static final String PROTOCOL = "p" + CHANNEL;
	private static final String REST_PROTOCOL = "h42c" + CHANNEL;
	private static final String OUT_RULE = "h42c_rule" + CHANNEL;
	private static final String IDE = "h52b" + CHANNEL;
	private static final String UPDATED = "i60c" + CHANNEL;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		port = Containers.freePort();
		String xml = new String(Files.readAllBytes(Paths.get("deploy/configs/in/protocol/autobak/configurations/demo_in.xml")), "UTF-8")
				.replace("demo_in", PROTOCOL).replace("9101", String.valueOf(port));
		// The protocol, stored before the console caches the protocols, with the response flow that the demo channel's has.
		ConsoleTomcatTest.db("insert into protocolbind (protocolid, bindtype, binduri, nodeid, responseadapter) values ('" + PROTOCOL
				+ "', 'TCPChannelConnector', ?, 'center', 'default_protocolAdapter_res_in')", xml);
		ConsoleTomcatTest.db("insert into esb_adapter_template (name, type, nodeid) values (?, 'IN', 'center')", "demo_channel_flow");
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, nodeid) values ('ConsumerClientService', 'BASE', ?, 'center')", "local_in");
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String table : new String[] { "services where name", "serviceinfo where serviceid", "bindmap where serviceid", "dataadapter where dataadapterid" })
			ConsoleTomcatTest.db("delete from " + table + " = ?", CHANNEL);
		for (String table : new String[] { "services where name", "serviceinfo where serviceid", "bindmap where serviceid", "dataadapter where dataadapterid",
				"esb_adapter_template where name", "protocolbind where protocolid", "bindmap where protocolid" })
			ConsoleTomcatTest.db("delete from " + table + " like concat(?, '%')", IDE);
		ConsoleTomcatTest.db("delete from identifyrule where name = ?", "demo_rule");
		ConsoleTomcatTest.db("delete from identifyrule where name = ?", OUT_RULE);
		ConsoleTomcatTest.db("delete from protocolbind where protocolid = ?", REST_PROTOCOL);
		ConsoleTomcatTest.db("delete from bindmap where protocolid = ?", REST_PROTOCOL);
		ConsoleTomcatTest.db("delete from protocolbind where protocolid = ?", PROTOCOL);
		ConsoleTomcatTest.db("delete from protocolbind where protocolid = ?", UPDATED);
		ConsoleTomcatTest.db("delete from bindmap where protocolid = ?", UPDATED);
		ConsoleTomcatTest.db("delete from bindmap where protocolid = ?", PROTOCOL);
		ConsoleTomcatTest.db("delete from esb_adapter_template where nodeid = 'center' and name = ?", "demo_channel_flow");
		ConsoleTomcatTest.db("delete from serviceinfo where serviceid = 'ConsumerClientService' and nodeid = ?", "center");
		RunningEsb.stop();
	}

	@Test
	public void aTcpChannelIsAddedToInAndItsPortAnswers() throws Exception {
		String body = get("protocol/broadcastProtocol?id=" + PROTOCOL + "&location=local_in", 200);
		assertTrue(body, body.contains("协议[" + PROTOCOL + "]下发成功"));
		body = post("channel/addChannel", "{\"name\":\"" + CHANNEL + "\",\"description\":\"a TCP channel\",\"adapter\":\"demo_channel_flow\",\"protocol\":\""
				+ PROTOCOL + "\",\"routerType\":\"N\",\"router\":{\"routein\":{\"name\":\"in.in\"},\"routeout\":{\"name\":\"router.in\"},\"deliverymode\":\"1\",\"sessioncount\":5}}");
		assertTrue(body, body.contains("新增渠道[" + CHANNEL + "]成功"));
		String rule = "{\"ruleName\":\"%s\",\"type\":\"static\",\"serviceid\":\"demo_service\"}";
		body = post("identifyRule/add", "{\"name\":\"demo_rule\",\"location\":\"IN\",\"ruleList\":[" + String.format(rule, "demo_tcp") + ","
				+ String.format(rule, "demo_http") + "," + String.format(rule, CHANNEL) + "]}");
		assertTrue(body, body.contains("新增成功"));
		String answer = answer();
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000055.*"));
		Path kept = Paths.get("target/running-esb/deploy/configs/in/serviceIdentify/autobak/identify_rule/demo_rule.xml");
		assertTrue(new String(Files.readAllBytes(kept), "UTF-8").contains("<channel name=\"" + CHANNEL + "\" type=\"static\" serviceid=\"demo_service\"/>"));
		body = send("DELETE", "identifyRule/delete?name=demo_rule&location=IN", null);
		assertTrue(body, body.contains("删除成功") && !Files.exists(kept));
		answer = answer();
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000045.*<demo_rule>.*"));
		// The channel's cluster route on the console's node, written by its add, goes with its delete.
		assertEquals("1", RestResourcesTest.first("select count(*) from esb_hubrouter where nodename = 'center' and servicename = ?", CHANNEL));
		body = send("DELETE", "channel/deleteChannel?name=" + CHANNEL, null);
		assertTrue(body, body.contains("删除渠道成功"));
		assertEquals("0", RestResourcesTest.first("select count(*) from esb_hubrouter where servicename = ?", CHANNEL));
	}

	/**
	 * A TCP protocol added over REST (the console's packer's attributes, read by the protocol
	 * definitions of its install root) is stored as the processors read it and sent to IN, which
	 * serves its port, also after it is sent again.
	 */
	@Test
	public void aTcpProtocolAddedOverRestListensAtIn() throws Exception {
		int listen = Containers.freePort();
		String kv = "{\"key\":\"%s\",\"value\":\"%s\"}";
		String body = post("protocol/addProtocol", "{\"locations\":\"local_in\",\"protocolType\":\"TCPChannelConnector\",\"content\":{\"id\":\"" + REST_PROTOCOL
				+ "\",\"protocolName\":\"TCPChannelConnector\",\"mode\":\"synchronous\",\"ioDirection\":\"DataIn/DataOut\",\"side\":\"server\",\"common\":{\"keyValue\":["
				+ String.format(kv, "connectMode", "short") + "," + String.format(kv, "port", listen) + "]},\"request\":{\"keyValue\":[" + String.format(kv, "policy", "length:8")
				+ "]},\"response\":{\"responseAdaprer\":\"default_protocolAdapter_res_in\",\"keyValue\":[" + String.format(kv, "policy", "length:8") + "]},\"advanced\":{}}}");
		assertTrue(body, body.contains("新增协议[" + REST_PROTOCOL + "]成功,通知容器成功"));
		assertTrue(RestResourcesTest.first("select binduri from protocolbind where protocolid = ?", REST_PROTOCOL).contains("<port>" + listen + "</port>"));
		new Socket("127.0.0.1", listen).close();
		// sent to IN again, its listening connector is replaced by one on the same port
		body = get("protocol/broadcastProtocol?id=" + REST_PROTOCOL + "&location=local_in", 200);
		assertTrue(body, body.contains("协议[" + REST_PROTOCOL + "]下发成功"));
		new Socket("127.0.0.1", listen).close();
	}

	/**
	 * A protocol's update is sent to the nodes that it is bound at, IN serving its new port, and is
	 * stored once they take it; while one of them does not, the stored and cached protocol stay as
	 * they were.
	 */
	@Test
	public void aBoundProtocolsUpdateIsKeptOnlyWhenItsNodesTakeIt() throws Exception {
		int first = Containers.freePort(), next = Containers.freePort(), refused = Containers.freePort();
		String tcp = "{\"locations\":\"local_in\",\"protocolType\":\"TCPChannelConnector\",\"content\":{\"id\":\"" + UPDATED
				+ "\",\"protocolName\":\"TCPChannelConnector\",\"mode\":\"synchronous\",\"ioDirection\":\"DataIn/DataOut\",\"side\":\"server\",\"common\":{\"keyValue\":["
				+ "{\"key\":\"connectMode\",\"value\":\"short\"},{\"key\":\"port\",\"value\":\"%d\"}]},\"request\":{\"keyValue\":[{\"key\":\"policy\",\"value\":\"length:8\"}]},"
				+ "\"response\":{\"responseAdaprer\":\"default_protocolAdapter_res_in\",\"keyValue\":[{\"key\":\"policy\",\"value\":\"length:8\"}]},\"advanced\":{}}}";
		String body = post("protocol/addProtocol", String.format(tcp, first));
		assertTrue(body, body.contains("新增协议[" + UPDATED + "]成功"));
		String bind = "insert into bindmap (serviceid, location, version, type, protocolid, nodeid) values ('" + CHANNEL + "', ?, '', 'CHANNEL', '" + UPDATED + "', 'center')";
		RunningEsb.db(bind, "local_in");
		body = post("protocol/updateProtocol", String.format(tcp, next));
		assertTrue(body, body.contains("更新协议[" + UPDATED + "]成功"));
		assertTrue(RestResourcesTest.first("select binduri from protocolbind where protocolid = ?", UPDATED).contains("<port>" + next + "</port>"));
		new Socket("127.0.0.1", next).close();
		// bound at a node that does not answer too
		RunningEsb.db(bind, "local_none");
		body = post("protocol/updateProtocol", String.format(tcp, refused));
		assertTrue(body, body.contains("更新协议[" + UPDATED + "]失败"));
		assertTrue(RestResourcesTest.first("select binduri from protocolbind where protocolid = ?", UPDATED).contains("<port>" + next + "</port>"));
		body = get("protocol/broadcastProtocol?id=" + UPDATED + "&location=local_in", 200);
		assertTrue(body, body.contains("协议[" + UPDATED + "]下发成功"));
		new Socket("127.0.0.1", next).close();
	}

	/**
	 * An identification rule of OUT (a service to its system) is applied by OUT's SystemIdentify and
	 * kept in its autobak files; the rule's delete removes it.
	 */
	@Test
	public void anIdentificationRuleOfOutIsKeptByOut() throws Exception {
		String body = post("identifyRule/add", "{\"name\":\"" + OUT_RULE + "\",\"location\":\"OUT\",\"ruleList\":[{\"ruleName\":\"demo_service\",\"type\":\"static\",\"serviceid\":\"demo_system\"}]}");
		assertTrue(body, body.contains("新增成功"));
		Path kept = Paths.get("target/running-esb/deploy/configs/out/systemIdentify/autobak/identify_rule/" + OUT_RULE + ".xml");
		assertTrue(new String(Files.readAllBytes(kept), "UTF-8").contains("<channel name=\"demo_service\" type=\"static\" serviceid=\"demo_system\"/>"));
		body = send("DELETE", "identifyRule/delete?name=" + OUT_RULE + "&location=OUT", null);
		assertTrue(body, body.contains("删除成功") && !Files.exists(kept));
	}

	/**
	 * A zip with one adapter of the IDE (an ESBStart channel, its TCP server protocol and a router
	 * node) posted to the console's ImportIDEConfig: its template is stored and sent to IN, the
	 * channel is bound to it there and started, and a frame on its port, through the protocol's default
	 * request flow, reaches the channel's flow and stops at the licence's flux limit, ESB-E-000055.
	 */
	@Test
	public void anAdapterImportedFromTheIdeStartsItsChannelAtIn() throws Exception {
		int listen = Containers.freePort();
		String p = "<Property name=\"%s\" value=\"%s\"/>";
		StringBuilder adp = new StringBuilder("<modeler><XObject name=\"start\" modelName=\"ESBStart\">").append(String.format(p, "type", "channel"))
				.append(String.format(p, "isLogic", "false")).append(String.format(p, "serviceName", IDE)).append("</XObject><XObject name=\"tcp\" modelName=\"ESBProtocol\">");
		String[] tcp = { "serviceType", "protocol", "protocolName", "TCPChannelConnector", "id", IDE + "_tcp", "isServerSide", "true", "mode", "0", "ioDirection", "0",
				"connectMode", "short", "port", String.valueOf(listen), "threadsCount", "5", "rqpolicy", "length:8", "rqencoding", "UTF-8", "action", "3",
				"readTimeout", "30000", "rspolicy", "length:8", "rsencoding", "UTF-8" };
		for (int i = 0; i < tcp.length; i += 2)
			adp.append(String.format(p, tcp[i], tcp[i + 1]));
		adp.append("</XObject><XObject name=\"router\" modelName=\"ESBRouter\">");
		String[] router = { "serviceType", "router", "routerName", "ConsumerClientService", "serviceName", "ConsumerClientService", "sessionCount", "5",
				"DeliveryModel", "1", "InAddress", "in.in", "OutAddress", "router.in" };
		for (int i = 0; i < router.length; i += 2)
			adp.append(String.format(p, router[i], router[i + 1]));
		adp.append("</XObject><XObject name=\"l1\" modelName=\"ESBCFGJoinLine\">").append(String.format(p, "fromComp", "start")).append(String.format(p, "toComp", "tcp"))
				.append("</XObject><XObject name=\"l2\" modelName=\"ESBCFGJoinLine\">").append(String.format(p, "fromComp", "tcp"))
				.append(String.format(p, "toComp", "router")).append("</XObject></modeler>");
		HttpURLConnection conn = (HttpURLConnection) new URL(RestResourcesTest.base.replace("rest/", "importIDEConfig")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (ZipOutputStream zip = new ZipOutputStream(conn.getOutputStream())) {
			zip.putNextEntry(new ZipEntry(IDE + ".adp"));
			zip.write(adp.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		assertEquals("IN", RestResourcesTest.first("select type from esb_adapter_template where name = ?", IDE + "_ide"));
		String flows = new String(Files.readAllBytes(RunningEsb.deployed("configs/in/adapter/autobak/adaptorFlow.xml").toPath()), "UTF-8");
		assertTrue(flows, flows.contains("<flow name=\"" + IDE + "_ide\""));
		String mapping = new String(Files.readAllBytes(RunningEsb.deployed("configs/in/protocol/autobak/protocolMapping.xml").toPath()), "UTF-8");
		assertTrue(mapping, mapping.contains("<channelMapping id=\"" + IDE + "\" flow=\"" + IDE + "_ide\">"));
		String protocols = new String(Files.readAllBytes(RunningEsb.deployed("configs/in/protocol/autobak/protocolFlowMapping.xml").toPath()), "UTF-8");
		assertTrue(protocols, protocols.contains("protocolId=\"" + IDE + "_tcp\" flowName=\"default_protocolAdapter_req_in|"));
		String answer = answer(listen);
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000055.*"));
	}

	/** An archive whose adapter file is no whole document: ImportIDEConfig answers an error, not a success. */
	@Test
	public void anIdeImportThatFailsAnswersAnError() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(RestResourcesTest.base.replace("rest/", "importIDEConfig")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (ZipOutputStream zip = new ZipOutputStream(conn.getOutputStream())) {
			zip.putNextEntry(new ZipEntry(IDE + "_cut.adp"));
			zip.write("<modeler><XObject name=\"start\" modelName=\"ESBStart\">".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(500, conn.getResponseCode());
	}

	/** A frame sent to the channel's port, and the answer. */
	private static String answer() throws Exception {
		return answer(port);
	}

	private static String answer(int port) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			out.write("00000016<req>hello</req>".getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			return buf.toString("UTF-8");
		}
	}
}
