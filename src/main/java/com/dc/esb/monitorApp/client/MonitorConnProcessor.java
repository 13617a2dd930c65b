/*
 * Handles each accepted monitor connection by starting a MonitorMessageListener, which runs a read
 * thread and a heartbeat thread for that handle.
 */
package com.dc.esb.monitorApp.client;

import com.dc.esb.monitorApp.communication.DataTransferHandle;
import com.dc.esb.monitorApp.communication.server.IConnectorProcessor;

public class MonitorConnProcessor implements IConnectorProcessor {

	public void acceptConnect(DataTransferHandle handle) {
		MonitorMessageListener listener = new MonitorMessageListener(handle);
		listener.start();
	}
}
