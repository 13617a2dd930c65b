/*
 * A reconnect policy that keeps calling ConnectFactory.createClient for the URI until a call
 * succeeds or stop is called. After each IOException it sleeps reconnectTime milliseconds, 5000 by
 * default. reconnect returns null only when stop has cleared isStarted.
 */
package com.dc.esb.container.protocol.microservice;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.dalnovex.saturn.runtime.impl.protocol.ConnectFactory;
import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.AsynchronousChannelGroup;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForeverReConnect implements IReConnectPolicy {
	private static MyLog log = MyLogHelper.getFactory().getLog(ForeverReConnect.class);
	private AtomicBoolean isStarted = new AtomicBoolean(true);
	private int time = Integer.valueOf(ESBConfig.getConfig().getProperty("reconnectTime", "5000"));;

	@Override
	public IConnect reconnect(URI uri, AsynchronousChannelGroup group, Throwable throwable) {
		while (isStarted.get()) {
			try {
				// Only IOException leads to a retry; any other exception leaves reconnect
				// immediately.
				IConnect client = ConnectFactory.createClient(uri, null, group);
				if (log.isDebugEnabled()) {
					log.debug("链接重连成功地址为" + uri);
				}
				return client;
			} catch (IOException e) {
				log.error("链接重连失败地址为" + uri);
				try {
					Thread.sleep(time);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public void stop() {
		isStarted.compareAndSet(true, false);
	}
}
