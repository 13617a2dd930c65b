package com.dc.esb.monitor.importIDE.proxy;

import static org.junit.Assert.assertEquals;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * A proxy service of the IDE (a .bpm file) read for import: its engine configuration and the
 * console's view of it.
 */
public class EngineParserTest {

	private static String object(String name, String model, String body, String... properties) {
		StringBuilder s = new StringBuilder("<" + (body == null ? "XObject" : "XContainer") + " name=\"" + name + "\" modelName=\"" + model + "\">");
		for (int i = 0; i < properties.length; i += 2)
			s.append("<Property name=\"" + properties[i] + "\" value=\"" + properties[i + 1] + "\"/>");
		return s.append(body == null ? "</XObject>" : body + "</XContainer>").toString();
	}

	/** A filter's condition with '&' and '<' reads back the same from the engine configuration and from the view. */
	@Test
	public void aFilterConditionReadsTheSameInTheEngineAndTheView() throws Exception {
		String[] box = { "x", "100", "y", "100", "width", "500", "height", "500" };
		String filter = object("f", "ProxyFilter", object("b", "ProxyBreak", null, box), "paramsIndexes", "a=sdo?path=/sdoroot/n", "express",
				"${a}&lt;3 &amp;&amp; ${a}&gt;0", "x", "100", "y", "100", "width", "500", "height", "500");
		String bpm = "<XContainer><XContainer>" + object("s", "ProxyStart", null, "ServiceID", "p1", "x", "0", "y", "0", "width", "50", "height", "50")
				+ filter + object("e", "ProxyEnd", null) + object("l1", "ESBCFGJoinLine", null, "fromComp", "s", "toComp", "f")
				+ object("l2", "ESBCFGJoinLine", null, "fromComp", "f", "toComp", "e") + "</XContainer></XContainer>";
		Result result = new EngineParser().LoadFromString("<modeler>" + bpm + "</modeler>");
		assertEquals("${a}<3 && ${a}>0", DocumentHelper.parseText(result.getProxyEngineConfig()).selectSingleNode("//myHeader").getText());
		assertEquals("${a}<3 && ${a}>0", DocumentHelper.parseText(result.getXpdlConfig()).selectSingleNode("//expression").getText());
	}
}
