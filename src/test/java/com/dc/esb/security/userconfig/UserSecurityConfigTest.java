package com.dc.esb.security.userconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.renribex.impls.esb.ESBConfig;

/**
 * Channel users read from security/UserConfig.xml under the install root: each auth type keeps
 * its own settings, and the role name maps to ADMIN or NORMAL; a user added again replaces its
 * entry in the file.
 */
public class UserSecurityConfigTest {

	@Test
	public void readsUsersByAuthType() throws Exception {
		File root = Files.createTempDirectory("security").toFile();
		new File(root, "security").mkdirs();
		String xml = "<users xmlns=\"http://com/dc/esb/channelconfig\">"
				+ "<user name=\"ch_basic\" authtype=\"basic\" password=\"pw\" timeout=\"30\" ssl=\"true\" role=\"Admin\"/>"
				+ "<user name=\"ch_custom\" authtype=\"custom\" classname=\"a.B\" timeout=\"5\" role=\"guest\"/>"
				+ "<user name=\"ch_other\" authtype=\"digest\" password=\"pw\" timeout=\"9\"/>"
				+ "</users>";
		Files.write(new File(root, "security/UserConfig.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		ESBConfig.setRoot(root.getAbsolutePath());

		UserSecurityConfig config = UserSecurityConfig.getInstance();
		UserSecurityBean basic = config.getUserSecurityBean("ch_basic");
		assertEquals("pw", basic.getPassword());
		assertEquals(30, basic.getTimeout());
		assertTrue(basic.getSSL());
		assertEquals(UserSecurityBean.AuthRole.ADMIN, basic.getRole());

		UserSecurityBean custom = config.getUserSecurityBean("ch_custom");
		assertEquals("a.B", custom.getClassname());
		assertNull(custom.getPassword());
		assertFalse(custom.getSSL());
		assertEquals(UserSecurityBean.AuthRole.NORMAL, custom.getRole());

		UserSecurityBean other = config.getUserSecurityBean("ch_other");
		assertEquals(0, other.getTimeout());
		assertNull(other.getPassword());
		assertEquals(3, config.getAllUserSecurityBeans().size());

		// A user added twice stands once in the file, so removing it leaves none to reload.
		UserSecurityBean added = new UserSecurityBean("ch_new", "basic", false, true);
		added.setPassword("pw");
		config.addUserSecurityBean(added);
		config.addUserSecurityBean(added);
		config.removeUserSecurityBean("ch_new");
		String saved = new String(Files.readAllBytes(new File(root, "security/UserConfig.xml").toPath()), StandardCharsets.UTF_8);
		assertFalse(saved.contains("ch_new"));
	}
}
