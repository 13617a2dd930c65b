/*
 * On node type 1, when the com.dc.inout.blocking system property is "true", builds an in-memory
 * proxy path at startup. It starts a memory-queue server connector and registers it under
 * protocolName. It then maps channelId to that protocol and to flowId, and maps the protocol to a
 * request queue name and a response queue name. Last, it registers a two-step adaptor flow. The
 * public static names are the keys under which each of these pieces is registered.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorAttrConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.protocol.memory.MemoryQueueProtocolConfig;
import com.dc.esb.container.protocol.memory.MemoryQueueServerConnector;
import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;

public class AsynProxyServicePreLoader extends AbstractPreLoader {
	public static String protocolName = "AsynProxyServiceConnector";
	public static String channelId = "default_proxy_channel";
	public static String flowId = "default_proxy_adpt_flow";
	/**
	 * nodeType is read once, when the instance is built, so a later change to the node type in
	 * ESBConfig does not reach this loader.
	 */
	int nodeType = ESBConfig.getConfig().getNodeType();
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
	 */
	public void preload() throws ConfigException {
		// memory queue connector is only started on node type 1 with blocking enabled
		if (1 == nodeType) {
			if ("true".equals(System.getProperty("com.dc.inout.blocking")))
			{
				// start protocol
				MemoryQueueServerConnector connector = new MemoryQueueServerConnector();
				MemoryQueueProtocolConfig config = new MemoryQueueProtocolConfig();
				config.setProtocolName("MemoryQueueProtocol");
				config.setID(protocolName);
				config.setMode(1);

				connector.setConfig(config);
				// A failed start is only printed; the connector is still registered and mapped by
				// the steps below.
				try {
					connector.start();
				} catch (ConnectException e) {
					e.printStackTrace();
				}
				ProtocolConfigManager.getInstance().registerRuntimeConnector(protocolName, connector);
				// register channel
				ProtocolMappingManager.getInstance().registerChannelMapping(channelId, protocolName, protocolName, flowId);
				// register flow mapping
				String MemoryQueue00 = "default_protocolAdapter_req_in";
				String MemoryQueueR0 = "default_protocolAdapter_res_in";
				ProtocolMappingManager.getInstance().registerFlowMapping(protocolName, MemoryQueue00, MemoryQueueR0);
				// register flow

				AdaptorFlowConfig adaConfig = AdaptorFlowConfig.getInstance();
				// The flow lists ConsumerClientService and then AsynProxyServicePackBService,
				// neither with forced execution. Its validation is looked up in the attribute
				// configuration under the same flow id.
				IAdaptorFlowRaft[] adapters = new IAdaptorFlowRaft[2];
				adapters[0] = AdaptorFactory.newRaft();
				adapters[0].setName("ConsumerClientService");
				adapters[0].setAttribute("forcedExec", false);
				adapters[1] = AdaptorFactory.newRaft();
				adapters[1].setName("AsynProxyServicePackBService");
				adapters[1].setAttribute("forcedExec", false);
				adaConfig.registerFlow("default_proxy_adpt_flow", adapters,
						AdaptorAttrConfig.getInstance().getValidation("default_proxy_adpt_flow"), new Properties());
			}
		}

	}
}
