package com.renribex.framework.adapter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ESBJmsConnectorLoaderTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Object loadWith(String urnConf) throws Exception {
		File root = dir.newFolder();
		Files.write(new File(root, "urn-conf.xml").toPath(), urnConf.getBytes(StandardCharsets.UTF_8));
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		// The test puts urn-conf.xml on the thread's context class loader for load() to find. That
		// loader asks its parent first, so a urn-conf.xml already on the test class path would
		// win.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { root.toURI().toURL() }, before));
		try {
			return new ESBJmsConnectorLoader().load();
		} finally {
			// Restored so other tests see the original loader.
			Thread.currentThread().setContextClassLoader(before);
		}
	}

	@Test
	public void connectorIsBuiltFromTheConnectorEntryOfUrnConf() throws Exception {
		// Only the urn:obj:connector entry is used; the adapter's recServiceName "other" is
		// ignored.
		FrameworkESBConnector connector = (FrameworkESBConnector) loadWith("<urn-conf>"
				+ "<object urn=\"urn:obj:adapter\"><attribute name=\"recServiceName\" value=\"other\"/></object>"
				+ "<object urn=\"urn:obj:connector\"><attribute name=\"sleepTime\" value=\"500\"/>"
				+ "<attribute name=\"recServiceName\" value=\"inbox\"/></object></urn-conf>");
		assertEquals("inbox", connector.getConfig().getAttribute("recServiceName"));
		assertEquals("500", connector.getConfig().getAttribute("sleepTime"));
	}

	/**
	 * Without a connector entry there is no config, and the load fails with a
	 * NullPointerException.
	 */
	@Test(expected = NullPointerException.class)
	public void urnConfWithoutConnectorEntryFailsOnTheMissingConfig() throws Exception {
		loadWith("<urn-conf><object urn=\"urn:obj:adapter\"/></urn-conf>");
	}

	/**
	 * sleepTime is parsed as a number, so "soon" is refused.
	 */
	@Test(expected = NumberFormatException.class)
	public void nonNumericSleepTimeIsRefused() throws Exception {
		loadWith("<urn-conf><object urn=\"urn:obj:connector\"><attribute name=\"sleepTime\" value=\"soon\"/></object></urn-conf>");
	}
}
