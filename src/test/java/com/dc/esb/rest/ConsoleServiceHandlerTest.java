package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.server.ConsoleServiceHandler;
import com.dc.esb.monitor.impls.server.NoneResponseInvoker;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's service handler (ConsoleServiceHandler, its setting
 * com.renribex.esb.client.service.invoker) with the ESB running (RunningEsb): what a node asks the
 * console (adminSrv) reaches the console's admin manager through the router (router.admin, taken
 * with the console's location) and the answer goes back to the node by the name it asked from. A
 * flow number added on the console (journalNumberConfig) is sent to IN
 * (TRANSLOGFLOWNO_UPDATE_COMMAND), which on this first use asks the console for its flow number
 * settings (TRANSLOGFLOWNO_INIT_COMMAND, from its cluster.identify) and logs the answer.
 */
public class ConsoleServiceHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.stop();
	}

	@Test
	public void inAsksTheConsoleForItsFlowNumberSettingsAndGetsThem() throws Exception {
		String system = "fs" + System.nanoTime() % 100000000;
		RunningEsb.db("insert into servicesystem (name, realchannel, nodeid) values (?, 'true', '" + RunningEsb.NODE + "')", system);
		try {
			String body = send("POST", "journalNumberConfig/addJorunalNumberConfig", "type=1&name=" + system + "&processorClass=java.lang.Object");
			assertTrue(body, body.contains("保存成功"));
			String answer = "";
			for (int i = 0; i < 100 && !answer.contains("初始化前后端流水号配置信息，结果："); i++) {
				Thread.sleep(100);
				answer = new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(answer, answer.contains("初始化前后端流水号配置信息，结果：success"));
		} finally {
			RunningEsb.db("delete from esb2_trans_log_flowno where sysid = ?", system);
			RunningEsb.db("delete from servicesystem where name = ?", system);
		}
	}

	/**
	 * An ordinary message (of no admin type) reaches the console's extension handler that gives no
	 * answer (its setting ext.message.invoker.impl) with its service name and headers.
	 */
	@Test
	public void anOrdinaryMessageReachesTheExtensionHandlerThatGivesNoAnswer() throws Exception {
		ESBConfig.getConfig().setPoperValue("ext.message.invoker.impl", Received.class.getName());
		try {
			Properties headers = new Properties();
			headers.setProperty("h", "v");
			assertNull(new ConsoleServiceHandler().dispatch("svc", "ordinary".getBytes(StandardCharsets.UTF_8), headers));
			assertEquals("svc ordinary {h=v}", Received.messages.poll(10, TimeUnit.SECONDS));
		} finally {
			ESBConfig.getConfig().delPoperValue("ext.message.invoker.impl");
		}
	}

	/** An extension handler that gives no answer, keeping what it runs on. */
	public static class Received extends NoneResponseInvoker {
		static final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		@Override
		public void run() {
			messages.add(serviceName + " " + new String(message, StandardCharsets.UTF_8) + " " + props);
		}
	}
}
