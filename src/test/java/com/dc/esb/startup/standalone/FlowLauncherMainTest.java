package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.security.Permission;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * FLOW as ESBStartup's MainRunnable runs it once the start's licence check lets it go on:
 * FlowLauncherMain.main with the install root starts the token server on its localPort, then
 * FlowControlManager's own licence check finds none and ends the process with status 1. The test
 * holds that exit back (the manager's thread ends there instead of the test's JVM).
 */
public class FlowLauncherMainTest {

	@Test
	public void mainWithTheInstallRootStartsTheTokenServerThenTheLicenceCheckEndsIt() throws Exception {
		// Capacity 1: only the first exit status is kept, and offer() drops any later one.
		final BlockingQueue<Integer> exits = new ArrayBlockingQueue<Integer>(1);
		SecurityManager before = System.getSecurityManager();
		// Allows everything but turns System.exit into an exception and records the status. On a
		// JVM that refuses setSecurityManager, this call throws.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exits.offer(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			File root = new File("target/flow-launcher");
			// The run works on a copy under target, not on the shipped deploy/configs/flow.
			FileUtils.copyDirectory(new File("deploy/configs/flow"), root);
			FlowLauncherMain.main(new String[] { root.getAbsolutePath() });

			boolean listening = false;
			// 100 tries of 50 ms (about 5 s) for the token server on 9701.
			for (int i = 0; i < 100 && !listening; i++) {
				try {
					new Socket("127.0.0.1", 9701).close();
					listening = true;
				} catch (Exception e) {
					Thread.sleep(50);
				}
			}
			assertTrue("token server does not listen on 9701", listening);
			// The licence check's exit must arrive within 20 s and carry status 1.
			assertEquals(Integer.valueOf(1), exits.poll(20, TimeUnit.SECONDS));
		} finally {
			// Restored so later tests can exit normally.
			System.setSecurityManager(before);
		}
	}
}
