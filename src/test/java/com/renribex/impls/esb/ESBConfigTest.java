package com.renribex.impls.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test points the static ESBConfig at a root of its own, so no test depends on another's
 * file.
 */
public class ESBConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the given text as conf/CONFIG_FILE under a fresh folder, in ISO-8859-1, the encoding
	 * the saved file is read back with below.
	 */
	private File root(String properties) throws Exception {
		File root = tmp.newFolder();
		File conf = new File(root, "conf");
		conf.mkdirs();
		OutputStream out = new FileOutputStream(new File(conf, ESBConfig.CONFIG_FILE));
		out.write(properties.getBytes("ISO-8859-1"));
		out.close();
		return root;
	}

	@Test
	public void readsPropertiesOfTheInstallRoot() throws Exception {
		File root = root("node.type=5\nSLEEP_TIME=3000\nencrypt=TRUE\n"
				+ "esb.container.translog=false,false\nthread_pool_size=2\n");
		ESBConfig.setRoot(root.getPath());
		ESBConfig config = ESBConfig.getConfig();

		assertEquals(root.getPath(), config.getInstallRoot());
		assertEquals(5, config.getNodeType());
		assertEquals(3000, config.getSleepTime());
		assertTrue(config.isEncrypt());
		assertEquals("false,false", config.getProperty("esb.container.translog"));
		assertNull(config.getProperty("absent"));
		assertEquals("dflt", config.getProperty("absent", "dflt"));
		// A flow-control timeout missing from the file reads as 0.
		assertEquals(0, config.getFlowControlTimeOut());
		// The static createThreadPool takes its core size from thread_pool_size of the current
		// config: 2 here.
		ThreadPoolExecutor pool = ESBConfig.createThreadPool("pool-test");
		assertEquals(2, pool.getCorePoolSize());
		// Shut down so the pool's threads do not outlive the test.
		pool.shutdown();
	}

	@Test
	public void missingFileLeavesNoProperties() throws Exception {
		// The first root has node.type=1. Moving to a root with no conf file must drop it, not
		// keep the earlier values.
		ESBConfig.setRoot(root("node.type=1\n").getPath());
		ESBConfig.setRoot(tmp.newFolder().getPath());

		assertNull(ESBConfig.getConfig().getProperty("node.type"));
		// A missing node.type reads as 0 and a missing encrypt as false.
		assertEquals(0, ESBConfig.getConfig().getNodeType());
		assertFalse(ESBConfig.getConfig().isEncrypt());
	}

	@Test
	public void savedChangesKeepCommentsAndReload() throws Exception {
		File root = root("# node settings\nnode.type=1\nold=x\n");
		ESBConfig.setRoot(root.getPath());
		ESBConfig config = ESBConfig.getConfig();
		config.setPoperValue("esb.management", "true");
		config.delPoperValue("old");
		assertEquals("true", config.getProperty("esb.management"));

		// updateConfigWithComment writes the changes to the file, keeping its comment lines.
		// upreload then rereads it, so the asserts below show what the file holds.
		config.updateConfigWithComment();
		config.upreload();

		assertEquals("true", config.getProperty("esb.management"));
		assertNull(config.getProperty("old"));
		assertEquals(1, config.getNodeType());
		String saved = new String(Files.readAllBytes(
				new File(root, "conf/" + ESBConfig.CONFIG_FILE).toPath()), "ISO-8859-1");
		assertTrue(saved.contains("# node settings"));
	}

	@Test
	public void unsavedChangesAreDroppedByReload() throws Exception {
		ESBConfig.setRoot(root("node.type=2\n").getPath());
		ESBConfig config = ESBConfig.getConfig();
		config.setPoperValue("node.type", "4");
		assertEquals(4, config.getNodeType());

		// reload rereads the file, so the value set but never saved is lost.
		config.reload();

		assertEquals(2, config.getNodeType());
	}
}
