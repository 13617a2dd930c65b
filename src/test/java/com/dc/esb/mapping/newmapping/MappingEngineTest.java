package com.dc.esb.mapping.newmapping;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;

/**
 * A mapping loaded as the proxy service's mapping files are (MappingLoader) and run as ContainerInvoke
 * runs it: a function mapping inside a for-each reads each element's own field.
 */
public class MappingEngineTest {

	@Test
	public void aFunctionInsideAForEachReadsEachElement() throws Exception {
		new MappingLoader().LoadFromString("<sdoMappings><sdoMapping serviceId=\"A_B\">"
				+ "<for-each sourceLoopPoint=\"/sdoroot/list\" targetLoopPoint=\"/out/list\"><mapping>"
				+ "<sourcePath>java.lang.String.concat(/sdoroot/list/name)</sourcePath>"
				+ "<targetPath>/out/list/value</targetPath></mapping></for-each></sdoMapping></sdoMappings>");
		IServiceDataObject source = DataFactory.newServiceDataObject();
		source.set("/sdoroot/list[0]/name", "A");
		source.set("/sdoroot/list[1]/name", "B");

		IServiceDataObject target = MappingEngine.doMapping(new ArrayList<String>(), new ArrayList<String>(), null, source,
				MappingManager.getMappingService("A_B"));
		assertEquals("A", target.get("/out/list[0]/value"));
		assertEquals("B", target.get("/out/list[1]/value"));
	}
}
