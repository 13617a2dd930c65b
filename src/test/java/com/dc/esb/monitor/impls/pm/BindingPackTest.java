package com.dc.esb.monitor.impls.pm;

import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.dualAsyn.protocol.PackHelper;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The binding notices that the consoles' ProtocolManagers send, packed by BindParserFactory (read
 * by the container's UpdateBindingInvoker) and by PackHelper (the dual-async console's): a location
 * and command that hold no item are sent an empty map, which unpacks to an empty map.
 */
public class BindingPackTest {

	@Test
	public void anEmptyNoticeUnpacksToAnEmptyMap() throws Exception {
		BindParserFactory factory = BindParserFactory.getInstance();
		assertTrue(factory.unpack(factory.pack(new HashMap<String, List>())).isEmpty());
		PackHelper helper = PackHelper.getInstance();
		assertTrue(helper.unpack(helper.pack(new HashMap<String, List>())).isEmpty());
	}
}
