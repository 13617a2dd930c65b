package com.dc.esb.flowcontrol.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dc.esb.monitor.impls.client.UpdateLocalFlowCtrlDimInvoker;
import com.dc.esb.monitor.impls.client.UpdateLocalFlowCtrlInvoker;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlMngBean;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/**
 * IN's local flow control on its shipped settings (a copy of configs/in/conf under target/): the
 * console's dimension (UPDATE_LOCAL_FLOWCTRL_DIMENSION, shared then local, as the console's body
 * holds it) and a local control of one token (UPDATE_LOCAL_FLOWCTRL add), each through IN's invoker
 * of the code; the local manager then runs its token timer.
 */
public class InLocalTokensTest {

	/**
	 * A token taken and not given back is free again after the callback time (tokenCallbackTime); a
	 * request refused in its second dimension gives the token of its first back at once; a shared token
	 * is updated where it was added.
	 */
	@Test
	public void aTokenNotGivenBackIsRecoveredByTheTimer() throws Exception {
		File root = new File("target/in-local-tokens");
		new File(root, "conf").mkdirs();
		Files.copy(new File("deploy/configs/in/conf/mxsd_process.properties").toPath(), new File(root, "conf/mxsd_process.properties").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ESBConfig.setRoot(root.getAbsolutePath());
		byte[] dimension = new MultiFlowCtrlMngBean().getContainerRequest_console(
				Collections.singletonList(new MultiFlowCtrlDataBean(null, "channel", "93", "0", "true")), null, "insert");
		new UpdateLocalFlowCtrlDimInvoker().invoke(dimension, new Properties());
		Properties headers = new Properties();
		headers.setProperty("MXSD_FLOW_IS_LOCAL", "true");
		new UpdateLocalFlowCtrlDimInvoker().invoke(dimension, headers);
		headers.setProperty("MXSD_ACTION", "add");
		new UpdateLocalFlowCtrlInvoker().invoke("[{\"dimension\":\"channel\",\"keyword\":\"k1\",\"tokenTotalQuantity\":\"1\"}]".getBytes(StandardCharsets.UTF_8), headers);

		MultiDimensionalTokenContainer container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
		Properties request = new Properties();
		request.setProperty("isclient", "isclient");
		request.setProperty("channel", "k1");
		assertNotNull(container.getFreeToken(request));
		assertNull(container.getFreeToken(request));
		Thread.sleep(TokenServerConfig.getConfig().getTokenCallbackTime() + 2500);
		assertEquals(0, container.getTokenManager().getLocalTokenDimension("channel").getTokenList("k1").getUsedTokenCount());
		assertNotNull(container.getFreeToken(request));

		// A request refused in its second dimension gives the token of its first back to the local list.
		headers = new Properties();
		headers.setProperty("MXSD_FLOW_IS_LOCAL", "true");
		new UpdateLocalFlowCtrlDimInvoker().invoke(new MultiFlowCtrlMngBean().getContainerRequest_console(Arrays.asList(
				new MultiFlowCtrlDataBean(null, "channel", "93", "0", "true"), new MultiFlowCtrlDataBean(null, "service", "94", "0", "true")), null, "insert"), headers);
		headers.setProperty("MXSD_ACTION", "add");
		new UpdateLocalFlowCtrlInvoker().invoke(("[{\"dimension\":\"channel\",\"keyword\":\"k2\",\"tokenTotalQuantity\":\"1\"},"
				+ "{\"dimension\":\"service\",\"keyword\":\"s2\",\"tokenTotalQuantity\":\"1\"}]").getBytes(StandardCharsets.UTF_8), headers);

		container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
		request = new Properties();
		request.setProperty("isclient", "isclient");
		request.setProperty("service", "s2");
		assertNotNull(container.getFreeToken(request));
		request.setProperty("channel", "k2");
		assertNull(container.getFreeToken(request));
		assertEquals(0, container.getTokenManager().getLocalTokenDimension("channel").getTokenList("k2").getUsedTokenCount());

		// A shared token (UPDATE_LOCAL_FLOWCTRL without MXSD_FLOW_IS_LOCAL, as tokenAssign/modify sends it)
		// is updated in the shared tokens, where it was added.
		headers = new Properties();
		headers.setProperty("MXSD_ACTION", "add");
		new UpdateLocalFlowCtrlInvoker().invoke("[{\"dimension\":\"system\",\"keyword\":\"k3\",\"tokenTotalQuantity\":\"1\"}]".getBytes(StandardCharsets.UTF_8), headers);
		headers.setProperty("MXSD_ACTION", "update");
		assertArrayEquals(ICompInvoker.SUCCESS, new UpdateLocalFlowCtrlInvoker().invoke(
				"[{\"dimension\":\"system\",\"keyword\":\"k3\",\"tokenTotalQuantity\":\"3\"}]".getBytes(StandardCharsets.UTF_8), headers));
		TokenManager manager = TokenServerContainerFactory.getInstance().getTokenServerContainer().getTokenManager();
		assertEquals(3, manager.getTokenDimension("system").getTokenList("k3").getMaxNum());
	}
}
