package com.dc.esb.container.protocol.ldap;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * OUT's LDAP client (LDAPServiceConnector) behind the connector limit: an "authentic" request binds
 * to an LDAP server on this machine as the request's user, and the answer says whether the bind
 * succeeded ("success") or was refused ("faild").
 */
public class LDAPServiceTest {

	@Test
	public void aUserIsAuthenticatedByTheServer() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=esb,dc=test");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", Containers.freePort()));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
		server.add("dn: dc=esb,dc=test", "objectClass: top", "objectClass: domain", "dc: esb");
		server.add("dn: uid=alice,dc=esb,dc=test", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: secret");
		server.startListening();
		try {
			Containers.startOut("<protocol><headers><protocolName>LDAPServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
					+ "<common><factory>com.sun.jndi.ldap.LdapCtxFactory</factory><uri>ldap://127.0.0.1:" + server.getListenPort() + "</uri>"
					+ "<authentication>simple</authentication></common><advanced/></protocol>");
			assertEquals("success", authenticate("secret").get("message"));
			assertEquals("faild", authenticate("wrong").get("message"));
			assertEquals("faild", authenticate(null).get("message"));
		} finally {
			server.shutDown(true);
		}
	}

	private static Map<?, ?> authenticate(String password) throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("operateType", "authentic");
		request.put("username", "uid=alice,dc=esb,dc=test");
		request.put("password", password);
		ITransferableContext context = Containers.callService(request);
		return (Map<?, ?>) ContextDataHelper.drawOriginalObject(context);
	}
}
