package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The ESB as a web application, started as the README starts it: Tomcat (target/tomcat) on the
 * base deploy/middleware/esb, whose one context has the deploy layout as its root and loads
 * ESBStartupServlet at start-up. With the message server up, IN, OUT and ROUTER come up and a demo
 * request to 9101 is answered, as under ESBStartup, with the licence's flux limit.
 */
public class ESBStartupServletTest {

	@Test
	public void tomcatWithTheWebApplicationStartsInOutAndRouter() throws Exception {
		// The message server is started in this JVM before Tomcat, as the class description
		// requires.
		new StartMOMThread("deploy/mom", null).run();
		File log = new File("target/esb-web.log");
		// Output goes to a file rather than an unread pipe, so Tomcat cannot block on a full pipe
		// buffer while the log is polled.
		Process tomcat = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=deploy",
				"-Dcatalina.home=deploy/middleware/tomcat", "-Dcatalina.base=deploy/middleware/esb", "-cp", "target/tomcat/*",
				"org.apache.catalina.startup.Bootstrap").redirectErrorStream(true).redirectOutput(log).start();
		try {
			String out = "";
			// Up to 600 polls of 100 ms (60 s). The loop waits only for IN's line; OUT and the
			// router are checked right after.
			for (int i = 0; i < 600 && !out.contains("Message listeners for IN container are established"); i++) {
				Thread.sleep(100);
				out = log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
			}
			assertTrue(out, out.contains("Message listeners for OUT Container are established"));
			assertTrue(out, out.contains("Start Core-Router Success"));

			try (Socket s = new Socket("127.0.0.1", 9101)) {
				s.getOutputStream().write("00000016<req>hello</req>".getBytes(StandardCharsets.UTF_8));
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The answer is 8 ASCII digits giving the body length, then exactly that many
				// bytes. readFully blocks until all of them arrive.
				byte[] len = new byte[8];
				in.readFully(len);
				byte[] answer = new byte[Integer.parseInt(new String(len, StandardCharsets.UTF_8))];
				in.readFully(answer);
				assertTrue(new String(answer, StandardCharsets.UTF_8), new String(answer, StandardCharsets.UTF_8).contains("ESB-E-000055"));
			}
		} finally {
			tomcat.destroyForcibly();
			tomcat.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
