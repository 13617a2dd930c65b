package com.dc.esb.security.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.DefaultEsbSubject;
import com.dc.esb.security.EsbAuthClient2;
import com.dc.esb.security.principals.ChannelBasicPrincipal;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * SECURITY behind SecurityLauncherMain's licence check: with the message server of deploy/mom up,
 * SecurityLauncher on a copy of deploy/configs/security (and channel users, one of them an admin,
 * in its security/UserConfig.xml) starts its listeners; over the plain port the user's password is
 * accepted and a wrong one refused, and the SSL port completes a handshake with the shipped trust
 * store. On the data port an admin user has a channel's data decrypted and encrypted again for
 * itself, and a normal user is refused. A client that sends nothing is let go on each port.
 */
public class SecurityLauncherTest {

	@Test
	public void authenticatesAChannelUserOverThePlainPortAndHandshakesOnTheSslPort() throws Exception {
		new StartMOMThread("deploy/mom", null).run();
		File root = new File("target/security-launcher");
		FileUtils.copyDirectory(new File("deploy/configs/security"), root);
		Files.write(new File(root, "security/UserConfig.xml").toPath(), ("<users xmlns=\"http://com/dc/esb/channelconfig\">"
				+ "<user name=\"Channel_1\" authtype=\"basic\" password=\"secret1\" timeout=\"30\" ssl=\"false\"/>"
				+ "<user name=\"Channel_2\" authtype=\"basic\" password=\"secret2\" timeout=\"30\" ssl=\"false\"/>"
				+ "<user name=\"Node_1\" authtype=\"basic\" password=\"secret3\" timeout=\"30\" role=\"admin\" ssl=\"false\"/></users>")
				.getBytes(StandardCharsets.UTF_8));
		File settings = new File(root, "conf/mxsd_process.properties");
		FileUtils.writeStringToFile(settings, FileUtils.readFileToString(settings, StandardCharsets.UTF_8)
				.replace("esb.authentication.readtimeout=60000", "esb.authentication.readtimeout=1000"), StandardCharsets.UTF_8);
		ESBConfig.setRoot(root.getAbsolutePath());
		new Thread(new SecurityLauncher()).start();
		int port = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.authport"));
		int sslPort = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.ssl.authport"));
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}

		EsbAuthClient2 client = new EsbAuthClient2("127.0.0.1", port, sslPort, null, null, null, null, false);
		assertTrue(client.connect(new DefaultEsbSubject(new ChannelBasicPrincipal("Channel_1", "secret1"))));
		assertFalse(client.connect(new DefaultEsbSubject(new ChannelBasicPrincipal("Channel_1", "wrong"))));
		assertEquals("ESB-E-000016", client.getEsbSubject().getResult().getCode());

		int dataPort = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.data.port"));
		assertTrue(client.connect(new DefaultEsbSubject(new ChannelBasicPrincipal("Channel_1", "secret1"))));
		Object[] cipher = client.encrypt(new Object[] { "hello" });
		EsbAuthClient2 node = new EsbAuthClient2("127.0.0.1", port, sslPort, null, null, null, null, false);
		assertTrue(node.connect(new DefaultEsbSubject(new ChannelBasicPrincipal("Node_1", "secret3"))));
		DataSerializable reply = processCipherDatas(dataPort, node, "Node_1", "Channel_1", cipher);
		assertEquals("success", reply.getProperty("MESSAGE"));
		assertEquals("hello", new String((byte[]) node.decrypt((Object[]) reply.getFromList(1))[0], StandardCharsets.UTF_8));
		EsbAuthClient2 other = new EsbAuthClient2("127.0.0.1", port, sslPort, null, null, null, null, false);
		assertTrue(other.connect(new DefaultEsbSubject(new ChannelBasicPrincipal("Channel_2", "secret2"))));
		reply = processCipherDatas(dataPort, other, "Channel_2", "Channel_1", cipher);
		assertEquals("用户不是管理权限", reply.getProperty("MESSAGE"));
		assertEquals(1, reply.getList().size());

		for (int listening : new int[] { port, sslPort, dataPort }) {
			try (Socket idle = new Socket("127.0.0.1", listening)) {
				idle.setSoTimeout(20000);
				IOUtils.toByteArray(idle.getInputStream()); // returns once the listener closes the connection
			}
		}

		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(new FileInputStream(new File(root, "security/tserver.keystore")),
				ESBConfig.getConfig().getProperty("esb.authentication.ssl.trustpassword").toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", sslPort)) {
			ssl.startHandshake();
			assertEquals("CN=127.0.0.1,OU=ESB SECURITY", ssl.getSession().getPeerPrincipal().getName());
		}
	}

	/** The request EsbAuthClient sends to the data port: decrypt with the data's session, encrypt with the user's. */
	private static DataSerializable processCipherDatas(int dataPort, EsbAuthClient2 user, String userName, String dataUser,
			Object[] cipher) throws Exception {
		DataSerializable ds = new DataSerializable();
		ds.setProperty("RequestName", "ProcessCipherDatas");
		ds.setProperty("EncryptSessionId", user.getEsbSubject().getSessionId());
		ds.setProperty("EncryptUserName", userName);
		ds.setProperty("DecryptUserName", dataUser);
		ds.addToList(cipher);
		try (Socket socket = new Socket("127.0.0.1", dataPort)) {
			socket.getOutputStream().write(DataSerializable.toBytes(ds));
			socket.shutdownOutput();
			return DataSerializable.toObject(IOUtils.toByteArray(socket.getInputStream()));
		}
	}
}
