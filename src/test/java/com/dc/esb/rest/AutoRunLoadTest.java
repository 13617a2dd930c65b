package com.dc.esb.rest;

import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A managed IN (esb.management=true) loads its configuration from the console as it starts: its
 * auto-run loads (conf/invokers.properties) ask the console (adminSrv) one after another and apply
 * the answers of the console's invokers of the same codes. The binding types (UPADATE_BINDING, a
 * request marked MXSD_ADMIN_MESSAGE_REQUEST) come from the console's bindtypedefine and are
 * registered as protocol definitions; the exception processes (EXCEPTION_CONFIG), which the load
 * asks in its invoke(null, ...), come after it.
 */
public class AutoRunLoadTest {

	@Test
	public void aManagedInLoadsItsBindingTypesAndExceptionProcessesFromTheConsole() throws Exception {
		// The modulo keeps the type name to "h36b" plus at most 8 digits, unique per run.
		String type = "h36b" + System.nanoTime() % 100000000;
		ConsoleTomcatTest.db("insert into bindtypedefine (typename, containertype, configimpl, parserimpl, invokerimpl) values (?, '1',"
				+ " 'com.dc.esb.container.protocol.tcp.TCPProtocolConfig', 'com.dc.esb.container.protocol.tcp.TCPProtocolProcessor',"
				+ " 'com.dc.esb.container.protocol.tcp.server.TCPServerConnector')", type);
		// Only the IN container runs managed.
		RunningEsb.managed = new String[] { "in" };
		RunningEsb.start();
		try {
			String log = "";
			// Polls the log every 100 ms for up to 900 tries, about 90 seconds, until both lines
			// have appeared.
			for (int i = 0; i < 900 && !(log.contains("[in] ProtocolDefinitionManager - 创建协议绑定 Definition:" + type)
					&& log.contains("[in] ExceptionMaintainInvoker - 共添加异常处理配置:")); i++) {
				Thread.sleep(100);
				log = new String(Files.readAllBytes(new File("target/running-esb.log").toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(log, log.contains("[in] ProtocolDefinitionManager - 创建协议绑定 Definition:" + type));
			assertTrue(log, log.contains("[in] ExceptionMaintainInvoker - 共添加异常处理配置:"));
		} finally {
			// Runs in finally, so the binding type goes even when the ESB does not start.
			RunningEsb.db("delete from bindtypedefine where typename = ?", type);
			RunningEsb.stop();
		}
	}
}
