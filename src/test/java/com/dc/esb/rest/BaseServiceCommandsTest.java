package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.messageprocess.MessageModel;
import com.dc.esb.monitor.impls.messageprocess.MsgProcessManager;
import com.dc.esb.monitor.impls.service.DeployBaseSvc;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.mapping.dynamic.DynamicPropertyPanel;
import com.dc.esb.monitor.view.dataMng.formatmng.Format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's base services reach IN and OUT (ADD_BASE_SVCS, the console's packed form), with the
 * ESB and the console of RunningEsb: a base service of a jar added over REST is registered at both;
 * a mapping saved as the mapping servlet saves it is a transformer's base service, which OUT loads from the
 * console (LOAD_ALL_TRANSFORMERS); a message processor's base service reaches IN, which registers the processor.
 */
public class BaseServiceCommandsTest {

	private static final String ID = "h42a" + System.nanoTime() % 100000;

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			RunningEsb.db("delete from mappingconfig where id in (select mappingid from mapping where serviceid like concat(?, '%'))", ID);
			for (String table : new String[] { "serviceinfo where serviceid", "baseservices where serviceid", "mapping where serviceid",
					"deployments where name", "esb_msgprocessor where serviceid" })
				RunningEsb.db("delete from " + table + " like concat(?, '%')", ID);
		} finally {
			RunningEsb.stop();
		}
	}

	/** A base service of a jar, deployed to IN and OUT (COMMON): each registers it. */
	@Test
	public void aBaseServiceIsRegisteredAtInAndOut() throws Exception {
		int[] before = { added("in"), added("out") };
		String body = upload(ID + "b", "{\"name\":\"" + ID + "b\",\"location\":\"COMMON\",\"bsParams\":[{\"name\":\"timeout\",\"value\":\"30\"}]}");
		assertTrue(body, body.contains("部署基础服务成功"));
		assertEquals(before[0] + 1, added("in"));
		assertEquals(before[1] + 1, added("out"));
	}

	/** A unit whose jar holds no composite is refused with the reason, and no deployment of it is stored. */
	@Test
	public void aJarWithoutACompositeIsRefused() throws Exception {
		File file = File.createTempFile(ID + "n", ".jar");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
			jar.putNextEntry(new JarEntry("EsbDeployInfo.xml"));
			jar.write(("<EsbDeployInfo><ContributionName>" + ID + "n</ContributionName><DeployType>BASE</DeployType></EsbDeployInfo>").getBytes(StandardCharsets.UTF_8));
		}
		DeployBaseSvc deploy = new DeployBaseSvc();
		assertFalse(deploy.deployService(Arrays.asList("local_in", "local_out"), ID + "n", file, null));
		assertTrue(deploy.getMessage(), deploy.getMessage().contains("不含任何可用的.composite配置"));
		assertNull(RestResourcesTest.first("select name from deployments where name = ?", ID + "n"));
		file.delete();
	}

	/**
	 * A mapping saved for OUT with the mapping tool's default transform type (SDO2SDOService), as the
	 * mapping servlet's saveMapping keeps it: OUT takes its base service and loads its transformer.
	 */
	@Test
	public void aSavedMappingsTransformerIsLoadedAtOut() throws Exception {
		int before = added("out");
		Format format = new Format(ID + "t");
		format.setTargetId(ID + "t_in");
		format.setSourceId("src");
		format.setTransformtype(DynamicPropertyPanel.type);
		format.setType("out");
		format.setMappingData("<mapping/>");
		format.setTemplate("<xpdl/>");
		assertTrue(new TransformerSvc().updateTransformer(format));
		assertEquals(before + 1, added("out"));
		// kept once registered as a base service of its transform type
		String kept = new String(Files.readAllBytes(RunningEsb.deployed("configs/out/transformer/autobak/transform.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains("id=\"" + ID + "t\""));
	}

	/** A message processor of IN: its base service reaches IN, which registers its service (the contribution dynamic) and keeps it. */
	@Test
	public void aMessageProcessorsBaseServiceReachesIn() throws Exception {
		int before = added("in");
		MessageModel processor = new MessageModel();
		processor.setMessageProcessServiceId(ID + "p");
		processor.setContainerConfig("local_in");
		processor.setMessageType("8583");
		processor.setMessageProcessType("PACK");
		processor.setMessageProcessRule("<rule/>");
		assertTrue(new MsgProcessManager().addMsgProcessor(processor));
		assertEquals(before + 1, added("in"));
		File process = RunningEsb.deployed("configs/in/msgprocess/autobak/process.xml");
		assertTrue(process + " not kept", process.exists());
		String kept = new String(Files.readAllBytes(process.toPath()), StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains("serviceid=\"" + ID + "p\""));
		// a change replaces the processor's rule file with the new one's
		File pack = RunningEsb.deployed("configs/in/msgprocess/autobak/rules/" + ID + "p_8583_PACK_rule.xml");
		File unpack = RunningEsb.deployed("configs/in/msgprocess/autobak/rules/" + ID + "p_8583_UNPACK_rule.xml");
		assertTrue(pack + " not kept", pack.exists());
		processor.setMessageProcessType("UNPACK");
		assertTrue(new MsgProcessManager().updateMsgProcessor(processor));
		for (int i = 0; i < 100 && !unpack.exists(); i++)
			Thread.sleep(100);
		assertTrue(unpack + " not kept", unpack.exists());
		assertTrue(pack + " left", !pack.exists());
		// a change to a type that IN has no implementation of (FIX) is refused, and the processor stays as it was
		processor.setMessageType("FIX");
		assertTrue(new MsgProcessManager().updateMsgProcessor(processor));
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8)
				.contains("Serviceid=" + ID + "p; msgType=FIX"); i++)
			Thread.sleep(100);
		assertTrue(unpack + " lost", unpack.exists());
		kept = new String(Files.readAllBytes(process.toPath()), StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains("serviceid=\"" + ID + "p\""));
	}

	/** How many times the application has logged the base services it added. */
	private static int added(String app) throws Exception {
		String log = new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
		return log.split("\\[" + app + "\\] AddBaseSvcInvoker - 共增加基础服务:", -1).length - 1;
	}

	/** baseService/addBsaeServiceWithJar of a unit with one base service of the given name. */
	static String upload(String name, String data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("EsbDeployInfo.xml"));
			jar.write(("<EsbDeployInfo><ContainerType>IN</ContainerType><ContributionName>" + name
					+ "</ContributionName><DeployType>BASE</DeployType><ServiceVersion>0</ServiceVersion></EsbDeployInfo>").getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry("META-INF/sca-deployables/" + name + ".composite"));
			jar.write(("<composite name=\"" + name + "\"><component name=\"" + name + "\" service.type=\"BASE\">"
					+ "<implementation.java class=\"com.dc.esb.container.service.ExceptionHandlerService\"/></component></composite>").getBytes(StandardCharsets.UTF_8));
		}
		String b = "h42a" + System.nanoTime();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		for (String[] field : new String[][] { { "name", name }, { "serviceid", name }, { "location", "COMMON" }, { "data", data } })
			form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\"" + name
				+ ".jar\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(bytes.toByteArray());
		form.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(RestResourcesTest.base + "baseService/addBsaeServiceWithJar").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.getOutputStream().write(form.toByteArray());
		assertEquals(200, c.getResponseCode());
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
