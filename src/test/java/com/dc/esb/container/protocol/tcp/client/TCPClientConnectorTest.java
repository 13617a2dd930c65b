package com.dc.esb.container.protocol.tcp.client;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolProcessor;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.renribex.impls.esb.ESBConfig;

/**
 * The OUT adapter of the demo service, driven as ProtocolConfigManager drives it behind the
 * licence's connector limit: demo_out's configuration read by the TCP processor under the OUT install root (ESBConfig's root, as ContainerLauncherMain sets it), handed to the
 * TCPClientConnector, started, and a request sent to a provider on 127.0.0.1:9103 (8-digit length
 * framing both ways).
 */
public class TCPClientConnectorTest {

	@Test
	public void demoOutConfigurationReachesTheProviderAndBringsItsAnswer() throws Exception {
		ServerSocket provider = new ServerSocket(9103, 5, InetAddress.getByName("127.0.0.1"));
		Thread serve = new Thread(() -> {
			try (Socket s = provider.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] len = new byte[8];
				in.readFully(len);
				byte[] body = new byte[Integer.parseInt(new String(len, "UTF-8"))];
				in.readFully(body);
				byte[] answer = ("ANSWER:" + new String(body, "UTF-8")).getBytes("UTF-8");
				OutputStream out = s.getOutputStream();
				out.write(String.format("%08d", answer.length).getBytes("UTF-8"));
				out.write(answer);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		serve.start();
		ESBConfig.setRoot("deploy/configs/out");
		TCPClientConnector connector = new TCPClientConnector();
		try (Reader reader = new FileReader("deploy/configs/out/protocol/autobak/configurations/demo_out.xml")) {
			TCPProtocolConfig config = new TCPProtocolProcessor().read(reader);
			config.setID("demo_out");
			connector.setConfig(config);
			connector.start();
			PoolableBaseContext context = new PoolableBaseContext("1");
			ContextDataHelper.injectOriginalData(context, "<req>hello</req>".getBytes("UTF-8"));
			Object answer = connector.send(context);
			assertEquals("ANSWER:<req>hello</req>", new String((byte[]) answer, "UTF-8"));
		} finally {
			connector.stop();
			provider.close();
			serve.join(10000);
		}
	}
}
