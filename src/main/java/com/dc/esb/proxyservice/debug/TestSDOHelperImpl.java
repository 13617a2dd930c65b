/*
 * Fixed test SDO helper: load ignores its input and returns a new TestSDOImpl, and save ignores
 * its arguments and returns the bytes of "TestSDOImpl".
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.core.data.IServiceDataObject;

import java.io.IOException;
import java.util.Properties;

public class TestSDOHelperImpl implements ISDOHelper {

	@Override
	public IServiceDataObject load(byte[] bytes, Properties props) throws IOException {
		return new TestSDOImpl();
	}

	@Override
	public byte[] save(IServiceDataObject data, Properties props) throws IOException {
		return "TestSDOImpl".getBytes();
	}

}
