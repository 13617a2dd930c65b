package com.dc.esb.flowcontrol.servlet;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * FLOW as a web application: Tomcat (catalina.base deploy/middleware/flow) in a forked JVM loads
 * webapps/flow, whose ConfigServlet sets the install root configs/flow and whose FlowControlServlet
 * starts the token server on 9701; FlowControlManager's licence check (none held) then asks to end
 * the JVM, which the forked JVM holds back (ConsoleTomcatTest's main), so the run goes on behind it.
 */
public class FlowControlServletTest {

	@Test
	public void flowServletStartsTheTokenServerThenTheLicenceCheckEndsIt() throws Exception {
		File log = new File("target/flow-tomcat.log");
		// java.security.manager=allow lets a security manager be installed at run time on JDKs
		// that otherwise refuse it.
		Process tomcat = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.manager=allow",
				"-Dcom.dc.esb.deploy_path=deploy", "-Dcatalina.home=deploy/middleware/tomcat",
				"-Dcatalina.base=deploy/middleware/flow", "-cp", "target/classes" + File.pathSeparator + "target/lib/*"
						+ File.pathSeparator + "target/test-classes", "com.dc.esb.monitor.view.ConsoleTomcatTest")
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			boolean listening = false;
			// Waits up to 60 s for port 9701, and fails at once if Tomcat's JVM has ended.
			for (int i = 0; i < 600 && !listening; i++) {
				try {
					new Socket("127.0.0.1", 9701).close();
					listening = true;
				} catch (Exception e) {
					assertTrue("Tomcat ended, see " + log, tomcat.isAlive());
					Thread.sleep(100);
				}
			}
			assertTrue("token server does not listen on 9701, see " + log, listening);
			String out = "";
			// Waits up to 20 s for the held-back exit to reach the log.
			for (int i = 0; i < 200 && !out.contains("exit held back: 1"); i++) {
				Thread.sleep(100);
				out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			}
			assertTrue(out, out.contains("License验证失败") && out.contains("exit held back: 1"));
		} finally {
			// waitFor makes sure the JVM is gone before the next test, so port 9701 is free again.
			tomcat.destroy();
			tomcat.waitFor();
		}
	}
}
