package com.dc.esb.proxyservice.explainengine.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The BeanShell evaluator (expr.impl): a placeholder's value is found under its key as written.
 */
public class BSHExpressionTest {

	@Test
	public void aBracketedPlaceholderIsBoundUnderItsRewrittenName() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("a[0]", 150);
		values.put("/sdoroot/net", "LAN");
		assertEquals(true, new BSHExpression().evulate("${a[0]} > 100 && ${/sdoroot/net}.equals(\"LAN\")", values, Boolean.class));
	}
}
