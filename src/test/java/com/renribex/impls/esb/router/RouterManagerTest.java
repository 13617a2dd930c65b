package com.renribex.impls.esb.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.UnknowServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouterManagerTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Every route and inbox below uses this address: session count 5, queue provider.in.
	 */
	private static final String ADDRESS = "<JNDIContextFactory>f</JNDIContextFactory><ProviderURL>tcp://127.0.0.1:4141</ProviderURL>"
			+ "<QueueConnectionFactory>qcf</QueueConnectionFactory><SessionCount>5</SessionCount><QueueName>provider.in</QueueName><DeliveryMode>NON_PERSISTENT</DeliveryMode>";

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void readsRoutesAndInboxesFromTheInstallRootThenReloadsInTheCallersOrder() throws Exception {
		File conf = root.newFolder("conf");
		// Two services share the name A. nameToService gives both in file order, so n2 is second.
		write(new File(conf, "mxsd_process.xml"), "<Services><Service name=\"A\" nodeid=\"n1\">" + ADDRESS
				+ "</Service><Service name=\"A\" nodeid=\"n2\" loopip=\"10.0.0.1,10.0.0.2\">" + ADDRESS + "</Service></Services>");
		write(new File(conf, "mxsd_processbox.xml"), "<router><inbox name=\"1\">" + ADDRESS + "</inbox></router>");
		ESBConfig.setRoot(root.getRoot().getAbsolutePath());

		RouterManager manager = RouterManager.getInstance();
		Vector routes = manager.nameToService("A");
		assertEquals(2, routes.size());
		ServiceConfig second = (ServiceConfig) routes.get(1);
		assertEquals("n2", second.getNodeID());
		// A loopip of two addresses gives two logical addresses.
		assertEquals(2, second.getLogicalAddress().length);
		assertEquals(5, second.getAddress().getSessionCount());
		assertEquals(1, manager.getRouterAddress().length);
		// No inbox is named "proxy" yet, so there is no proxy.
		assertNull(manager.getProxy());
		// An unknown service name throws rather than giving an empty list.
		try {
			manager.nameToService("B");
			fail("unknown service");
		} catch (UnknowServiceException expected) {
		}

		// ESBLoadInvoker hands the service routes first and the inboxes second
		manager.reload(new ByteArrayInputStream(("<Services><Service name=\"B\">" + ADDRESS + "</Service></Services>").getBytes()),
				new ByteArrayInputStream(("<router><inbox name=\"proxy\">" + ADDRESS + "</inbox><inbox name=\"2\">" + ADDRESS
						+ "</inbox></router>").getBytes()));
		// Routes are merged: B is added and A keeps its two. Inboxes are replaced: the two new
		// ones, not three.
		assertEquals(1, manager.nameToService("B").size());
		assertEquals(2, manager.nameToService("A").size());
		assertEquals(2, manager.getRouterAddress().length);
		// The inbox named "proxy" becomes the proxy, and it is the first router address.
		assertEquals(manager.getRouterAddress()[0], manager.getProxy());
	}
}
