package com.dc.esb.container.protocol.ejb;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ejb.server.EJBServerConnector;
import com.dc.esb.container.sclite.ProtocolManagerContainer;

/**
 * IN's EJB channel (EJBChannelConnector, the session bean EJBServerConnector), its configuration
 * loaded from its own root (protocol.ejb). No EJB container is served here; as the plain stand-in of
 * one, the test hands the calls to the bean that IN configured and started: each call is a request
 * of demo_service, and the container's answer, the licence's flux-limit error, is the call's
 * result; a call without arguments is refused.
 */
public class EJBChannelTest {

	@Test
	public void callsGetTheContainersAnswer() throws Exception {
		Containers.startIn("<protocol.ejb protocolName=\"EJBChannelConnector\" id=\"demo_in\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"server\">"
				+ "<common jndi=\"ESBServer\" methodName=\"sendSyn2T\"/></protocol.ejb>");
		// The runtime connector registered for demo_in is the bean itself, so calling it is what
		// an EJB container would do.
		EJBServerConnector bean = (EJBServerConnector) ProtocolManagerContainer.getInstance().getRuntimeConnector("demo_in");
		for (String name : new String[] { "one", "two" }) {
			// The request goes in as the first and only argument, as bytes. String.valueOf keeps a
			// null answer from throwing here.
			String answer = String.valueOf(bean.sendSyn2T("demo_service", new Object[] { ("<req>" + name + "</req>").getBytes("UTF-8") }));
			assertTrue(answer, answer.contains("ESB-E-000055"));
		}
		try {
			// An empty argument array counts as no arguments; the bean refuses it with a
			// RemoteException.
			bean.sendSyn2T("demo_service", new Object[0]);
			fail();
		} catch (RemoteException refused) {
			assertTrue(refused.getMessage(), refused.getMessage().contains("Received args is null"));
		}
	}
}
