/*
 * Declares a connector's start/stop lifecycle, a started check, and context-based receive and send
 * calls that can fail with IOException.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.sclite.IBaseContext;

import java.io.IOException;

public interface ConnectorProxy {
	public void start() throws ConnectException;
	public void stop() throws ConnectException;
	public Object receive(IBaseContext c) throws IOException;
	public Object send(IBaseContext c) throws IOException;
	public boolean isStarted();
}
