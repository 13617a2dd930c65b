package com.dc.esb.container.protocol.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

/**
 * OUT's FTP client (FTPServiceConnector) behind the connector limit: demo_service's request is
 * uploaded as a file to an FTP server on this machine (Apache FtpServer), and the client answers
 * that the file was transferred.
 */
public class FTPServiceTest {

	@Test
	public void theRequestIsUploadedToTheServer() throws Exception {
		File home = Files.createTempDirectory("ftp-home").toFile();
		int port = Containers.freePort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("esb");
		user.setPassword("esb");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			Containers.startOut("<protocol><headers><protocolName>FTPServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side>"
					+ "<maxAllowSize>1048576</maxAllowSize><blockSize>65536</blockSize></headers>"
					+ "<common><threadsCount>1</threadsCount><url>127.0.0.1:" + port + "</url><userName>esb</userName><password>esb</password>"
					+ "<localPath>" + Files.createTempDirectory("ftp-local") + "</localPath><remotePath>/</remotePath></common><advanced/></protocol>");
			ITransferableContext context = Containers.callService("<req>file</req>".getBytes("UTF-8"));
			assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
			assertEquals("file transfered!", new String((byte[]) ContextDataHelper.drawOriginalObject(context), "UTF-8"));
			assertEquals("<req>file</req>", new String(Files.readAllBytes(new File(home, "default.xml").toPath()), "UTF-8"));
		} finally {
			server.stop();
		}
		// With the server gone the upload fails, and the client says so (the frame records it as the
		// service's error) instead of answering "file transfered!".
		assertThrows(IllegalStateException.class, () -> Containers.callService("<req>file</req>".getBytes("UTF-8")));
	}

	/** A configuration as it is saved (host and port as elements) reads back to the same server. */
	@Test
	public void aSavedConfigurationKeepsItsServer() throws Exception {
		FTPProtocolProcessor processor = new FTPProtocolProcessor();
		FTPProtocolConfig config = processor.read(new StringReader("<protocol><headers><protocolName>FTPServiceConnector</protocolName>"
				+ "<id>demo_out</id><mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side>"
				+ "<maxAllowSize>1048576</maxAllowSize><blockSize>65536</blockSize></headers>"
				+ "<common><threadsCount>1</threadsCount><url>127.0.0.1:2121</url><userName>esb</userName><password>esb</password>"
				+ "<localPath>/tmp</localPath><remotePath>/</remotePath></common><advanced/></protocol>"));
		StringWriter saved = new StringWriter();
		processor.write(config, saved);
		FTPProtocolConfig read = processor.read(new StringReader(saved.toString()));
		assertEquals("127.0.0.1", read.getCommonConfig().getHostName());
		assertEquals(2121, read.getCommonConfig().getPort());
	}
}
