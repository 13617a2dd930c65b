package com.dc.esb.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.dataMng.formatmng.Format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a managed start loads from the console, stored as the console's REST stores it before IN, OUT
 * and ROUTER start managed (RunningEsb.managed): two deployed units of IN with no project
 * (LOAD_DEPLOYED_JAR), a TCP protocol with the text 'null' in its thread pool and request adapter
 * and a channel bound to it (LOAD_PBM), a proxy service of OUT (LOAD_CONTAINER, serviceinfo's
 * projectid); and a mapping saved while OUT runs managed (its transformer in the contribution dynamic).
 */
public class ManagedStartLoadsTest {

	/**
	 * Every row id of this run begins with NAME: units "a" and "b", proxy "x", mapping "t".
	 */
	private static final String NAME = "h47m" + System.nanoTime() % 100000000;
	private static final String PROTOCOL = "p" + NAME;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		for (String unit : new String[] { NAME + "a", NAME + "b" }) {
			// The jar is stored from its hex text by unhex, with no project id.
			ConsoleTomcatTest.db("insert into deployments (name, location, filepath, version, filecontent, nodeid) values ('" + unit + "', 'local_in', '/tmp/" + unit
					+ ".jar', '0', unhex(?), 'center')", unit(unit));
			// contribution takes serviceid's value, so each unit's contribution is its own name.
			ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, contribution, location, nodeid) values (?, 'BASE', serviceid, 'local_in', 'center')", unit);
		}
		port = Containers.freePort();
		// requestadapter and threadpool hold the text 'null', not SQL NULL, and projectid is
		// empty.
		ConsoleTomcatTest.db("insert into protocolbind (protocolid, bindtype, binduri, requestadapter, responseadapter, threadpool, nodeid, projectid) values ('" + PROTOCOL
				+ "', 'TCPChannelConnector', ?, 'null', 'default_protocolAdapter_res_in', 'null', 'center', '')",
				new String(Files.readAllBytes(Paths.get("deploy/configs/in/protocol/autobak/configurations/demo_in.xml")), StandardCharsets.UTF_8)
						.replace("demo_in", PROTOCOL).replace("9101", String.valueOf(port)));
		ConsoleTomcatTest.db("insert into bindmap (serviceid, location, version, type, protocolid, maptype, nodeid) values (?, 'local_in', '', 'CHANNEL', '" + PROTOCOL
				+ "', 'request', 'center')", NAME);
		ConsoleTomcatTest.db("insert into dataadapter (dataadapterid, dataadapter, adaptertype, nodeid) values (?, 'demo_channel_flow', 'IN', 'center')", NAME);
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location, nodeid) values (?, 'PROXY', 'local_out', 'center')", NAME + "x");
		ConsoleTomcatTest.db("insert into proxyservices (serviceid, location, subservices, contents, nodeid) values ('" + NAME + "x', 'local_out', 'installer', ?, 'center')",
				"<routes><route><from uri=\"direct:" + NAME + "x\"/><to id=\"t1\" uri=\"demo_service\"/></route></routes>");
		RunningEsb.managedRows = new String[][] { { "insert into services (name, location, outaddressid, inaddressid, sessioncount, deliverymode, type, nodeid)"
				+ " values (?, 'local_in', 'router.in', 'in.in', '5', '1', 'CHANNEL', 'center')", NAME } };
		RunningEsb.managed = new String[] { "in", "out", "router" };
		RunningEsb.start();
		// Waits at most 600 × 100 ms = 60 s for the bindings load, without failing.
		for (int i = 0; i < 600 && !(log().contains("[in] LoadPBMInvoker - Load bindMap")); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.managed = new String[0];
		RunningEsb.managedRows = new String[0][];
		try {
			// Runs before the mapping rows are deleted, because the subquery reads them.
			RunningEsb.db("delete from mappingconfig where id in (select mappingid from mapping where serviceid = ?)", NAME + "t");
			for (String table : new String[] { "deployments where name", "serviceinfo where serviceid", "protocolbind where protocolid", "bindmap where serviceid",
					"dataadapter where dataadapterid", "proxyservices where serviceid", "mapping where serviceid", "services where name" })
				RunningEsb.db("delete from " + table + " like concat(?, '%')", NAME);
			// PROTOCOL begins with "p", so the prefix delete above misses it.
			RunningEsb.db("delete from protocolbind where protocolid = ?", PROTOCOL);
		} finally {
			RunningEsb.stop();
		}
	}

	/** Both units of IN, each with no project id, are deployed and kept. */
	@Test
	public void inDeploysEveryUnitOfTheConsole() throws Exception {
		// The closing quote stops a longer name that begins with NAME + "b" from counting.
		String kept = await("configs/in/serviceMgt/autobak/contribution.xml", NAME + "b\"");
		assertTrue(kept, kept.contains("name=\"" + NAME + "a\""));
	}

	/**
	 * The protocol stored with 'null' texts comes with its bind type: its port leads a frame to the
	 * channel's flow; sent again (broadcastProtocol), IN takes it with its bind type.
	 */
	@Test
	public void aProtocolStoredThroughRestIsServed() throws Exception {
		String answer = ManagedModeTest.frame(port);
		assertTrue(answer, answer.matches("(?s)\\d{8}.*ESB-E-000045.*<" + NAME + ">.*"));
		answer = RestResourcesTest.get("protocol/broadcastProtocol?id=" + PROTOCOL + "&location=local_in", 200);
		assertTrue(answer, answer.contains("协议[" + PROTOCOL + "]下发成功"));
	}

	/** OUT registers the proxy service that the console's LOAD_CONTAINER reads (with its serviceinfo's projectid). */
	@Test
	public void outLoadsTheStoredProxyService() throws Exception {
		assertTrue(await("configs/out/proxy/" + NAME + "x.xml", "direct:" + NAME + "x").length() > 0);
	}

	/** A mapping saved while OUT runs managed: OUT keeps its transformer (contribution dynamic, loaded at a managed start). */
	@Test
	public void aMappingSavedWhileOutRunsManagedIsKept() throws Exception {
		Format format = new Format(NAME + "t");
		format.setTargetId(NAME + "t_in");
		format.setSourceId("src");
		format.setTransformtype("XML2XMLService");
		format.setType("out");
		format.setMappingData("<mapping/>");
		format.setTemplate("<xpdl/>");
		assertTrue(new TransformerSvc().updateTransformer(format));
		// Fails if the transformer is not kept within 30 s.
		await("configs/out/transformer/autobak/transform.xml", "id=\"" + NAME + "t\"");
		// the console's GET_TRANSFORMER that follows updates it: registered again, in place of the first
		for (int i = 0; i < 100 && !log().contains("[out] TransformConfig - 更新Transform配置"); i++)
			Thread.sleep(100);
		// The wait above never fails by itself. This extra second gives a duplicate registration
		// time to reach the log.
		Thread.sleep(1000);
		assertFalse(log().contains("The service named " + NAME + "t is already registered"));
	}

	/** The file of the running copy once it holds the text (within 30 s). */
	private static String await(String path, String text) throws Exception {
		File file = RunningEsb.deployed(path);
		for (int i = 0; i < 300 && !(file.exists() && read(file).contains(text)); i++)
			Thread.sleep(100);
		// After 30 s, fails naming the file and the missing text.
		assertTrue(file + " holds no " + text, file.exists() && read(file).contains(text));
		return read(file);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String log() throws Exception {
		return read(new File("target/running-esb.log"));
	}

	/** A unit of IN with one base service, as baseService/addBsaeServiceWithJar stores it, in hex. */
	private static String unit(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("EsbDeployInfo.xml"));
			jar.write(("<EsbDeployInfo><ContainerType>IN</ContainerType><ContributionName>" + name
					+ "</ContributionName><DeployType>BASE</DeployType><ServiceVersion>0</ServiceVersion></EsbDeployInfo>").getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry("META-INF/sca-deployables/" + name + ".composite"));
			jar.write(("<composite name=\"" + name + "\"><component name=\"" + name + "\" service.type=\"BASE\">"
					+ "<implementation.java class=\"com.dc.esb.container.service.ExceptionHandlerService\"/></component></composite>").getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes.toByteArray())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
