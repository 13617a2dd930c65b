package com.dc.esb.container.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.rest.RestResourcesTest;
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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * STOREFORWARD behind the licence's checks (ESBStartup's, and StoreForwardIdentifyService's, whose
 * context the request carries here): with the message server up, the container starts on a copy of
 * configs/storeforward (beside the console's database settings, as in deploy/) with its
 * store-and-forward services; AsynStoreForwardService keeps a topic's request in the store and
 * forwards it through the router's inbox to the topic's subscriber, and a request that
 * StoreForwardService can't forward stays in the store; the console database holds each as the
 * message query reads it (rows of this run, removed at the end).
 */
public class StoreForwardServiceTest {

	private static final File ROOT = new File("target/storeforward/configs/storeforward");
	private static final String CLASSES = "middleware/tomcat/webapps/esbconsole/WEB-INF/classes";

	private static final String RUN = "127.0.0.1-local_in-" + System.nanoTime() + "-";

	private static Receiver router;

	@BeforeClass
	public static void startTheContainer() throws Exception {
		new StartMOMThread("deploy/mom", null).run();
		FileUtils.deleteDirectory(ROOT.getParentFile().getParentFile());
		FileUtils.copyDirectory(new File("deploy/configs/storeforward"), ROOT);
		FileUtils.copyDirectory(new File("deploy", CLASSES), new File("target/storeforward", CLASSES));
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		ContainerLauncherMain.main(new String[] { ROOT.getPath() });
		for (int i = 0; i < 600 && ContainerLauncher.getStartedTimeStamp() == 0; i++) {
			Thread.sleep(100);
		}
		router = new ConnectionImpl(new URI("tcp://127.0.0.1:4141")).createSession().createReceiver("router.in");
	}

	@AfterClass
	public static void removeTheRows() throws Exception {
		for (String table : new String[] { "topicmessage", "topicsubmessage" })
			ConsoleTomcatTest.execute("delete from " + table + " where publish_journal_no like concat(?, '%')", RUN);
	}

	@Test
	public void aTopicsRequestIsStoredAndForwardedToItsSubscriber() throws Exception {
		ITransferableContext context = request("AsynStoreForwardService", "asyn_storeforward_req", "1", RUN + System.nanoTime());
		ContextDataHelper.injectOriginalData(context, "<req>hello</req>".getBytes(StandardCharsets.UTF_8));
		ServiceContainer.getInstance().getService("AsynStoreForwardService").invoke(null, context);

		MessageServerBytesMessage forwarded = router.receive(10000);
		assertNotNull("nothing forwarded to the router", forwarded);
		assertEquals("demo_service", forwarded.getStringProperty("MXSD_TO"));
		File[] store = new File[0];
		for (int i = 0; i < 100 && store.length == 0; i++) {
			Thread.sleep(50);
			store = new File(ROOT, "storeforward").listFiles((dir, name) -> name.endsWith(".forwarded"));
		}
		assertEquals(1, store.length);
		assertEquals("<req>hello</req>", new String(Files.readAllBytes(store[0].toPath()), StandardCharsets.UTF_8));
		String uuid = context.getDelocalizedValue("uuid");
		assertEquals(store[0].getName().replace(".forwarded", ""), row("original_message_id from topicmessage", uuid));
		assertEquals("demo_topic demo_service demo_service SUCCESS", row("concat_ws(' ', subject_id, service_id, subscribers, message_status) from topicmessage", uuid));
		assertEquals("demo_service SUCCESS 1", row("concat_ws(' ', subscriber, message_status, transmit_counts) from topicsubmessage", uuid));
	}

	/** A request that can't be sent (no data, outside a pass-through flow) stays stored, with the error. */
	@Test
	public void aForwardThatFailsIsKeptStoredAndAnswersItsError() throws Exception {
		ITransferableContext context = request("StoreForwardService", "no_flow", "0", RUN + System.nanoTime());
		ServiceContainer.getInstance().getService("StoreForwardService").invoke(null, context);

		assertEquals("ESB-E-000001", context.getDelocalizedValue("code"));
		assertEquals(1, new File(ROOT, "storeforward").listFiles((dir, name) -> name.endsWith(".stored")).length);
		assertNull(router.receive(1000));
		String uuid = context.getDelocalizedValue("uuid");
		assertEquals("FAILED", row("message_status from topicmessage", uuid));
		assertEquals("FAILED 1 ESB-E-000001", row("concat_ws(' ', message_status, transmit_counts, response_code) from topicsubmessage", uuid));
	}

	/** A column of the store's row of a request. */
	private static String row(String column, String uuid) throws Exception {
		return RestResourcesTest.first("select " + column + " where publish_journal_no = ?", uuid);
	}

	/** The context of a topic's request (subscriber demo_service) as the container's flow runs the service. */
	public static ITransferableContext request(String service, String flow, String retry, String uuid) throws Exception {
		ITransferableContext context = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
		context.setLocalizedValue("mode", 0);
		context.setLocalizedValue("currentid", service);
		context.setDelocalizedValue("flowname", flow, PropertyType.LOCALVAR);
		context.setDelocalizedValue("LogicChannel", "demo_tcp", PropertyType.CONSTANT);
		context.setDelocalizedValue("uuid", uuid, PropertyType.CONSTANT);
		AdaptorHelper.checkUUID(context);
		AdaptorHelper.setServiceid(context, service);
		context.setDelocalizedValue("immuneConvertServiceid", "demo_service", PropertyType.CONSTANT);
		context.setDelocalizedValue("topic", "demo_topic", PropertyType.CONSTANT);
		context.setDelocalizedValue("subscriber", "demo_service", PropertyType.PGLOBALVAR);
		context.setDelocalizedValue("retry", retry, PropertyType.PGLOBALVAR);
		context.setDelocalizedValue("interval", "1", PropertyType.PGLOBALVAR);
		return context;
	}
}
