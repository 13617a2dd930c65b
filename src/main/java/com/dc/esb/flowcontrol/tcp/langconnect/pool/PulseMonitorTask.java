/*
 * A timer task that ends the connections of clients whose heartbeat has stopped. On each run it
 * divides the time since each client location's last pulse by the pulse interval. Locations more
 * than three intervals behind have their servers stopped through ServerListener and are removed
 * from its location list.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Server;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.ServerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class PulseMonitorTask extends TimerTask {
	private static MyLog logger = MyLogHelper.getFactory().getLog(PulseMonitorTask.class);
	/**
	 * Must be a non-zero number of milliseconds: it divides a currentTimeMillis difference, and
	 * zero would throw ArithmeticException.
	 */
	private long pulseIntervalTime;
	
	public PulseMonitorTask(long pulseIntervalTime) {
		this.pulseIntervalTime = pulseIntervalTime;
	}
	public void run() {
		List<String> clientLocations = ServerListener.getInstance().getClientLocations();
		List<String> removedClientLocations = new ArrayList<String>();
		List<Server> servers = null;
		Server pulseServer;
		long times = 0;
		for (String clientLocation : clientLocations) {
			pulseServer = ServerListener.getInstance().getPulseServer(clientLocation);
			if (pulseServer != null) {
				// Integer division: with a 1000 ms interval, a gap of 3999 ms gives 3 and the
				// client is kept, while 4000 ms gives 4 and it is cut off.
				times = (System.currentTimeMillis() - pulseServer.getCurrentPulseTime()) / pulseIntervalTime;
				if (logger.isDebugEnabled())
					logger.debug("CURRENTTIME=" + System.currentTimeMillis() + ";\t PULSETIME=" + pulseServer.getCurrentPulseTime());
				if (times > 3) {
					if (logger.isDebugEnabled())
						logger.debug("长时间未收到客户端：" + clientLocation + "的脉冲信息，中断和此客户端的所有连接");
					
					ServerListener.getInstance().stopServers(pulseServer.getTimeStamp(), clientLocation);
					if (!removedClientLocations.contains(clientLocation))
						removedClientLocations.add(clientLocation);
					
				}
			}
		}
		// The removal runs after the for-each loop, because removing inside it would throw
		// ConcurrentModificationException on standard lists.
		if (removedClientLocations.size() > 0)
			clientLocations.removeAll(removedClientLocations);
	}
}
