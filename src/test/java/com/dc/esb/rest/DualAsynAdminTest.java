package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.dualasyn.LauncherAlone;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.view.dualAsyn.util.beans.DualAsynPAddress;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.beans.ParamInfo;
import com.dc.esb.monitor.view.dualAsyn.util.mbeans.ProtocolMngBean;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dual-async node as the console manages it (a copy of deploy/dualasyn with esb.management=true
 * and its protocol definitions), with the ESB and the console of RunningEsb: its admin manager takes
 * the codes of the dual-async console's services to its location local_dual from router.admin. The
 * node's save (DualAsynNodeSvc: its parameters, then its queues) starts its queues and JMX context; a
 * protocol and its binding (ProtocolMngBean) open the protocol's port. ProtocolMngBean's notices are
 * answered to SystemAdminService at adminSrv, which the console takes from router.admin.
 */
public class DualAsynAdminTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process node;

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
		File home = new File(tmp.getRoot(), "dualasyn");
		FileUtils.copyDirectory(new File("deploy/dualasyn"), home);
		File settings = new File(home, "conf/mxsd_process.properties");
		FileUtils.write(settings, FileUtils.readFileToString(settings, "UTF-8").replace("esb.management=false", "esb.management=true"), "UTF-8");
		// a managed node's own protocol folder: the protocol types it knows (IN's), its protocols as sent
		FileUtils.copyFile(new File("deploy/configs/in/protocol/autobak/protocolDefinition.xml"), new File(home, "protocol/protocolDefinition.xml"));
		new File(home, "protocol/configurations").mkdirs();
		String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*";
		node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, LauncherAlone.class.getName()).directory(home)
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "dual.log")).start();
		for (int i = 0; i < 600 && !log().contains("DualClient startup finish"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		node.destroy();
		node.waitFor();
		RunningEsb.stop();
	}

	/** A JMX port mistyped is refused by the node; the node's save then starts its queues and JMX context, on its JMX host. */
	@Test
	public void aNodesSaveStartsItsQueues() throws Exception {
		DualAsynNodeSvc svc = new DualAsynNodeSvc();
		assertEquals(log(), "failed", svc.sendConfigToDualAsyn(node("9l99"), true));
		assertFalse(log().contains("JMX consoles can connect to"));
		assertNull(svc.sendConfigToDualAsyn(node("9199"), true));
		// the node starts its JMX connector on a thread of its own, which logs once it listens
		for (int i = 0; i < 100 && !log().contains("JMX consoles can connect to"); i++)
			Thread.sleep(100);
		assertTrue(log(), log().contains("JMX consoles can connect to service:jmx:rmi:///jndi/rmi://127.0.0.1:9199/jmxrmi"));
		// its registry listens on the JMX host 127.0.0.1 alone: this machine's other addresses refuse it
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nic.getInetAddresses()))
				if (address instanceof Inet4Address && !address.isLoopbackAddress())
					try {
						new Socket(address, 9199).close();
						fail("the JMX registry answered on " + address);
					} catch (ConnectException e) {
					}
		assertNull(svc.sendConfigToDualAsyn(node("9199"), false));
	}

	/** A TCP protocol of a channel sent, started and bound: the node listens on its port. */
	@Test
	public void aProtocolAndItsBindingReachTheNode() throws Exception {
		int port = Containers.freePort();
		ProtocolBind bind = new ProtocolBind();
		bind.setInnerBind(new TCPProtocolConfig());
		bind.setProtocolId("dual_tcp");
		bind.setServerSide(true);
		bind.setConfig(new String(Files.readAllBytes(new File("deploy/configs/in/protocol/autobak/configurations/demo_in.xml").toPath()),
				StandardCharsets.UTF_8).replace("demo_in", "dual_tcp").replace("<port>9101</port>", "<port>" + port + "</port>"));
		AbstractService protocol = new AbstractService();
		protocol.setName("dual_ch");
		protocol.setProtocolBind(bind);
		ProtocolMapping mapping = new ProtocolMapping();
		mapping.setProtocolId("dual_tcp");
		mapping.setServiceId("dual_ch");
		mapping.setSType("CHANNEL");
		mapping.setMapType("request");
		ServiceProtocolMapping binding = new ServiceProtocolMapping();
		binding.addMapping(mapping);
		binding.setBindType("CHANNEL");
		binding.setServiceId("dual_ch");
		binding.setFlowId("");
		// the dual-async console's bean without its screen (its constructor joins the screen's clock)
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		ProtocolMngBean bean = (ProtocolMngBean) unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), ProtocolMngBean.class);
		List<AbstractService> protocols = new ArrayList<AbstractService>(Arrays.asList(protocol));
		assertTrue(log(), bean.doNotifyProtocol(protocols, "local_dual", "DUAL_UPADATE_BINDING", "update_protocol"));
		assertTrue(bean.doNotifyBinding(new ArrayList<ServiceProtocolMapping>(Arrays.asList(binding)), "local_dual", "UPADATE_BINDING", "update"));
		assertTrue(log(), log().contains("channelid=dual_ch; reqConfig=dual_tcp"));
		assertTrue(bean.doNotifyProtocol(protocols, "local_dual", "DUAL_UPADATE_BINDING", "START_PROTOCOL"));
		new Socket("127.0.0.1", port).close();
	}

	/** The node local_dual with its parameters and the queues DUAL_IN, DUAL_OUT, as the node screen's tables hold it. */
	private static NodeInfo node(String jmxPort) {
		final List<ParamInfo> params = new ArrayList<ParamInfo>();
		NodeInfo node = new NodeInfo() {
			public DataTable getDataTableNodeParams() {
				return new DataTable(params);
			}

			public DataTable getSelectedInQueues() {
				return new DataTable(Arrays.asList(queue("DUAL_IN", "in")));
			}

			public DataTable getSelectedOutQueues() {
				return new DataTable(Arrays.asList(queue("DUAL_OUT", "out")));
			}
		};
		node.setLocation("local_dual");
		node.setIp("127.0.0.1");
		node.setJmxPort(jmxPort);
		for (String[] p : new String[][] { { "com.renribex.dual.client.location", "local_dual" }, { "monitor.switch", "off" }, { "batch.count", "1" } }) {
			ParamInfo param = new ParamInfo();
			param.setParamName(p[0]);
			param.setParamValue(p[1]);
			params.add(param);
		}
		return node;
	}

	private static DualAsynPAddress queue(String name, String type) {
		DualAsynPAddress queue = new DualAsynPAddress(name, "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory", "false");
		queue.setQueueType(type);
		queue.setSessionCount("1");
		queue.setCheck(true);
		return queue;
	}

	private static String log() throws Exception {
		File log = new File(tmp.getRoot(), "dual.log");
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
