package com.dc.esb.container.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Properties;

import org.junit.Test;

import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.WrappedConnector;
import com.dc.esb.container.protocol.tcp.client.TCPClientConnector;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.renribex.impls.esb.MXSDMessage;

/**
 * The OUT container as ESBStartup starts it (deploy/configs/out, beside the message server), with
 * demo_service's business service and adaptor flow. The licence's connector limit refuses demo_out
 * at start, so the run begins behind it: the connector is registered and started as
 * ProtocolConfigManager does past that check, and
 * demo_service's mode taken from it as the service mapping takes it when the connector is there. A request for demo_service, handed to the container's
 * provider listener as the router delivers it, goes through the flow and the TCP client to a
 * provider on 127.0.0.1:9103, and the provider's answer goes back to the router's inbox.
 */
public class ESBProviderListenerTest {

	@Test
	public void aRequestFromTheRouterReachesTheProviderAndItsAnswerGoesBackToTheRouter() throws Exception {
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		new StartMOMThread("deploy/mom", null).run();
		ServerSocket provider = new ServerSocket(9103, 5, InetAddress.getByName("127.0.0.1"));
		Thread serve = new Thread(() -> {
			try (Socket s = provider.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] len = new byte[8];
				in.readFully(len);
				byte[] body = new byte[Integer.parseInt(new String(len, "UTF-8"))];
				in.readFully(body);
				byte[] answer = ("ANSWER:" + new String(body, "UTF-8")).getBytes("UTF-8");
				OutputStream out = s.getOutputStream();
				out.write(String.format("%08d", answer.length).getBytes("UTF-8"));
				out.write(answer);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		serve.start();
		try {
			ContainerLauncherMain.main(new String[] { "deploy/configs/out" });
			for (int i = 0; i < 600 && ContainerLauncher.getStartedTimeStamp() == 0; i++) {
				Thread.sleep(100);
			}
			TCPClientConnector connector = new TCPClientConnector();
			connector.setConfig(ProtocolConfigManager.getInstance().getConfig("demo_out"));
			WrappedConnector wrapped = new WrappedConnector();
			wrapped.setConnector(connector);
			ProtocolManagerContainer.getInstance().addRuntimeConnector("demo_out", wrapped);
			connector.start();
			wrapped.setStarted(true);
			ProtocolIdentifyManager.getInstance().changeServiceMode("demo_service", "demo_out");

			Receiver router = new ConnectionImpl(new URI("tcp://127.0.0.1:4141")).createSession().createReceiver("router.in");
			PoolableBaseContext in = new PoolableBaseContext("1");
			in.setDelocalizedValue("fromid", "demo_service", PropertyType.PARAMVAR);
			in.setDelocalizedValue("uuid", "local_in-1", PropertyType.CONSTANT);
			in.setDelocalizedValue("InProtocolMode", "0", PropertyType.CONSTANT);
			AdaptorHelper.setServiceid(in, "demo_service");
			Properties headers = new Properties();
			ContextBuildHelper.buildReqAppHeader(in, headers);
			headers.setProperty("MXSD_TO", "demo_service");
			headers.setProperty("MXSD_DISTINCT_FROM", "local_in");
			new ESBProviderListener().dispatch("demo_service", "<req>hello</req>".getBytes("UTF-8"), headers);

			MessageServerBytesMessage reply = router.receive(30000);
			assertNotNull("no reply on router.in", reply);
			MXSDMessage answer = new MXSDMessage(reply, "");
			assertEquals("true", answer.getProperties().getProperty("MXSD_isReply"));
			assertEquals("local_in", answer.getProperties().getProperty("MXSD_DISTINCT_TO"));
			assertEquals("ANSWER:<req>hello</req>", new String(answer.readFromMessage(), "UTF-8"));
		} finally {
			provider.close();
			serve.join(10000);
		}
	}
}
