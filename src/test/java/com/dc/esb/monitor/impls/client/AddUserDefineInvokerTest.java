package com.dc.esb.monitor.impls.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dc.esb.container.ContainerConfig;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The USER_DEFINE admin message's add and delete of a user-defined configuration, as the console
 * sends them: the file under the configuration root's userDefine folder holds what the last call
 * on the id left.
 */
public class AddUserDefineInvokerTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void quickUpdatesThenADeleteLeaveTheLastOnDisk() throws Exception {
		ESBConfig.setRoot(root.getRoot().getAbsolutePath());
		File conf = new File(ContainerConfig.getInstance().getConfigRoot(), "userDefine" + File.separator + "u1.conf");
		for (int i = 0; i < 200; i++) {
			invoke("add", "update " + i);
			assertEquals("update " + i, new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
		}
		invoke("add", "last");
		invoke("delete", null);
		Thread.sleep(200);
		assertFalse(conf.exists());
	}

	private static void invoke(String operation, String content) throws Exception {
		Properties headers = new Properties();
		headers.setProperty("MXSD_USER_DEFINE_OPERATION", operation);
		headers.setProperty("MXSD_USER_DEFINE_ID", "u1");
		new AddUserDefineInvoker().invoke(content == null ? null : content.getBytes(StandardCharsets.UTF_8), headers);
	}
}
