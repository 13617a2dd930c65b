package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ROUTER as ESBStartup starts it (RouterLauncherMain with the install root, in a JVM of its own)
 * beside the message server, with the shipped configurations on a free port: a container's service
 * registration (SystemAdminService, sub-type 203, to local_router) reaches the router's admin inbox
 * and enters its route table, which the router saves; a service's removal (sub-type 205, as the
 * console's undeploy sends it) takes it out of the table, even beside a name the router doesn't hold.
 * With encryption on, a message to a service of another node goes out encrypted for that node.
 */
public class RouterLauncherMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String port;

	@Test
	public void aContainersServiceRegistrationEntersTheRouteTable() throws Exception {
		port = String.valueOf(freePort());
		File mom = copy("deploy/mom", "conf/messageserver.xml");
		File router = copy("deploy/configs/router", "log4j.properties", "conf/mxsd_process.properties",
				"conf/mxsd_process.xml", "conf/mxsd_processbox.xml", "conf/mxsd_client.xml", "conf/invokers.properties");
		File in = copy("deploy/configs/in", "conf/mxsd_process.properties", "conf/mxsd_client.xml");
		edit(new File(router, "conf/mxsd_process.properties"), "encrypt=false", "encrypt=true");
		edit(new File(router, "conf/mxsd_process.xml"), "<Services>", "<Services><Service name=\"enc\" nodeid=\"n1\">"
				+ "<JNDIContextFactory>com.dc.messageclient.jndi.MessageServerInitialContextFactory</JNDIContextFactory>"
				+ "<ProviderURL>tcp://127.0.0.1:" + port + "</ProviderURL><QueueConnectionFactory>ConnectionFactory</QueueConnectionFactory>"
				+ "<QueueName>out.in</QueueName><SessionCount>1</SessionCount><DeliveryMode>NON_PERSISTENT</DeliveryMode></Service>");
		new StartMOMThread(mom.getPath(), null).run();
		Process routerApp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcom.dc.esb.deploy_path=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"),
				RouterLauncherMain.class.getName(), router.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), "router.out")).start();
		try {
			ESBConfig.setRoot(in.getPath());
			ConsumerClient.getInstance().setConfig(ClientConfig.getInstance());
			Properties headers = new Properties();
			headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			headers.setProperty("MXSD_ADMIN_SUB_TYPE", "203");
			headers.setProperty("MXSD_DISTINCT_TO", "local_router");
			String service = "name=in\nJNDIContextFactory=com.dc.messageclient.jndi.MessageServerInitialContextFactory\n"
					+ "ProviderURL=tcp://127.0.0.1:" + port + "\nQueueConnectionFactory=ConnectionFactory\nQueueName=in.in\ndeliverymode=NON_PERSISTENT\n";
			byte[] reply = ConsumerClient.getInstance().send("SystemAdminService", service.getBytes("UTF-8"), 30000, headers);
			assertEquals("success", reply == null ? null : new String(reply, "UTF-8"));
			File saved = new File(router, "conf/autobak/mxsd_process.xml");
			for (int i = 0; i < 100 && !saved.isFile(); i++) {
				Thread.sleep(100);
			}
			String routes = saved.isFile() ? read(saved) : read(new File(tmp.getRoot(), "router.out"));
			assertTrue(routes, routes.contains("name=\"in\"") && routes.contains("<QueueName>in.in</QueueName>"));

			headers = new Properties();
			headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			headers.setProperty("MXSD_ADMIN_SUB_TYPE", "205");
			headers.setProperty("MXSD_DISTINCT_TO", "local_router");
			CompositeData removal = new CompositeData();
			removal.addField("nodeid", field("center"));
			Array stoplist = new Array();
			stoplist.addField(field("no_such_service"));
			stoplist.addField(field("demo_http"));
			removal.addArray("stoplist", stoplist);
			reply = ConsumerClient.getInstance().send("SystemAdminService", new NewConvertUtil().pack(removal), 30000, headers);
			assertEquals("success", reply == null ? null : new String(reply, "UTF-8"));
			for (int i = 0; i < 100 && read(saved).contains("name=\"demo_http\""); i++) {
				Thread.sleep(100);
			}
			assertTrue(read(saved), !read(saved).contains("name=\"demo_http\"") && read(saved).contains("name=\"in\""));

			Receiver enc = new ConnectionImpl(new URI("tcp://127.0.0.1:" + port)).createSession().createReceiver("out.in");
			ConsumerClient.getInstance().sendOneWay("enc", "<req>hello</req>".getBytes("UTF-8"), 30000, new Properties());
			MessageServerBytesMessage sent = enc.receive(10000);
			byte[] body = new byte[(int) sent.getBodyLength()];
			sent.readBytes(body);
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("n1".getBytes("UTF-8")), 0, 16, "AES"));
			assertEquals("<req>hello</req>", new String(aes.doFinal(body), "UTF-8"));
		} finally {
			routerApp.destroy();
			routerApp.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private static Field field(String value) {
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
		field.setValue(value);
		return field;
	}

	/** Copies the shipped files, pointed at this test's message server port. */
	private File copy(String from, String... files) throws Exception {
		File to = tmp.newFolder(new File(from).getName());
		for (String file : files) {
			File target = new File(to, file);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), read(new File(from, file)).replace("4141", port).getBytes(StandardCharsets.UTF_8));
		}
		return to;
	}

	private static void edit(File file, String from, String to) throws Exception {
		Files.write(file.toPath(), read(file).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}
}
