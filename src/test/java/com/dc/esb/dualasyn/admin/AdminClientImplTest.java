package com.dc.esb.dualasyn.admin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.esb.container.protocol.Containers;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dual-async node's admin client (a copy of deploy/dualasyn, its mailboxes on a message server
 * stand-in of the test's own): an admin message that it cannot send is the AdminException that send
 * declares, not an empty answer.
 */
public class AdminClientImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anAdminMessageThatCannotBeSentIsAnAdminException() throws Exception {
		int port = Containers.startMailboxes("router.admin");
		File home = tmp.newFolder("dualasyn");
		FileUtils.copyDirectory(new File("deploy/dualasyn"), home);
		File client = new File(home, "conf/mxsd_client.xml");
		FileUtils.write(client, FileUtils.readFileToString(client, "UTF-8").replace(":4141", ":" + port), "UTF-8");
		ESBConfig.setRoot(home.getAbsolutePath());
		// a header that the client sets itself (MXSD_TO), which the caller's headers may not carry
		Properties headers = new Properties();
		headers.setProperty("MXSD_TO", "SystemAdminService");
		try {
			AdminClientImpl.getInstance().send(headers);
			fail("the failed send came back as an empty answer");
		} catch (AdminException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalAppHeaderException);
		}
	}
}
