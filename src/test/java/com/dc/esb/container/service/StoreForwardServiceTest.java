package com.dc.esb.container.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * STOREFORWARD behind the licence's checks (ESBStartup's, and StoreForwardIdentifyService's, whose
 * context the request carries here): with the message server up, the container starts on a copy of
 * configs/storeforward with its store-and-forward services; AsynStoreForwardService keeps a topic's
 * request in the store and forwards it through the router's inbox to the topic's service.
 */
public class StoreForwardServiceTest {

	@Test
	public void aTopicsRequestIsStoredAndForwardedToItsService() throws Exception {
		new StartMOMThread("deploy/mom", null).run();
		File root = new File("target/storeforward");
		FileUtils.deleteDirectory(root);
		FileUtils.copyDirectory(new File("deploy/configs/storeforward"), root);
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		ContainerLauncherMain.main(new String[] { root.getPath() });
		for (int i = 0; i < 600 && ContainerLauncher.getStartedTimeStamp() == 0; i++) {
			Thread.sleep(100);
		}
		Receiver router = new ConnectionImpl(new URI("tcp://127.0.0.1:4141")).createSession().createReceiver("router.in");

		ITransferableContext context = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
		context.setLocalizedValue("mode", 0);
		context.setLocalizedValue("currentid", "AsynStoreForwardService");
		context.setDelocalizedValue("flowname", "asyn_storeforward_req", PropertyType.LOCALVAR);
		context.setDelocalizedValue("LogicChannel", "demo_tcp", PropertyType.CONSTANT);
		context.setDelocalizedValue("uuid", "127.0.0.1-local_in-20261212000000-000001", PropertyType.CONSTANT);
		AdaptorHelper.checkUUID(context);
		AdaptorHelper.setServiceid(context, "AsynStoreForwardService");
		context.setDelocalizedValue("immuneConvertServiceid", "demo_service", PropertyType.CONSTANT);
		context.setDelocalizedValue("topic", "demo_topic", PropertyType.CONSTANT);
		context.setDelocalizedValue("retry", "1", PropertyType.PGLOBALVAR);
		context.setDelocalizedValue("interval", "1", PropertyType.PGLOBALVAR);
		ContextDataHelper.injectOriginalData(context, "<req>hello</req>".getBytes(StandardCharsets.UTF_8));
		ServiceContainer.getInstance().getService("AsynStoreForwardService").invoke(null, context);

		MessageServerBytesMessage forwarded = router.receive(10000);
		assertNotNull("nothing forwarded to the router", forwarded);
		assertEquals("demo_service", forwarded.getStringProperty("MXSD_TO"));
		File[] store = null;
		for (int i = 0; i < 100 && (store == null || store.length == 0 || !store[0].getName().endsWith(".forwarded")); i++) {
			Thread.sleep(50);
			store = new File(root, "storeforward").listFiles();
		}
		assertEquals(1, store.length);
		assertTrue(store[0].getName(), store[0].getName().endsWith(".forwarded"));
		assertEquals("<req>hello</req>", new String(Files.readAllBytes(store[0].toPath()), StandardCharsets.UTF_8));
	}
}
