package com.dc.esb.monitor.mapping.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.metadata.MBSDXmlMetadata;
import com.dc.esb.monitor.impls.metadata.MetadataChild;
import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.view.dataMng.formatmng.MappingServlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The mapping tool's supplier against a server answering as the console's MappingServlet: the
 * service's tree is built as MetadataQueryHandler.queryService builds it and written with toJson.
 */
public class DataSupplierImpTest {
	private HttpServer server;
	private String saved;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back through getAddress
		// before it builds the supplier's URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/esbconsole/mappingServlet", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String query = ex.getRequestURI().getQuery();
				String body = "";
				// Only the two actions the supplier sends get a body. Any other query still gets
				// status 200 with an empty body.
				if (query.contains("actionType=getServiceMetadatas")) {
					body = "{\"metatype\":\"null\",\"name\" : \"metadataRoot\", \" value\" : \"\", \"children\" :["
							+ service("S001").toJson() + "]}";
				} else if (query.contains("actionType=saveMapping")) {
					// The saved body arrives form-encoded and is decoded before the comparison.
					// The "\\A" delimiter makes the Scanner return the whole stream as one token.
					saved = URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
				}
				byte[] b = body.getBytes("UTF-8");
				// The supplier gets the servlet's own content type, as it would from the console.
				ex.getResponseHeaders().set("Content-Type", MappingServlet.CONTENT_TYPE_XML);
				// The length is that of the UTF-8 bytes, not of the string's characters.
				ex.sendResponseHeaders(200, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * One service with a parameter "in", whose single root holds the field acctNo parsed from a
	 * one-element message. Its "in" property is id + "_in", e.g. "S001_in".
	 */
	private static MetadataContainer service(String id) throws IOException {
		MetadataContainer service = new MetadataContainer();
		MetadataContainer param = new MetadataContainer();
		param.setDataLable("in");
		MetadataContainer root = new MetadataContainer();
		root.setProperty("root", "root");
		try {
			new MBSDXmlMetadata().xmlToMetadata(new ByteArrayInputStream(
					"<in><acctNo name=\"acctNo\" type=\"string\"/></in>".getBytes("UTF-8")), root, "in");
		} catch (Exception e) {
			// Parse failures become IOException, so the handler may throw them.
			throw new IOException(e);
		}
		param.addChild(root);
		service.addChild(param);
		service.setProperty("in", id + "_in");
		service.setProperty("serviceid", id);
		service.setDataLable(id);
		return service;
	}

	@Test
	public void aServicesTreeComesBackAsTheConsolesMetadataAndAMappingIsSaved() throws Exception {
		DataSupplierImp ds = new DataSupplierImp();
		ds.setServerURL("http://127.0.0.1:" + server.getAddress().getPort() + "/esbconsole/mappingServlet");
		IMetadataContainer s = ds.getMessage("S001");
		assertTrue(s instanceof MetadataContainer);
		assertEquals("S001", s.getProperty("serviceid"));
		// The path runs service, parameter, root, taking the first child at each level.
		IMetadataContainer root = (IMetadataContainer) ((IMetadataContainer) s.getChild().get(0)).getChild().get(0);
		assertEquals("root", root.getProperty("root"));
		MetadataChild field = (MetadataChild) root.getChild().get(0);
		assertEquals("acctNo", field.getDataLable());
		assertEquals("string", field.getProperty("type"));
		// The parent must be the very root object that was returned, not an equal copy.
		assertTrue(field.getParent() == root);

		// The key is sent as esbmapping=, then FILESEPRATOR. After that the map's documents follow
		// in list order, joined by "###".
		ds.sendMessage("MAP_1", Collections.singletonMap("MAP_1@S002_in@S001@SDO2SDOService@out",
				Arrays.asList("<sdoMappings/>", "<Mapping_Info/>")), null, null);
		assertEquals("esbmapping=MAP_1@S002_in@S001@SDO2SDOService@out" + MessageHandler.FILESEPRATOR
				+ "<sdoMappings/>###<Mapping_Info/>", saved);
	}
}
