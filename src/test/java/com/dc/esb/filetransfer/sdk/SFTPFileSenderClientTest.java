package com.dc.esb.filetransfer.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.filetransfer.impl.FileContextSplitProcessor;
import com.dc.esb.filetransfer.sdk.impl.connector.AsynTCPClient;

/**
 * The file-transfer SDK against an SFTP server on 127.0.0.1 that the test starts: the client
 * checks the host key against ~/.ssh/known_hosts (user.home points at a folder the test writes),
 * uploads, tells the platform over TCP and hands back its reply; the uploaded file is then split
 * with FileContextSplitProcessor.
 */
public class SFTPFileSenderClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SshServer sshd;
	private File root;
	private String userHome;

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("sftproot");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey.ser"));
		keys.setAlgorithm("EC");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, password, session) -> "ftpuser".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		userHome = System.getProperty("user.home");
	}

	@After
	public void stopServer() throws Exception {
		System.setProperty("user.home", userHome);
		sshd.stop(true);
	}

	private void writeKnownHosts() throws Exception {
		File home = tmp.newFolder("home");
		File ssh = new File(home, ".ssh");
		ssh.mkdirs();
		String key = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		Files.write(new File(ssh, "known_hosts").toPath(),
				("[127.0.0.1]:" + sshd.getPort() + " " + key + "\n").getBytes(StandardCharsets.US_ASCII));
		System.setProperty("user.home", home.getPath());
	}

	@Test
	public void uploadsNotifiesThePlatformAndTheFileSplits() throws Exception {
		writeKnownHosts();
		File src = tmp.newFile("invoices.xml");
		// The second invoice is longer than the splitter's 1024-byte buffer, which must grow for it.
		String big = "<Invoice><No>2</No><Memo>" + new String(new char[1500]).replace('\0', 'x') + "</Memo></Invoice>";
		String body = "<Invoice><No>1</No></Invoice>" + big;
		Files.write(src.toPath(), body.getBytes(StandardCharsets.UTF_8));

		// The platform's notification port: reads the request to its end and answers.
		final ServerSocket platform = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final ByteArrayOutputStream notice = new ByteArrayOutputStream();
		Thread t = new Thread(() -> {
			try (Socket s = platform.accept()) {
				InputStream in = s.getInputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;) {
					notice.write(b, 0, n);
				}
				s.getOutputStream().write("OK".getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();

		AdditionalInfo info = new AdditionalInfo("127.0.0.1", sshd.getPort(), "ftpuser", "secret", "Channel_1",
				"S_business_001", "core");
		SFTPFileSenderClient client = new SFTPFileSenderClient(info);
		client.hostName = "127.0.0.1";
		client.port = platform.getLocalPort();
		try {
			assertTrue(client.connectAndLogin("127.0.0.1", sshd.getPort(), "ftpuser", "secret", "utf-8"));
			byte[] reply = client.synSendFile(src, "/in.xml", info);
			assertEquals("OK", new String(reply, StandardCharsets.UTF_8));
		} finally {
			client.disconnect();
			t.join(10000);
			platform.close();
		}
		File uploaded = new File(root, "in.xml");
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(uploaded.toPath()));
		String xml = notice.toString("UTF-8");
		assertTrue(xml, xml.contains("invoices.xml") && xml.contains("/in.xml") && xml.contains("S_business_001"));

		FileContextSplitProcessor split = new FileContextSplitProcessor();
		split.init(new java.io.FileInputStream(uploaded), "&lt;/Invoice&gt;");
		assertEquals("<Invoice><No>1</No></Invoice>", new String(split.next(), StandardCharsets.UTF_8));
		assertEquals(big, new String(split.next(), StandardCharsets.UTF_8));
		assertEquals(null, split.next());
		split.releaseResource();

		// Bytes after the last separator, such as a closing newline, come out as the last chunk.
		split = new FileContextSplitProcessor();
		split.init(new java.io.ByteArrayInputStream((body + "\n").getBytes(StandardCharsets.UTF_8)), "&lt;/Invoice&gt;");
		assertEquals("<Invoice><No>1</No></Invoice>", new String(split.next(), StandardCharsets.UTF_8));
		assertEquals(big, new String(split.next(), StandardCharsets.UTF_8));
		assertEquals("\n", new String(split.next(), StandardCharsets.UTF_8));
		assertEquals(null, split.next());
	}

	/** The asynchronous client hands back its constructor, its reply port listening, and its notice reaches the platform. */
	@Test(timeout = 20000)
	public void theAsynchronousClientSendsItsNotice() throws Exception {
		try (ServerSocket platform = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new AsynTCPClient("127.0.0.1", platform.getLocalPort(), Containers.freePort(), msg -> { }).send("notice".getBytes(StandardCharsets.UTF_8));
			try (Socket s = platform.accept()) {
				ByteArrayOutputStream notice = new ByteArrayOutputStream();
				byte[] b = new byte[64];
				for (int n; (n = s.getInputStream().read(b)) != -1;) {
					notice.write(b, 0, n);
				}
				assertEquals("notice", notice.toString("UTF-8"));
			}
		}
	}

	@Test
	public void anUnknownHostKeyFailsTheLogin() throws Exception {
		System.setProperty("user.home", tmp.newFolder("emptyhome").getPath());
		SFTPFileSenderClient client = new SFTPFileSenderClient(null);
		assertFalse(client.connectAndLogin("127.0.0.1", sshd.getPort(), "ftpuser", "secret", "utf-8"));
		client.disconnect();
	}
}
