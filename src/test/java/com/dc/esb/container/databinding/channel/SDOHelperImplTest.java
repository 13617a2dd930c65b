package com.dc.esb.container.databinding.channel;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.data.DataFactory;
import com.dc.governance.metadata.impls.SDO;
import com.renribex.impls.esb.ESBConfig;

/**
 * The SDO serializer that serial.type 2 selects (DataFactory's helper), as the nodes hand an SDO
 * on: saved and loaded again, it holds the same values.
 */
public class SDOHelperImplTest {

	@Test
	public void anSdoComesBackWithItsValues() throws Exception {
		ESBConfig.getConfig().setPoperValue("serial.type", "2");
		SDO sdo = (SDO) DataFactory.newServiceDataObject();
		sdo.set("/body/name", "Li Lei");
		sdo.set("/tags[0]", "a");
		sdo.set("/tags[1]", "b");
		ISDOHelper helper = DataFactory.getSDOHelper();
		SDO back = (SDO) helper.load(helper.save(sdo, new Properties()), new Properties());
		assertEquals("Li Lei", back.get("/body/name"));
		assertEquals("a", back.get("/tags[0]"));
		assertEquals("b", back.get("/tags[1]"));
	}
}
