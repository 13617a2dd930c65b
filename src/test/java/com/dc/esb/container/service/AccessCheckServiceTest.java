package com.dc.esb.container.service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.proxyservice.explainengine.impl.SimpleEvalToolTest;

/**
 * The access check of a standalone node (esb.management=false) with its service period check off:
 * the node's conf/service_call_relation.xml forbids channel ch to call service svc of system sys.
 */
public class AccessCheckServiceTest {
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private static String code(String service) throws Exception {
		PoolableBaseContext context = new PoolableBaseContext("access");
		context.setDelocalizedValue("immuneChannelid", "ch");
		context.setDelocalizedValue("immuneServiceid", service);
		context.setDelocalizedValue("realSystem", "sys");
		new AccessCheckService().invoke(null, context);
		return context.getDelocalizedValue("code");
	}

	@Test
	public void aForbiddenChannelIsRefusedWithTheServicePeriodCheckOff() throws Exception {
		SimpleEvalToolTest.installRoot(root, "esb.management=false\n");
		FileWriter w = new FileWriter(new File(root.getRoot(), "conf/service_call_relation.xml"));
		w.write("<service_call_relation><call_relation consumer=\"ch\" serviceid=\"svc\" provider=\"sys\" flag=\"true\"/></service_call_relation>");
		w.close();
		ChannelControler.instance.addChannel("ch");
		assertEquals("ESB-E-000051", code("svc"));
		assertEquals(null, code("other"));
	}
}
