package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * FLOW as ESBStartup's MainRunnable runs it once the licence check lets the start go on:
 * FlowLauncherMain.main with the install root starts the token server on its localPort.
 */
public class FlowLauncherMainTest {

	@Test
	public void mainWithTheInstallRootStartsTheTokenServer() throws Exception {
		File root = new File("target/flow-launcher");
		FileUtils.copyDirectory(new File("deploy/configs/flow"), root);
		FlowLauncherMain.main(new String[] { root.getAbsolutePath() });

		boolean listening = false;
		for (int i = 0; i < 100 && !listening; i++) {
			try {
				new Socket("127.0.0.1", 9701).close();
				listening = true;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		assertTrue("token server does not listen on 9701", listening);
	}
}
