package com.dc.esb.startup.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.security.Permission;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.impl.util.TokenTools;

/**
 * FLOW as ESBStartup's MainRunnable runs it once the start's licence check lets it go on:
 * FlowLauncherMain.main with the install root starts the token server on its localPort, then
 * FlowControlManager's own licence check finds none and ends the process with status 1. The test
 * holds that exit back (the manager's thread ends there instead of the test's JVM); the token server
 * then answers a request of strings and reads no other class.
 */
public class FlowLauncherMainTest {

	@Test
	public void mainWithTheInstallRootStartsTheTokenServerThenTheLicenceCheckEndsIt() throws Exception {
		final BlockingQueue<Integer> exits = new ArrayBlockingQueue<Integer>(1);
		SecurityManager before = System.getSecurityManager();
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
			FileUtils.copyDirectory(new File("deploy/configs/flow"), root);
			FlowLauncherMain.main(new String[] { root.getAbsolutePath() });

			boolean listening = false;
			for (int i = 0; i < 100 && !listening; i++) {
				try {
					new Socket("127.0.0.1", 9701).close();
					listening = true;
				} catch (Exception e) {
					Thread.sleep(50);
				}
			}
			assertTrue("token server does not listen on 9701", listening);
			assertEquals(Integer.valueOf(1), exits.poll(20, TimeUnit.SECONDS));

			// a request of strings is answered; one holding another class is not read
			Properties request = new Properties();
			request.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.MAINSERVERVALIDATEPRO);
			request.setProperty(TokenKeywords.ISADMINSERVER, "true");
			assertTrue(answerLength(request) > 0);
			request.put("sent", new Date());
			assertEquals(-1, answerLength(request));
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** The length of the token server's answer to a request, -1 where it closes without one. */
	private static int answerLength(Properties request) throws Exception {
		Socket socket = new Socket("127.0.0.1", 9701);
		try {
			socket.getOutputStream().write(TokenTools.toBytes(request));
			socket.shutdownOutput();
			return TokenTools.getLength(socket.getInputStream());
		} finally {
			socket.close();
		}
	}
}
