package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A business service of a small service jar added over REST (service/addBusinessServiceWithJar)
 * with IN, OUT and ROUTER running ({@link RunningEsb}): the console deploys it to OUT (DEPLOY_SVC
 * through the loop center-1), OUT answers success and holds the unit in its deployment, the
 * console's rows stay; its undeploy (UNDEPLOY_SVC) removes it from OUT and the rows.
 */
public class BusinessServiceDeployTest {

	private static final String UNIT = "j26unit" + System.nanoTime() % 100000;
	private static final String SERVICE = UNIT + "_svc";

	@BeforeClass
	public static void start() throws Exception {
		ConsoleTomcatTest.db("insert into esb_adapter_template (name, type, nodeid) values (?, 'OUT', 'center')", UNIT);
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String table : new String[] { "serviceinfo where serviceid", "services where name", "bindmap where serviceid", "dataadapter where dataadapterid", "bussservices where serviceid" }) {
			ConsoleTomcatTest.db("delete from " + table + " = ?", SERVICE);
			ConsoleTomcatTest.db("delete from " + table + " = ?", SERVICE + "2");
		}
		ConsoleTomcatTest.db("delete from deployments where name = ?", UNIT);
		ConsoleTomcatTest.db("delete from esb_adapter_template where name = ?", UNIT);
		RunningEsb.stop();
	}

	@Test
	public void aServiceJarIsDeployedToOutAndUndeployed() throws Exception {
		String data = "{\"name\":\"" + UNIT + "\",\"description\":\"a jar's service\",\"adapter\":\"" + UNIT + "\",\"routerType\":\"N\","
				+ "\"router\":{\"routein\":{\"name\":\"out.in\"},\"routeout\":{\"name\":\"router.in\"},\"deliverymode\":\"1\",\"sessioncount\":5}}";
		String body = upload("service/addBusinessServiceWithJar", data, jar(SERVICE), false);
		assertTrue(body, body.contains("创建服务成功"));
		// the same unit again as an update: its own service is no name clash and keeps its one row,
		// the service that the update adds gets its row
		body = upload("service/addBusinessServiceWithJar", data, jar(SERVICE + "2", SERVICE), true);
		assertTrue(body, body.contains("创建服务成功"));
		assertEquals(UNIT, first("select contribution from serviceinfo where serviceid = ?", SERVICE + "2"));
		assertEquals("1", first("select count(*) from serviceinfo where serviceid = ?", SERVICE));
		String deployed = new String(Files.readAllBytes(RunningEsb.deployed("configs/out/serviceMgt/autobak/contribution.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(deployed, deployed.contains("name=\"" + UNIT + "\"") && deployed.contains("serviceid=\"" + SERVICE + "\""));
		assertEquals(UNIT, first("select contribution from serviceinfo where serviceid = ?", SERVICE));
		assertEquals("local_out", first("select location from deployments where name = ?", UNIT));

		body = RestResourcesTest.get("service/undepoyBusinessService?name=" + SERVICE + "&filename=" + UNIT + ".jar", 200);
		assertTrue(body, body.contains("卸载成功"));
		deployed = new String(Files.readAllBytes(RunningEsb.deployed("configs/out/serviceMgt/autobak/contribution.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(deployed, !deployed.contains(UNIT));
		assertEquals(null, first("select serviceid from serviceinfo where serviceid = ?", SERVICE));
		assertEquals(null, first("select name from deployments where name = ?", UNIT));
	}

	/** A deployment unit: its EsbDeployInfo.xml and its composite with these business services. */
	private static byte[] jar(String... services) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("EsbDeployInfo.xml"));
			jar.write(("<EsbDeployInfo><ContainerType>OUT</ContainerType><ContributionName>" + UNIT
					+ "</ContributionName><DeployType>BUSINESS</DeployType><ServiceVersion>0</ServiceVersion></EsbDeployInfo>").getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry("META-INF/sca-deployables/" + UNIT + ".composite"));
			String components = "";
			for (String service : services)
				components += "<component name=\"" + service + "\" service.type=\"BUSINESS\">"
						+ "<implementation.java class=\"com.dc.esb.container.service.DefaultBusinessService\"/></component>";
			jar.write(("<composite name=\"" + UNIT + "\">" + components + "</composite>").getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A multipart POST of the form field data, the file file and the field isupdate. */
	private static String upload(String path, String data, byte[] file, boolean update) throws Exception {
		String b = "j26" + System.nanoTime();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"isupdate\"\r\n\r\n" + update + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + UNIT + ".jar\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(file);
		form.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(RestResourcesTest.base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.getOutputStream().write(form.toByteArray());
		assertEquals(path, 200, c.getResponseCode());
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
