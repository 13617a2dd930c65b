package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertTrue;

import com.dc.esb.monitorApp.communication.Command;
import com.dc.esb.monitorApp.communication.DataTransferHandle;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/**
 * MONITOR as ESBStartup's MainRunnable starts it (main with the install root): the monitor
 * application opens its data collect port and answers the monitor server's SELECT.
 */
public class MonitorAppLauncherMainTest {

	@Test
	public void mainWithTheInstallRootAnswersSelectOnTheCollectPort() throws Exception {
		// main returns while the monitor keeps listening on the collect port.
		MonitorAppLauncherMain.main(new String[] { "deploy/configs/monitor" });

		SocketChannel channel = null;
		// 100 tries of 100 ms (about 10 s) for 2231 to open.
		for (int i = 0; i < 100 && channel == null; i++) {
			try {
				channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 2231));
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		assertTrue("nothing listens on 127.0.0.1:2231", channel != null);
		try {
			DataTransferHandle handle = new DataTransferHandle(channel);
			// SELECT is sent one-way, and the answer is read separately. It must hold both meter
			// keys.
			handle.sendOneWay(Command.SELECT);
			String answer = new String(handle.read(), "UTF-8");
			assertTrue(answer, answer.contains("\"loopMeter\"") && answer.contains("\"serviceMeter\""));
		} finally {
			channel.close();
		}
	}
}
