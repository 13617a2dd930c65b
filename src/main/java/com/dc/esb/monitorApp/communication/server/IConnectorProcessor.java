package com.dc.esb.monitorApp.communication.server;

import com.dc.esb.monitorApp.communication.DataTransferHandle;

/**
 * Handed each connection that a ServerConnector accepts.
 */
public interface IConnectorProcessor {

	/**
	 * Runs on the accepting or connecting thread, so slow work here blocks it.
	 */
	void acceptConnect(DataTransferHandle handle);
}
