/*
 * Picks a protocol entry whose connector is started. A shared counter moves the starting point on
 * with every probe. The text before the first '|' in each entry names the runtime connector to
 * check.
 */
package com.dc.esb.container.protocol.balance;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.sclite.ProtocolManagerContainer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultProtocolLoadBalance implements ILoadBalance {

	private AtomicInteger count = new AtomicInteger();
	@Override
	public String loadBalance(List<String> protocols) {
		for(int i = 0; i < protocols.size(); i++) {
			// floorMod keeps the index in range after the counter wraps past Integer.MAX_VALUE.
			// For example, count 7 with 3 entries gives index 1.
			String protocol = protocols.get(Math.floorMod(count.getAndIncrement(), protocols.size()));
			String[] split = protocol.split("\\|");
			//已经启动的协议
			IConnector runtimeConnector = ProtocolManagerContainer.getInstance().getRuntimeConnector(split[0]);
			if(runtimeConnector == null || !runtimeConnector.isStarted())
				continue;
			return protocol;
			
		}
		return null;
	}
	@Override
	public void init() {
	}
}
