package com.dc.esb.logconsole.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts LogConsoleStartup from its own main in a forked JVM over a deploy folder that the test
 * writes (one LOGANALYSIS application, Tomcat with an empty host on 127.0.0.1), then stops it with
 * LogConsoleStartup STOP through the command port.
 */
public class LogConsoleStartupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsDerbyTheCommandPortAndTomcatAndStopEndsIt() throws Exception {
		File deploy = tmp.getRoot();
		// configpath logapp matches the configs/logapp folder made below.
		write(deploy, "bin/applications.xml", "<AppDefininition><App name=\"LOGANALYSIS\" category=\"LOGANALYSIS\" configpath=\"logapp\"/></AppDefininition>");
		write(deploy, "bin/env.properties", "sleeptime=1\n");
		// Shutdown port -1 turns Tomcat's shutdown port off, so only the command port can stop the
		// console. Tomcat fills ${log.http.port} from the system property that fork passes.
		write(deploy, "middleware/tomcat/conf/server.xml", "<Server port=\"-1\" shutdown=\"SHUTDOWN\"><Service name=\"Catalina\">"
				+ "<Connector port=\"${log.http.port}\" address=\"127.0.0.1\"/><Engine name=\"Catalina\" defaultHost=\"localhost\">"
				+ "<Host name=\"localhost\" appBase=\"webapps\" autoDeploy=\"false\"/></Engine></Service></Server>");
		new File(deploy, "configs/logapp").mkdirs();
		int cmdPort = freePort(), derbyPort = freePort(), httpPort = freePort();

		// "Server startup in" is Tomcat's line once its start is done; the checks below run on the
		// output up to that line.
		Process console = fork(deploy, cmdPort, derbyPort, httpPort, "LOGANALYSIS");
		String out = readUntil(console, "Server startup in");
		assertTrue(out, out.contains("Start command server on port:" + cmdPort));
		assertTrue(out, out.contains("-->Application is LOGANALYSIS"));
		// Each connect throws unless Derby and Tomcat listen on their ports.
		new Socket("127.0.0.1", derbyPort).close();
		new Socket("127.0.0.1", httpPort).close();

		// STOP goes to the same command port the console got. Both JVMs must end with exit code 0
		// within a minute.
		Process stop = fork(deploy, cmdPort, derbyPort, httpPort, "STOP");
		assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, stop.exitValue());
		assertTrue("STOP did not end the log console", console.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, console.exitValue());
	}

	private static void write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private Process fork(File deploy, int cmdPort, int derbyPort, int httpPort, String arg) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dcom.dc.esb.deploy_path=" + deploy.getPath(), "-Desb.command.port=" + cmdPort,
				"-Dcom.dc.esb.derby.port=" + derbyPort, "-Dlog.http.port=" + httpPort,
				"-Dderby.system.home=" + deploy.getPath(), "-cp",
				"target/classes" + File.pathSeparator + "target/lib/*", LogConsoleStartup.class.getName(), arg));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/**
	 * Returns the output up to the first marker, or whatever came before the process ended or 60
	 * seconds passed. It reads only when bytes are waiting or the process is gone, so no read
	 * holds the loop past the deadline while the process lives.
	 */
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
		return buf.toString("UTF-8");
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
