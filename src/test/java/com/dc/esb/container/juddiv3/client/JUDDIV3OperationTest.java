package com.dc.esb.container.juddiv3.client;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.apache.juddi.v3.client.transport.Transport;
import org.apache.juddi.v3_service.JUDDIApiPortType;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.uddi.api_v3.AuthToken;
import org.uddi.api_v3.GetAuthToken;
import org.uddi.v3_service.UDDICustodyTransferPortType;
import org.uddi.v3_service.UDDIInquiryPortType;
import org.uddi.v3_service.UDDIPublicationPortType;
import org.uddi.v3_service.UDDISecurityPortType;
import org.uddi.v3_service.UDDISubscriptionListenerPortType;
import org.uddi.v3_service.UDDISubscriptionPortType;

import com.dc.esb.proxyservice.explainengine.impl.SimpleEvalToolTest;

/**
 * The registry login of a lookup: the user and password of the node's conf/mxsd_process.properties
 * reach the registry's security port, here a transport that records them.
 */
public class JUDDIV3OperationTest {
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private static GetAuthToken login;

	@Test
	public void theRegistryLoginIsTheConfiguredOne() throws Exception {
		SimpleEvalToolTest.installRoot(root, "juddi.userid=publisher\njuddi.cred=secret\n");
		Field transport = JUDDIV3Operation.class.getDeclaredField("transport");
		transport.setAccessible(true);
		transport.set(null, new Transport() {
			public UDDISecurityPortType getUDDISecurityService(String node) {
				return (UDDISecurityPortType) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { UDDISecurityPortType.class }, (p, m, args) -> {
							login = (GetAuthToken) args[0];
							AuthToken token = new AuthToken();
							token.setAuthInfo("token");
							return token;
						});
			}

			public UDDIInquiryPortType getUDDIInquiryService(String node) {
				return (UDDIInquiryPortType) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { UDDIInquiryPortType.class }, (p, m, args) -> null);
			}

			public UDDIPublicationPortType getUDDIPublishService(String node) { return null; }
			public UDDISubscriptionPortType getUDDISubscriptionService(String node) { return null; }
			public UDDICustodyTransferPortType getUDDICustodyTransferService(String node) { return null; }
			public UDDISubscriptionListenerPortType getUDDISubscriptionListenerService(String node) { return null; }
			public JUDDIApiPortType getJUDDIApiService(String node) { return null; }
		});
		new JUDDIV3Operation().getBusinessDetail("demo");
		assertEquals("publisher", login.getUserID());
		assertEquals("secret", login.getCred());
	}
}
