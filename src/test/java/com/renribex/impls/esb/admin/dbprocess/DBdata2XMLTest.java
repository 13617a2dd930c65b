package com.renribex.impls.esb.admin.dbprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.config.beans.Channel;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.router.RouterManager;
import com.renribex.impls.esb.router.ServiceConfig;
import com.renribex.interfaces.esb.IAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBdata2XMLTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	private static final String URL = "f#tcp://127.0.0.1:4141#ConnectionFactory";

	private static ByteArrayInputStream stream(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void routerConfigFromTheDatabaseIsReadByTheRouterManager() throws Exception {
		root.newFolder("conf");
		ESBConfig.setRoot(root.getRoot().getAbsolutePath());
		Map<String, Service> services = new LinkedHashMap<String, Service>();
		services.put("A", new Service("A", new PAddress("A.in", URL, "false"), 4, "NON_PERSISTENT", "n1", null));
		Map<String, Mailbox> boxes = new LinkedHashMap<String, Mailbox>();
		boxes.put("1", new Mailbox("1", null, new PAddress("router.in", URL, "false"), null, 6));

		String[] xml = DBdata2XML.esbBeans2XML(services, boxes).split("&&&&");
		RouterManager manager = RouterManager.getInstance();
		manager.reload(stream(xml[0]), stream(xml[1]));

		ServiceConfig route = (ServiceConfig) manager.nameToService("A").get(0);
		assertEquals("n1", route.getNodeID());
		assertEquals("A.in", route.getAddress().getQueueName());
		assertEquals("tcp://127.0.0.1:4141", route.getAddress().getProviderURL());
		assertEquals(4, route.getAddress().getSessionCount());
		IAddress inbox = manager.getRouterAddress()[0];
		assertEquals("router.in", inbox.getQueueName());
		assertEquals(6, inbox.getSessionCount());
		// an empty router still closes its tags, as DBProcessorImpls.mergeRouterConf cuts at them
		assertTrue(DBdata2XML.esbBeans2XML(services, new LinkedHashMap<String, Mailbox>()).endsWith("<router></router>"));
	}

	@Test
	public void clientConfigFromTheDatabaseIsReadByTheClient() throws Exception {
		File conf = root.newFolder("conf");
		FileOutputStream out = new FileOutputStream(new File(conf, "mxsd_client.xml"));
		out.write("<client/>".getBytes("UTF-8"));
		out.close();
		ESBConfig.setRoot(root.getRoot().getAbsolutePath());
		ClientLocation location = new ClientLocation("local_in", new PAddress("local_in.in", URL, "true"),
				new PAddress("router.in", URL, "false"), "NON_PERSISTENT", 5);
		List<Channel> channels = new ArrayList<Channel>();
		channels.add(new Channel("JournalLogService", new PAddress("JournalLogService.out", URL, "true"),
				new PAddress("JournalLogService.in", URL, "true"), null, 20, "NON_PERSISTENT"));

		ClientConfig config = (ClientConfig) ClientConfig.getInstance();
		config.reload(stream(DBdata2XML.clientBeans2XML(location, channels)));

		assertEquals("router.in", config.getOutbox().getQueueName());
		assertTrue(config.getInbox().isLocationDepend());
		IAddress in = config.getServices().getIServiceAddress("JournalLogService").getInboxSet().get(0);
		assertEquals("JournalLogService.out", in.getQueueName());
		assertEquals(20, in.getSessionCount());
		assertEquals("JournalLogService.in", config.getServices().getIServiceAddress("JournalLogService").getOutAddress()
				.getQueueName());
	}
}
