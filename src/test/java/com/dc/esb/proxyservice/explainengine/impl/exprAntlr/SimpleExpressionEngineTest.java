package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import static org.junit.Assert.assertEquals;

import com.dc.esb.proxyservice.explainengine.impl.SimpleEvalToolTest;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ANTLR engine, chosen by expr.impl in conf/mxsd_process.properties, under a proxy
 * service's when node (SimpleEvalToolTest.when: a is /sdoroot/net, b is /sdoroot/area).
 */
public class SimpleExpressionEngineTest {
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private final SimpleExpressionEngine engine = new SimpleExpressionEngine();

	@BeforeClass
	public static void chooseTheEngine() throws Exception {
		// The newline ends the property line.
		SimpleEvalToolTest.installRoot(root, "expr.impl=" + SimpleExpressionEngine.class.getName() + "\n");
	}

	@Test
	public void conditionsOverTheProxyServicesData() throws Exception {
		// b is 150, so "> 100" holds and "< 100" does not.
		assertEquals(true, SimpleEvalToolTest.when("${a} == \"LAN\" && ${b} > 100", "LAN", 150));
		assertEquals(false, SimpleEvalToolTest.when("${a} == \"LAN\" && ${b} < 100", "LAN", 150));
		assertEquals(true, SimpleEvalToolTest.when("${a} != \"LAN\" || \"SH\".equals(\"SH\")", "LAN", 150));
		assertEquals(false, SimpleEvalToolTest.when("${a}.equals(\"WAN\")", "LAN", 150));
	}

	@Test
	public void comparesLiteralsAsTheirText() {
		Map<String, Object> none = new HashMap<String, Object>();
		// Literals compare as text, so "01" is not equal to "1".
		assertEquals(Boolean.FALSE, engine.evulate("01 == 1", none, Boolean.class));
		// && binds tighter than ||: true || (false && false) gives true.
		assertEquals(Boolean.TRUE, engine.evulate("1 < 2 || 3 > 4 && 1 == 2", none, Boolean.class));
		// Asked for a String, the boolean comes back as "true".
		assertEquals("true", engine.evulate("\"x\".equals(\"x\")", none, String.class));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aValueMissingFromTheMapIsAnError() {
		// A name not in the map raises IllegalArgumentException instead of evaluating to false.
		engine.evulate("c == 1", new HashMap<String, Object>(), Boolean.class);
	}
}
