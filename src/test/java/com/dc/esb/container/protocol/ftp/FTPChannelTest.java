package com.dc.esb.container.protocol.ftp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's FTP channel (FTPChannelConnector) polls a folder of an FTP server on this machine (Apache
 * FtpServer): a file whose size stays the same over two polls is claimed (renamed with the node's
 * cluster.identify), downloaded and handed to the flow as a request; an empty file is never
 * claimed. The channel writes no answer back (its send gives nothing).
 */
public class FTPChannelTest {

	@Test
	public void filesOnTheServerAreClaimedAndRead() throws Exception {
		// The user's home is what remotePath "/" maps to, so files written here are what the
		// channel sees.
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
		// Without write permission the server refuses the rename that claims a file.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			// The files exist before the channel starts, so its first polls already see them.
			// empty.xml checks that an empty file is never claimed.
			Files.write(new File(home, "req1.xml").toPath(), "<req>one</req>".getBytes("UTF-8"));
			Files.write(new File(home, "req2.xml").toPath(), "<req>two</req>".getBytes("UTF-8"));
			Files.write(new File(home, "empty.xml").toPath(), new byte[0]);
			// cycle is the poll period in ms. A size stable over two polls means a file is claimed
			// after a few hundred ms.
			Containers.startIn("<protocol><headers><protocolName>FTPChannelConnector</protocolName><id>demo_in</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side>"
					+ "<cycle>300</cycle><maxAllowSize>1048576</maxAllowSize><blockSize>65536</blockSize></headers>"
					+ "<common><threadsCount>1</threadsCount><url>127.0.0.1:" + port + "</url><userName>esb</userName><password>esb</password>"
					+ "<localPath>" + Files.createTempDirectory("ftp-local") + "</localPath><remotePath>/</remotePath></common><advanced/></protocol>");
			// Holds the last listing, so a failing assert shows what the folder actually held.
			String names = null;
			// Waits up to 100 × 200 ms = 20 s. The listing is sorted so the comparison doesn't
			// depend on directory order.
			for (int i = 0; i < 100; i++) {
				String[] files = home.list();
				Arrays.sort(files);
				names = Arrays.toString(files);
				// A claimed file keeps its name with "_" and the node's cluster.identify appended.
				if (names.equals("[empty.xml, req1.xml_127.0.0.1, req2.xml_127.0.0.1]")) {
					break;
				}
				Thread.sleep(200);
			}
			assertEquals("[empty.xml, req1.xml_127.0.0.1, req2.xml_127.0.0.1]", names);
		} finally {
			server.stop();
		}
	}
}
