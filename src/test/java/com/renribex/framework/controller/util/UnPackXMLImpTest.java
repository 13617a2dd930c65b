package com.renribex.framework.controller.util;

import static org.junit.Assert.assertEquals;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UnPackXMLImpTest {

	@Test
	public void consolePageGivesTheRootStructWithItsCommandRows() throws Exception {
		String data = "<CompositeData name=\"ROOT\"><Array name=\"commandData\"><CompositeData name=\"0\">"
				+ "<Field name=\"esblocation\" value=\"local_in\"/><Field name=\"sessioncount\" value=\"5\"/></CompositeData>"
				+ "<CompositeData name=\"1\"><Field name=\"esblocation\" value=\"local_out\"/></CompositeData></Array></CompositeData>";
		// The data sits as CDATA under dcfs/page/piece/data.
		String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA[" + data
				+ "]]></data></piece></page></dcfs>";

		CompositeData cd = new UnPackXMLImp().streamToComps(new ByteArrayInputStream(page.getBytes("UTF-8")));
		// The result wraps the page's root struct, which is reached by its name "ROOT".
		Array rows = cd.getStruct("ROOT").getArray("commandData");
		// Rows are the structs named 0 and 1, read by position. The second row has no
		// sessioncount.
		assertEquals(2, rows.size());
		assertEquals("local_in", rows.getStruct(0).getField("esblocation").getValue());
		assertEquals("5", rows.getStruct(0).getField("sessioncount").getValue());
		assertEquals("local_out", rows.getStruct(1).getField("esblocation").getValue());
	}
}
