package com.dc.esb.dualasyn.impls.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dc.esb.dualasyn.interfaces.exception.UnknownServiceException;

import java.io.File;

import org.junit.Test;

/**
 * The dual-async node's configuration as LauncherAlone leaves it: the install root in
 * com.dc.install_path, the shipped deploy/dualasyn read from it.
 */
public class ConfigTest {

	@Test
	public void theShippedNodeConfigurationIsReadAndItsQueuesChangeAtRunTime() throws Exception {
		// Set before Config.getInstance() so that the configuration comes from the shipped folder.
		System.setProperty("com.dc.install_path", new File("deploy/dualasyn").getAbsolutePath());
		Config config = Config.getInstance();

		Address in = (Address) config.getInQueueNames().get(0);
		assertEquals("tcp://127.0.0.1:4141/DUAL_IN", in.toString());
		assertEquals(false, in.isLocationDepended());
		assertEquals(1, config.getOutQueueAddress().size());
		assertEquals(9199, config.getJMXBean().getPort());
		assertEquals("local_dual", config.getLocation());

		Address again = new Address();
		again.setServeruri("tcp://127.0.0.1:4141");
		again.setQueueName("DUAL_OUT");
		// This address equals the shipped DUAL_OUT, so adding it leaves one outbox, not two.
		config.addOutbox(again);
		assertEquals(1, config.getOutQueueAddress().size());
		config.deleteOutbox(again);
		assertEquals(0, config.getOutQueueAddress().size());

		// A service name with no address throws UnknownServiceException.
		try {
			config.getServiceAddress("none");
			fail();
		} catch (UnknownServiceException expected) {
		}
	}
}
