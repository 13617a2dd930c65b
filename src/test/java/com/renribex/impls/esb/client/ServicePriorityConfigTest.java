package com.renribex.impls.esb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServicePriorityConfigTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void groupsFromTheFileRouteServicesToTheirOwnPoolAndAreSavedBack() throws Exception {
		File conf = root.newFolder("conf");
		FileOutputStream out = new FileOutputStream(new File(conf, "mxsd_process.properties"));
		// The common pool size (7) and buffer size (100), used where a group gives none of its
		// own.
		out.write("thread_pool_size=7\nmessage_buffer_size=100\n".getBytes("UTF-8"));
		out.close();
		out = new FileOutputStream(new File(conf, ServicePriorityConfig.CONFIG_FILE));
		out.write("groups=G1\nG1.threadPoolSize=3\nG1.messageBufferSize=\nG1.services=S1,S2\n".getBytes("UTF-8"));
		out.close();
		// Both files are found through the install root set here.
		ESBConfig.setRoot(root.getRoot().getAbsolutePath());

		ServicePriorityConfig config = ServicePriorityConfig.getInstance();
		assertEquals("G1", config.getServiceGroupName("S2"));
		assertFalse(config.containsService("S3"));
		assertEquals(3, ((ThreadPoolExecutor) config.getExecutor("G1")).getCorePoolSize());
		// no buffer size of its own: the common one; the null group is the common pool
		assertEquals("100", config.getMsgBufferSize("G1"));
		assertEquals("7", config.getThreadPoolSize(null));
		// The null group has no executor of its own.
		assertNull(config.getExecutor(null));

		// a service set alone (mode 0) is its own group, as PriorityManageInvoker sends it
		Properties prop = new Properties();
		prop.setProperty("groupname", "S3");
		prop.setProperty("threadPoolSize", "2");
		config.addServiceInfo("S3", prop);
		// Removing S1 leaves S2 as G1's only service, as the saved file shows.
		config.removeServiceFromGroup("G1", new ArrayList<String>(Arrays.asList("S1")));
		assertEquals("S3", config.getServiceGroupName("S3"));
		assertNull(config.getServiceGroupName("S1"));
		// Run on this thread, so the file is written before it is read back. The new group is
		// listed after G1: "G1,S3".
		new ConfigSaver(config).run();

		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(conf, ServicePriorityConfig.CONFIG_FILE));
		saved.load(in);
		in.close();
		assertEquals("G1,S3", saved.getProperty("groups"));
		assertEquals("S2", saved.getProperty("G1.services"));
		assertEquals("2", saved.getProperty("S3.threadPoolSize"));

		// Removing G1 drops its executor but leaves S3's pool of 2.
		config.removeServiceGroupInfo("G1");
		assertTrue(((ThreadPoolExecutor) config.getExecutor("S3")).getCorePoolSize() == 2);
		assertNull(config.getExecutor("G1"));
	}
}
