package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SimpleExpressionEngineTest {

	private final SimpleExpressionEngine engine = new SimpleExpressionEngine();

	private String eval(String expression, Map<String, Object> values) {
		return engine.evulate(expression, values, String.class);
	}

	@Test
	public void evaluatesAConditionOverThePreparedValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("a", 150);
		values.put("b", "LAN");
		assertEquals("true", eval("a > 100 && a < 200", values));
		assertEquals("false", eval("a < 100 || a != 150", values));
		assertEquals("true", eval("b.equals(b)", values));
	}

	@Test
	public void comparesLiteralsAsTheirText() {
		Map<String, Object> none = new HashMap<String, Object>();
		assertEquals("true", eval("\"x\".equals(\"x\")", none));
		assertEquals("false", eval("01 == 1", none));
		assertEquals("true", eval("1 < 2 || 3 > 4 && 1 == 2", none));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aValueMissingFromTheMapIsAnError() {
		eval("c == 1", new HashMap<String, Object>());
	}
}
