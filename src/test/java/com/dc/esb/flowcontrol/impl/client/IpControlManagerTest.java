package com.dc.esb.flowcontrol.impl.client;

import static org.junit.Assert.assertTrue;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * IN's IP check (IPCheckerService) on IN's shipped settings (standalone, a copy of its
 * mxsd_process.properties under target/): the IPs of a channel that the console saves, as
 * IpControlInvoker does, are still allowed once IN starts again and reads conf/ip_check.xml.
 */
public class IpControlManagerTest {

	@Test
	public void everySavedIpOfAChannelIsAllowedAfterARestart() throws Exception {
		File root = new File("target/ip-check");
		new File(root, "conf").mkdirs();
		Files.copy(new File("deploy/configs/in/conf/mxsd_process.properties").toPath(), new File(root, "conf/mxsd_process.properties").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ESBConfig.setRoot(root.getAbsolutePath());
		IpControlManager.getInstance().addIpControl("93", "10.0.0.1,10.0.0.2", "true");
		IpControlManager.getInstance().saveFile();

		// a new start: the manager is made again and loads the saved file
		Field manager = IpControlManager.class.getDeclaredField("manager");
		manager.setAccessible(true);
		manager.set(null, null);
		assertTrue(IpControlManager.getInstance().validate("93", "10.0.0.1"));
		assertTrue(IpControlManager.getInstance().validate("93", "10.0.0.2"));
	}
}
