package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.monitor.impls.server.LoadDynamicInvoker;
import com.dc.esb.monitor.impls.server.LoadSvcListInvoker;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.serviceMng.Jar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A base service's deployment unit, deployed through REST baseService/addBsaeServiceWithJar (COMMON:
 * IN and OUT), is found by the managed start's LOAD_SVC_LIST and removed through
 * baseService/undepoyBusinessService, with the ESB and the console of RunningEsb; a proxy service stored
 * without a unit is what LOAD_DYNAMIC hands a managed node.
 */
public class BaseServiceRemovalTest {

	private static final String ID = "h46a" + System.nanoTime() % 100000;

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			for (String table : new String[] { "serviceinfo where serviceid", "baseservices where serviceid", "deployments where name" })
				RunningEsb.db("delete from " + table + " like concat(?, '%')", ID);
		} finally {
			RunningEsb.stop();
		}
	}

	/** Deployed, listed for a managed IN, then removed at IN and at OUT, from the containers and the console's rows. */
	@Test
	public void aDeployedBaseUnitIsRemovedThroughRest() throws Exception {
		String name = ID + "b";
		String body = BaseServiceCommandsTest.upload(name, "{\"name\":\"" + name + "\",\"location\":\"COMMON\",\"bsParams\":[{\"name\":\"timeout\",\"value\":\"30\"}]}");
		assertTrue(body, body.contains("部署基础服务成功"));
		assertTrue(units("in"), units("in").contains(name));
		Array services = new NewConvertUtil().unpack(new LoadSvcListInvoker().invoke("local_in".getBytes(StandardCharsets.UTF_8), new Properties())).getArray("services");
		boolean listed = false;
		for (int i = 0; i < services.size(); i++)
			listed |= name.equals(services.getField(i).strValue());
		assertTrue(listed);
		// the service screen's base units without a selection (ServiceMngBean.getJarlist)
		boolean shown = false;
		for (Jar jar : new SvcMngAdaptor().getJarsList("BASE"))
			shown |= name.equals(jar.getName()) && jar.getSubServices().contains(name);
		assertTrue(shown);

		body = RestResourcesTest.send("DELETE", "baseService/undepoyBusinessService?name=" + name + "&location=local_in", null);
		assertTrue(body, body.contains("卸载成功"));
		// at OUT through the node's undeploy
		assertNull(new SvcMngAdaptor().undeployJars(Collections.singletonList(new Jar(name, "local_out", "BASE", "0")), RunningEsb.NODE));
		assertNull(RestResourcesTest.first("select contribution from serviceinfo where serviceid = ?", name));
		for (int i = 0; i < 100 && (units("in").contains(name) || units("out").contains(name)); i++)
			Thread.sleep(100);
		assertFalse(units("in"), units("in").contains(name));
		assertFalse(units("out"), units("out").contains(name));
	}

	/** A proxy service without a unit file is one of LOAD_DYNAMIC's rows, registered by its type. */
	@Test
	public void aProxyServiceIsLoadedDynamically() throws Exception {
		RunningEsb.db("insert into serviceinfo (serviceid, servicetype, location) values (?, 'PROXY', 'local_out')", ID + "p");
		CompositeData answer = new NewConvertUtil().unpack(new LoadDynamicInvoker().invoke("local_out".getBytes(StandardCharsets.UTF_8), new Properties()));
		Array dynamic = answer.getArray("dynamic");
		assertEquals(1, dynamic.size());
		assertEquals(ID + "p", dynamic.getStruct(0).getField("serviceid").strValue());
		assertEquals("PROXY", dynamic.getStruct(0).getField("servicetype").strValue());
	}

	/** The deployment units that the application keeps. */
	private static String units(String app) throws Exception {
		return new String(Files.readAllBytes(RunningEsb.deployed("configs/" + app + "/serviceMgt/autobak/contribution.xml").toPath()), StandardCharsets.UTF_8);
	}
}
