/*
 * Builds a new ResourceUnit snapshot of runtime states on every call to getResourceUnit and does
 * not keep it. The snapshot covers channels, protocol connectors from the global protocol config
 * manager and from each manager in the protocol container, and services. Each entry gets a type
 * code: "0" for a channel, "1" for a protocol, "2" for a service. It also gets a status code: "0"
 * for started, "1" for stopped, "2" for a channel in any other state. The class itself holds only
 * its lazily created instance.
 */
package com.dc.esb.monitorApp.client.cache;

import com.dc.esb.container.channelcontrol.Channel;
import com.dc.esb.container.channelcontrol.config.ChannelConfig;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.monitorApp.data.Resource;
import com.dc.esb.monitorApp.data.ResourceUnit;

import java.util.List;
import java.util.Map;

public class ResourceCache {

	private static ResourceCache instance;

	private ResourceCache() {
	}

	public static ResourceCache instance() {
		if (instance == null) {
			instance = new ResourceCache();
		}
		return instance;
	}

	public ResourceUnit getResourceUnit() {
		ResourceUnit ru = new ResourceUnit();
		// 通道
		ChannelConfig channelInstance = ChannelConfig.getInstance();
		try {
			// The channel configuration is reloaded before reading. A failure is only printed, and
			// the method goes on to read whatever channel list the config then returns.
			channelInstance.loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<Channel> channels = channelInstance.getChannels();
		// A null or empty channel list adds no channel entries and does not stop the protocol and
		// service steps.
		if (channels != null && channels.size() > 0) {
			for (Channel c : channels) {
				Resource protocolResource = new Resource();
				protocolResource.setType("0");// 通道
				protocolResource.setName(c.getChannelName());
				String channelState = c.getChannelState();
				// Mapping is case-insensitive, and calling equalsIgnoreCase on the literal also
				// accepts a null state. For example, "START" gives "0", "Stop" gives "1", and null
				// or "paused" stay "2".
				String status = "2";
				if ("start".equalsIgnoreCase(channelState)) {
					status = "0";
				} else if ("stop".equalsIgnoreCase(channelState)) {
					status = "1";
				}
				protocolResource.setStatus(status);
				ru.addResource(protocolResource);
			}
		}
		// 协议 config 和sclite
		List<ProtocolConfig> protocols = ProtocolConfigManager.getInstance()
				.getAllConfigs();
		for (ProtocolConfig p : protocols) {
			String pName = p.getID();
			IConnector connector = ProtocolConfigManager.getInstance()
					.getRuntimeConnector(pName);
			// Only protocols that have a runtime connector are reported. A configured protocol
			// without one is left out of the snapshot.
			if (null != connector) {
				boolean isStarted = connector.isStarted();
				String status = "2";
				// The connector state is a primitive boolean, so the status here becomes "0" when
				// started and "1" otherwise.
				if (isStarted) {
					status = "0";
				} else if (isStarted == false) {
					status = "1";
				}
				Resource protocolResource = new Resource();
				protocolResource.setType("1");// 协议
				protocolResource.setName(pName);
				protocolResource.setStatus(status);
				ru.addResource(protocolResource);
			}
		}

		// Protocols held by each manager in the container are added next, using the same connector
		// lookup and codes as the global manager above.
		ProtocolManagerContainer protocolContainer = ProtocolManagerContainer
				.getInstance();
		List<ProtocolConfigManager> pcms = protocolContainer
				.getProtocolConfigManager();
		if (pcms != null && pcms.size() > 0) {
			for (ProtocolConfigManager pcm : pcms) {
				List<ProtocolConfig> ps = pcm.getAllConfigs();
				if (ps != null && ps.size() > 0) {
					for (ProtocolConfig p : ps) {
						String pName = p.getID();

						IConnector connector = pcm.getRuntimeConnector(pName);
						if (null != connector) {
							boolean isStarted = connector.isStarted();
							String status = "2";
							if (isStarted) {
								status = "0";
							} else if (isStarted == false) {
								status = "1";
							}
							Resource protocolResource = new Resource();
							protocolResource.setType("1");// 协议
							protocolResource.setName(pName);
							protocolResource.setStatus(status);
							ru.addResource(protocolResource);
						}
					}
				}
			}
		}
		// 服务
		Map<String, IService> services = ServiceContainer.getInstance()
				.getAllServices();
		for (String name : services.keySet()) {
			IService service = services.get(name);
			// A null map value is skipped, and so is any IService that is also an IBaseService.
			// The map key, not a property of the service, becomes the resource name.
			if (null != service && !(service instanceof IBaseService)) {
				boolean sIsStarted = service.isStarted();
				String sState = "2";
				if (sIsStarted) {
					sState = "0";
				} else if (sIsStarted == false) {
					sState = "1";
				}
				Resource serviceResource = new Resource();
				serviceResource.setType("2");// 服务
				serviceResource.setName(name);
				serviceResource.setStatus(sState);
				ru.addResource(serviceResource);
			}
		}

		return ru;
	}

}
