package com.dc.esb.container.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.WrappedConnector;
import com.dc.esb.container.protocol.tcp.client.TCPClientConnector;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.esb.startup.standalone.RouterLauncherMain;
import com.dc.esb.startup.standalone.StartMOMThread;

/**
 * A request of the TCP channel demo_tcp through IN, the router and OUT to the provider, behind the
 * licence's gates: the message server and IN run here, the router and OUT in JVMs of their own, on
 * the shipped configurations. The flux limit stops a request before ConsumerClientService, so IN's
 * run begins behind it, with the context the frame and ServiceIdentify give the request; OUT's
 * connector limit refuses demo_out, so OUT's run begins behind it too ({@link Out}). The router
 * takes demo_service to OUT, OUT's flow sends the bytes through demo_out to the provider on
 * 127.0.0.1:9103, and the answer comes back through the router to ConsumerClientService, as the
 * data that IN's response flow writes to the caller. With the provider gone, the TCP client's send
 * error (ESB-E-000043) comes back instead.
 */
public class ConsumerClientServiceTest {

	@Test
	public void aRequestReachesTheProviderThroughRouterAndOutAndTheAnswerComesBack() throws Exception {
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
		File routerLog = new File("target/chain-router.log");
		File outLog = new File("target/chain-out.log");
		Process router = fork(routerLog, RouterLauncherMain.class.getName(), "deploy/configs/router");
		Process out = fork(outLog, Out.class.getName());
		try {
			waitFor(routerLog, "Start Core-Router Success");
			waitFor(outLog, "demo_out started");
			ContainerLauncherMain.main(new String[] { "deploy/configs/in" });
			for (int i = 0; i < 600 && ContainerLauncher.getStartedTimeStamp() == 0; i++) {
				Thread.sleep(100);
			}

			ITransferableContext context = request();
			new ConsumerClientService().invoke(null, context);
			assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
			assertEquals("ANSWER:<req>hello</req>", new String((byte[]) ContextDataHelper.drawOriginalObject(context), "UTF-8"));

			provider.close();
			serve.join(10000);
			ITransferableContext unanswered = request();
			new ConsumerClientService().invoke(null, unanswered);
			assertEquals(unanswered.getDelocalizedValue("message"), "ESB-E-000043", unanswered.getDelocalizedValue("code"));
		} finally {
			out.destroyForcibly();
			router.destroyForcibly();
			out.waitFor(30, TimeUnit.SECONDS);
			router.waitFor(30, TimeUnit.SECONDS);
			provider.close();
			serve.join(10000);
		}
	}

	/** The context that IN's frame and ServiceIdentify give a demo_tcp request. */
	private static ITransferableContext request() throws Exception {
		ITransferableContext context = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
		context.setLocalizedValue("mode", 0);
		context.setDelocalizedValue("InProtocolMode", "0", PropertyType.CONSTANT);
		context.setDelocalizedValue("LogicChannel", "demo_tcp", PropertyType.CONSTANT);
		context.setDelocalizedValue("realChannel", "demo_tcp", PropertyType.RGLOBALVAR);
		context.setDelocalizedValue("flowname", "demo_channel_flow", PropertyType.LOCALVAR);
		AdaptorHelper.checkUUID(context);
		AdaptorHelper.setServiceid(context, "demo_service");
		ContextDataHelper.injectOriginalData(context, "<req>hello</req>".getBytes("UTF-8"));
		return context;
	}

	/**
	 * OUT as ContainerLauncherMain starts it, then demo_out registered and started as
	 * ProtocolConfigManager does past its connector limit, and demo_service's mode taken from it as
	 * the service mapping takes it when the connector is there.
	 */
	public static class Out {
		public static void main(String[] args) throws Exception {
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
			System.out.println("demo_out started");
		}
	}

	private static Process fork(File log, String... mainAndArgs) throws Exception {
		String[] command = new String[4 + mainAndArgs.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-Dcom.dc.esb.deploy_path=deploy";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		System.arraycopy(mainAndArgs, 0, command, 4, mainAndArgs.length);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static void waitFor(File log, String marker) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(marker)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(marker + " not in " + log);
	}
}
