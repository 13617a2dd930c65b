package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The IN container from its launcher, in a forked JVM on deploy/configs/in as ESBStartup hands it
 * the install root and the deploy path: its preloaders load the protocol definitions and the demo project, and its TCP
 * (9101) and HTTP (9102) server adapters listen on this machine.
 */
public class ContainerLauncherMainTest {

	@Test
	public void inContainerLoadsTheDemoProjectAndListens() throws Exception {
		String cp = "target/classes" + File.pathSeparator + "target/lib/*";
		Process in = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=deploy", "-cp", cp,
				ContainerLauncherMain.class.getName(), "deploy/configs/in").redirectErrorStream(true).start();
		try {
			String out = readUntil(in, "ESB Container is started sucessfully!");
			assertTrue(out, out.contains("ESB Container is started sucessfully!"));
			assertTrue(out, out.contains("[channelid=demo_service; reqConfig=demo_in; respConfig=demo_in]"));
			assertTrue(out, out.contains("[channelid=demo_http; reqConfig=demo_http_in; respConfig=demo_http_in]"));
			assertTrue(out, !out.contains("Exception"));
			new Socket("127.0.0.1", 9101).close();
			new Socket("127.0.0.1", 9102).close();
		} finally {
			in.destroyForcibly();
			in.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private static String readUntil(Process p, String marker) throws Exception {
		InputStream in = p.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 60000;
		byte[] b = new byte[4096];
		while (System.currentTimeMillis() < deadline && !buf.toString("UTF-8").contains(marker)) {
			if (in.available() > 0 || !p.isAlive()) {
				int n = in.read(b);
				if (n < 0) {
					break;
				}
				buf.write(b, 0, n);
			} else {
				Thread.sleep(50);
			}
		}
		Thread.sleep(1000);
		while (in.available() > 0) {
			buf.write(b, 0, in.read(b));
		}
		return buf.toString("UTF-8");
	}
}
