package com.zalneno.dcflexwork.teststudio.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data supplier asks the template data service over HTTP ("method" and "id" in the query)
 * and reads its reply: type 0 with the BASE64 content, or type 1 with a BASE64 error message.
 */
public class DataSupplierImpTest {
	private HttpServer server;
	private String lastQuery;
	private String replyType;
	private String replyText;
	private byte[] replyBytes;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/monitor/dataService", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				lastQuery = ex.getRequestURI().getRawQuery();
				String content = Base64.getEncoder().encodeToString(replyBytes != null ? replyBytes : replyText.getBytes("UTF-8"));
				byte[] body = ("<message><type>" + replyType + "</type><content>" + content + "</content></message>").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private DataSupplierImp supplier() {
		DataSupplierImp ds = new DataSupplierImp();
		ds.setServerURL("http://127.0.0.1:" + server.getAddress().getPort() + "/monitor/dataService");
		return ds;
	}

	@Test
	public void workflowTemplateIsFetchedAndDecoded() throws Exception {
		replyType = "0";
		replyText = "<Workflow>订单</Workflow>";
		assertEquals(replyText, supplier().getWorkFlowDOM("订单 1"));
		assertEquals(true, lastQuery.contains("method=getTemplate"));
		assertEquals(true, lastQuery.contains("id=%E8%AE%A2%E5%8D%95+1"));
	}

	@Test
	public void serverErrorBecomesEsbException() throws Exception {
		replyType = "1";
		replyText = "模板不存在";
		try {
			supplier().getWorkFlowDOM("x");
			fail();
		} catch (EsbException e) {
			assertEquals("模板不存在", e.getMessage());
		}
	}

	/** The mapping service ids as the data service serializes them are read; a list of another class is not. */
	@Test
	public void anAnswerOfAnotherClassIsNotRead() throws Exception {
		replyType = "0";
		replyBytes = serialize(new ArrayList<Object>(Arrays.asList("svc1")));
		assertEquals(Arrays.asList("svc1"), supplier().getAllMappingService());
		replyBytes = serialize(new ArrayList<Object>(Arrays.asList(new Date(0))));
		assertEquals(new ArrayList<Object>(), supplier().getAllMappingService());
	}

	private static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return bytes.toByteArray();
	}
}
