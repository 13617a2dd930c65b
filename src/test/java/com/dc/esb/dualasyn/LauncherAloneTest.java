package com.dc.esb.dualasyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.dualasyn.component.ComponentConfig;
import com.dc.esb.dualasyn.component.IComponent;
import com.dc.esb.startup.standalone.StartMOMThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The dual-async node as the README runs it from its folder: with the message server of deploy/mom
 * up (it holds the node's queues DUAL_IN and DUAL_OUT), LauncherAlone starts the node and its JMX
 * connector on the jmxcontext of conf/dual_client.xml; Stopper, run from the same folder, stops it
 * through the broker service there, and the node's JVM ends.
 */
public class LauncherAloneTest {

	@Test
	public void launcherAloneStartsTheNodeAndStopperStopsIt() throws Exception {
		new StartMOMThread("deploy/mom", null).run();
		File home = new File("target/dualasyn-node");
		FileUtils.deleteDirectory(home);
		FileUtils.copyDirectory(new File("deploy/dualasyn"), home);

		Process node = fork(home, LauncherAlone.class);
		try {
			String out = readUntil(node, "JMX consoles can connect to");
			assertTrue(out, out.contains("-->DualClient startup finish!"));
			assertTrue(out, out.contains("service:jmx:rmi:///jndi/rmi://127.0.0.1:9199/jmxrmi"));

			Process stopper = fork(home, Stopper.class);
			String stopped = readUntil(stopper, null);
			assertEquals(stopped, 0, stopper.exitValue());
			assertTrue(stopped, stopped.contains("stop dual successfully"));
			assertTrue("Stopper did not end the node", node.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, node.exitValue());
		} finally {
			node.destroyForcibly();
		}
	}

	/** A component added at run time without a priority is started and stopped with the others (ComponentConfig). */
	@Test
	public void aComponentAddedWithoutPriorityStartsAndStops() {
		List<String> calls = new ArrayList<String>();
		ComponentConfig config = ComponentConfig.getInstance();
		config.add("first", component(calls, "first", "1"));
		config.add("second", component(calls, "second", null));
		calls.clear();
		config.start();
		config.stop();
		assertEquals(Arrays.asList("start second", "start first", "stop second", "stop first"), calls);
	}

	private static IComponent component(final List<String> calls, final String name, String priority) {
		final Properties attributes = new Properties();
		if (priority != null)
			attributes.setProperty("priority", priority);
		return new IComponent() {
			public void start() {
				calls.add("start " + name);
			}

			public void stop() {
				calls.add("stop " + name);
			}

			public void setAttributes(Properties p) {
			}

			public Properties getAttributes() {
				return attributes;
			}
		};
	}

	private static Process fork(File home, Class<?> main) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ new File("target/lib").getAbsolutePath() + File.separator + "*";
		return new ProcessBuilder(java, "-cp", cp, main.getName()).directory(home).redirectErrorStream(true).start();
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
}
