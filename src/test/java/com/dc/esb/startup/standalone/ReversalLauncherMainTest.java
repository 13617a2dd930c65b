package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Session;

import java.io.File;
import java.net.URI;

import org.junit.Test;

/**
 * REVERSAL as ESBStartup's MainRunnable runs it once the start's licence check lets it go on: with
 * the message server of deploy/mom up, ReversalLauncherMain.main with the install root starts the
 * provider listener on its inbox reversal.in (after its database settings and mappings); a
 * detection message sent there is answered, through the router's inbox router.in, to the requester.
 */
public class ReversalLauncherMainTest {

	@Test
	public void mainWithTheInstallRootListensOnTheReversalInbox() throws Exception {
		// The message server must be up before main starts the listener.
		new StartMOMThread("deploy/mom", null).run();
		File root = new File("deploy/configs/reversal");
		// Set before main, as the fork's -Dcom.dc.esb.deploy_path does.
		System.setProperty("com.dc.esb.deploy_path", new File("deploy").getAbsolutePath());
		// Database settings and mappings load before the listener opens, so their failure stops it
		// there.
		ReversalLauncherMain.main(new String[] { root.getAbsolutePath() });

		// 4141 is the message server port in the shipped configuration.
		Session session = new ConnectionImpl(new URI("tcp://127.0.0.1:4141")).createSession();
		Receiver router = session.createReceiver("router.in");
		MessageServerBytesMessage detection = new MessageServerBytesMessage();
		detection.setStringProperty("MXSD_FROM", "requester");
		// Addressed to local_reversal, while the message goes out on the reversal.in queue.
		detection.setStringProperty("MXSD_TO", "local_reversal");
		detection.setStringProperty("MXSD_DETECTION_MSG", "true");
		detection.setJMSCorrelationID("reversal-1");
		session.createSender("reversal.in").send(detection);

		// The reply arrives at router.in within 10 s, or null.
		MessageServerBytesMessage reply = router.receive(10000);
		assertNotNull("no reply from the reversal listener", reply);
		assertEquals("requester", reply.getStringProperty("MXSD_TO"));
		assertEquals("true", reply.getStringProperty("MXSD_REPLY_TAG"));
		// The correlation id is carried over so the requester can pair the reply with its message.
		assertEquals("reversal-1", reply.getJMSCorrelationID());
	}
}
