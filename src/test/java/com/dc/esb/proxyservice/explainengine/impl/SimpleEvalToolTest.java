package com.dc.esb.proxyservice.explainengine.impl;

import static org.junit.Assert.assertEquals;

import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.governance.metadata.impls.SDO;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The default evaluator (no expr.impl) under a proxy service's when node: its branch, a break,
 * runs when the condition over the SDO's values a (/sdoroot/net) and b (/sdoroot/area) holds.
 */
public class SimpleEvalToolTest {
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	/** The container's install root, with these lines in its conf/mxsd_process.properties. */
	public static void installRoot(TemporaryFolder root, String properties) throws Exception {
		FileWriter w = new FileWriter(new File(root.newFolder("conf"), "mxsd_process.properties"));
		w.write(properties);
		w.close();
		ESBConfig.setRoot(root.getRoot().getPath());
	}

	@BeforeClass
	public static void noExprImpl() throws Exception {
		installRoot(root, "");
	}

	public static boolean when(String express, String net, Object area) throws Exception {
		ProxyNode when = new ProxyNode();
		when.setNodeType(4);
		ProxyConditionNode header = new ProxyConditionNode();
		header.addProperty("paramsIndexes", "sdo?path=/sdoroot/net,sdo?path=/sdoroot/area");
		header.addProperty("express", express);
		ProxyNode branch = new ProxyNode();
		branch.setNodeType(10);
		when.addChild(header);
		when.addChild(branch);
		SDO sdo = new SDO();
		sdo.set("/sdoroot/net", net);
		sdo.set("/sdoroot/area", area);
		PoolableBaseContext context = new PoolableBaseContext("when");
		new SimpleProxyEngine(when).invoke(sdo, context);
		return "true".equals(context.getLocalizedValue("Proxy_Loop_Break"));
	}

	@Test
	public void equalsConditionsEitherWayRoundAndJoined() throws Exception {
		assertEquals(true, when("\"LAN\".equals(${a})", "LAN", "x"));
		assertEquals(true, when("${a}.equals(\"LAN\")", "LAN", "x"));
		assertEquals(false, when("${a}.equals(\"LAN\")", "WAN", "x"));
		assertEquals(true, when("!${a}.equals(\"LAN\")", "WAN", "x"));
		assertEquals(false, when("!\"LAN\".equals(${a})", "LAN", "x"));
		assertEquals(true, when("\"LAN\".equals(${a}) || ${b}.equals(\"SH\")", "WAN", "SH"));
		assertEquals(false, when("\"LAN\".equals(${a}) && ${b}.equals(\"SH\")", "WAN", "SH"));
		assertEquals(true, when("\"LAN\".equals(${a}) || \"DMZ\".equals(${a}) || ${b}.equals(\"SH\")", "WAN", "SH"));
		assertEquals(true, when("\"LAN\".equals(${a}) || ${a}.equals(\"WAN\") && ${b}.equals(\"SH\")", "WAN", "SH"));
	}
}
