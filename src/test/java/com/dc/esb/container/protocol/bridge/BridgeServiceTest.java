package com.dc.esb.container.protocol.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.BytesMessage;

import org.junit.Test;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.asynctx.impls.local.LocalCtxDispatcher;
import com.dc.esb.container.protocol.asynctx.impls.local.LocalCtxDispatcherConfig;
import com.dc.esb.container.service.ProtocolBridgeBaseService;
import com.renribex.impls.esb.ESBConfig;

/**
 * OUT's bridge adapter (ProtocolBridgeClientConnector) as demo_service's asynchronous adapter: a
 * request of demo_service waits in the local context dispatcher under the key keyparser.xml cuts
 * from it; a reply that ProtocolBridgeBaseService judges a response (it ends with 000) goes to the
 * container's memory queues, and the bridge takes it, pairs it with that waiting context (which
 * leaves the dispatcher) and hands it to the frame as the request's reply: with the headers that
 * IN's request brought through the router, OUT sends it on to the router's inbox, to IN.
 */
public class BridgeServiceTest {

	@Test
	public void aReplyOnTheMemoryQueueTakesItsPendingRequestAndGoesOnToTheCaller() throws Throwable {
		// Started first, so OUT's mxsd_client.xml points at this server and toRouter can read
		// router.in.
		Containers.startMailboxes();
		Containers.startOut("<protocol><headers><protocolName>BridgeServiceConnector</protocolName><id>demo_out</id>"
				+ "<mode>asynchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
				+ "<common><timeout>3000</timeout></common><advanced/></protocol>");
		// Maps demo_service onto demo_out, the bridge adapter.
		ProtocolMappingManager.getInstance().registerServiceMapping("demo_service", "demo_out", "demo_out", "");
		// The local dispatcher is chosen before CtxDispatcherFactory is first used below.
		ESBConfig.getConfig().setPoperValue("esb.container.protocol.asyn.dispatcher", LocalCtxDispatcher.class.getName());
		// Both keys are characters 0 to 8 of the data: "SEQ00001" for the request and for the
		// reply.
		Files.write(Paths.get(ESBConfig.getConfig().getInstallRoot(), "keyparser.xml"), ("<keyparser><service name=\"demo_service\">"
				+ "<request type=\"fix\" begin=\"0\" end=\"8\"/><response type=\"fix\" begin=\"0\" end=\"8\"/></service></keyparser>").getBytes("UTF-8"));
		byte[] request = "SEQ00001<req>bridge</req>".getBytes("UTF-8");
		// Mode 1 is asynchronous; routed gives the context the headers IN's request brought, which
		// later set MXSD_TO to "in".
		ITransferableContext pending = Containers.routed(request, 1);
		// stamped as the frame stamps a request, so the reply is not overtime
		pending.setDelocalizedValue("ContainerTimeStamp", "" + System.currentTimeMillis());
		// The key is cut by the same request key parser the bridge uses, so it equals "SEQ00001".
		String key = CtxDispatcherFactory.getReqKeyParser().parseKey(request, pending);
		CtxDispatcherFactory.getDispatcher().put(key, pending);
		assertTrue(key, LocalCtxDispatcherConfig.getCachedContexts().containsKey("SEQ00001"));

		ITransferableContext arrived = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
		// Ending in 000 makes this a response, and its first 8 characters match the waiting
		// context's key.
		ContextDataHelper.injectOriginalData(arrived, "SEQ00001<res>bridge</res>000".getBytes("UTF-8"));
		new ProtocolBridgeBaseService().invoke(null, arrived);
		// The arrived context ends in the base service; the reply goes on through the paired
		// waiting context.
		assertTrue("true".equals(arrived.getLocalizedValue("terminus")));
		BytesMessage reply = Containers.toRouter();
		assertNotNull(reply);
		byte[] body = new byte[(int) reply.getBodyLength()];
		reply.readBytes(body);
		assertEquals("SEQ00001<res>bridge</res>000", new String(body, "UTF-8"));
		// Marked as a reply and addressed to "in" from the waiting context's headers.
		assertEquals("true", reply.getStringProperty("MXSD_isReply"));
		assertEquals("in", reply.getStringProperty("MXSD_TO"));
	}
}
