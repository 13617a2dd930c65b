package com.dc.esb.container.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Properties;

import org.junit.Test;

import com.dc.esb.container.adaptor.ESBConsumerListener;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Receiver;
import com.renribex.impls.esb.MXSDMessage;

/**
 * The IN container as ESBStartup starts it (deploy/configs/in, beside the message server). The
 * licence's flux limit stops a request before ConsumerClientService, so the run begins behind it:
 * ConsumerClientService gets the context the frame and ServiceIdentify give a demo_service request
 * from the TCP channel. It sends the request's bytes (the flow passes them through) to the router's
 * inbox and waits; the reply, as OUT builds it and the router hands it to the container's consumer
 * listener, wakes it with the provider's answer as the data the response flow writes back.
 */
public class ConsumerClientServiceTest {

	@Test
	public void aRequestGoesToTheRouterAndTheReplyBringsTheAnswer() throws Exception {
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		new StartMOMThread("deploy/mom", null).run();
		ContainerLauncherMain.main(new String[] { "deploy/configs/in" });
		for (int i = 0; i < 600 && ContainerLauncher.getStartedTimeStamp() == 0; i++) {
			Thread.sleep(100);
		}
		Receiver router = new ConnectionImpl(new URI("tcp://127.0.0.1:4141")).createSession().createReceiver("router.in");

		ITransferableContext context = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
		context.setLocalizedValue("mode", 0);
		context.setDelocalizedValue("InProtocolMode", "0", PropertyType.CONSTANT);
		context.setDelocalizedValue("LogicChannel", "demo_service", PropertyType.CONSTANT);
		context.setDelocalizedValue("realChannel", "demo_service", PropertyType.RGLOBALVAR);
		context.setDelocalizedValue("flowname", "default_protocolAdapter_req_in", PropertyType.LOCALVAR);
		AdaptorHelper.checkUUID(context);
		AdaptorHelper.setServiceid(context, "demo_service");
		ContextDataHelper.injectOriginalData(context, "<req>hello</req>".getBytes("UTF-8"));
		Thread invoke = new Thread(() -> {
			try {
				new ConsumerClientService().invoke(null, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		invoke.start();

		MXSDMessage request = new MXSDMessage(router.receive(30000), "");
		Properties headers = request.getProperties();
		assertEquals("demo_service", headers.getProperty("MXSD_TO"));
		assertEquals("<req>hello</req>", new String(request.readFromMessage(), "UTF-8"));

		PoolableBaseContext out = new PoolableBaseContext("2");
		ContextBuildHelper.buildReqContext(headers, out);
		Properties reply = new Properties();
		ContextBuildHelper.buildRespAppHeader(out, reply);
		reply.setProperty("MXSD_TO", "demo_service");
		new ESBConsumerListener().dispatch("demo_service", "ANSWER:<req>hello</req>".getBytes("UTF-8"), reply);
		invoke.join(30000);

		assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
		Object answer = ContextDataHelper.drawOriginalObject(context);
		assertNotNull(answer);
		assertEquals("ANSWER:<req>hello</req>", new String((byte[]) answer, "UTF-8"));
	}
}
