package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts ESBStartup in a forked JVM, as the README's start command does (the start's jar on the
 * class path, the applications through bin/env.properties), and stops it through the command port
 * with ESBStartup STOP.
 */
public class ESBStartupTest {

	/**
	 * A relative path, so the tests must run from the project directory.
	 */
	private static final File DEPLOY = new File("deploy");

	@Test
	public void runtimeModeStartsAndStopStopsIt() throws Exception {
		// A free port per run so command servers do not collide. STOP must be given the same port.
		int port = freePort();
		Process esb = fork(DEPLOY, port, "IN", "OUT", "ROUTER");
		// Waiting for the command server means STOP below has something to talk to.
		String out = readUntil(esb, "Start command server on port:" + port);
		// The command server's thread may print before the main thread lists the applications.
		if (!out.contains("-->Application <IN OUT ROUTER >")) {
			out += readUntil(esb, "-->Application <IN OUT ROUTER >");
		}
		// Without a licence, the runtime mode (IN OUT ROUTER) still goes on to start.
		assertTrue(out, out.contains("License不存在"));
		assertTrue(out, out.contains("Initializing new application [name=ROUTER, type=ROUTER, configPath=router]"));
		assertTrue(out, out.contains("-->Application <IN OUT ROUTER >"));

		// STOP reaches the running ESB through the shared esb.command.port. Both processes must
		// exit with 0.
		Process stop = fork(DEPLOY, port, "STOP");
		assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, stop.exitValue());
		assertTrue("STOP did not end the ESB", esb.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, esb.exitValue());
	}

	@Test
	public void outsideRuntimeModeTheMissingLicenceEndsTheStart() throws Exception {
		// Any start list containing FLOW ends with status 1 before the command server opens.
		for (String[] args : new String[][] { { "FLOW" }, { "IN", "OUT", "FLOW" } }) {
			Process esb = fork(DEPLOY, freePort(), args);
			// A null marker reads to the end and waits for the process. If the 60 s deadline
			// passes first, exitValue() throws instead.
			String out = readUntil(esb, null);
			assertEquals(Arrays.toString(args), 1, esb.exitValue());
			assertTrue(out, out.contains("License不存在"));
			assertTrue(out, !out.contains("Start command server"));
		}
	}

	@Test
	public void repeatedOrUnknownNamesAreRefused() throws Exception {
		File noRouter = new File("src/test/resources/startup-noroute");
		// The first case repeats IN; the second asks for ROUTER under the startup-noroute deploy
		// path.
		Object[][] cases = { { DEPLOY, new String[] { "IN", "IN", "OUT" } },
				{ noRouter, new String[] { "IN", "OUT", "ROUTER" } } };
		for (Object[] c : cases) {
			int port = freePort();
			Process esb = fork((File) c[0], port, (String[]) c[1]);
			String out = readUntil(esb, "Invalid start types");
			assertTrue(out, !out.contains("Ready to start ESB"));
			// A refused start leaves the process up with its command server, so STOP is still
			// needed to end it.
			fork(DEPLOY, port, "STOP").waitFor(60, TimeUnit.SECONDS);
			assertTrue(esb.waitFor(60, TimeUnit.SECONDS));
		}
	}

	/**
	 * Deploy path and command port are passed as system properties, with only the startup jar on
	 * the class path.
	 */
	private static Process fork(File deploy, int port, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Dcom.dc.esb.deploy_path=" + deploy.getPath());
		cmd.add("-Desb.command.port=" + port);
		cmd.add("-cp");
		cmd.add(startupJar().getPath());
		cmd.add(ESBStartup.class.getName());
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Reads the output until it holds the marker, or to the end when the marker is null. */
	private static String readUntil(Process p, String marker) throws Exception {
		InputStream in = p.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 60000;
		byte[] b = new byte[4096];
		while (System.currentTimeMillis() < deadline) {
			if (in.available() > 0 || !p.isAlive()) {
				int n = in.read(b);
				if (n < 0) {
					// End of stream is followed by waitFor(), so callers can read exitValue()
					// without a race.
					p.waitFor();
					break;
				}
				buf.write(b, 0, n);
				if (marker != null && buf.toString("UTF-8").contains(marker)) {
					break;
				}
			} else {
				Thread.sleep(50);
			}
		}
		return buf.toString("UTF-8");
	}

	/** The start's own class path, as the README's start command gives it. */
	private static File startupJar() {
		File[] jars = new File("target").listFiles((dir, name) -> name.endsWith("-startup.jar"));
		// Exactly one startup jar, otherwise the choice would be ambiguous.
		assertTrue("no startup jar in target", jars != null && jars.length == 1);
		return jars[0];
	}

	/**
	 * Port 0 picks a free port. It is closed before returning, so another process could take it in
	 * between.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
