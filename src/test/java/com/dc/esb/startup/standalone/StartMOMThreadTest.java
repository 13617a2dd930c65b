package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;

import com.dc.messageserver.core.impl.ServerManager;

import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * MOM as ESBStartup starts it once the licence check lets the start go on: StartMOMThread with
 * deploy/mom starts the message server of conf/messageserver.xml, which holds the router's and
 * the containers' inboxes and the queues of the services and the dual-async node.
 */
public class StartMOMThreadTest {

	@Test
	public void startsTheMessageServerOfTheMomHome() throws Exception {
		new StartMOMThread("deploy/mom", null).run();

		// The exact list in this order, so adding or reordering queues in messageserver.xml breaks
		// it.
		assertEquals(Arrays.asList("router.in", "router.admin", "in.in", "out.in", "journal.in", "flow.in", "reversal.in", "DUAL_IN", "DUAL_OUT", "console.in", "security.in", "storeforward.in", "logapp.in", "logconsole.in", "AdminService.in", "AdminService.out", "provider.in", "default.out"), ServerManager.getBrokerBean().getQueueNames());
		// The admin connector must accept a connection on its configured port.
		new Socket("127.0.0.1", ServerManager.getBrokerBean().getAdminConnector().getPort()).close();
	}
}
