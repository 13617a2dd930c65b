/*
 * Declares a one-way messaging client that takes settings from an IConfig and sends byte payloads
 * with a header map, optionally to an explicit Address. It also registers separate management and
 * data listeners, and close ends it.
 */
package com.dc.esb.dualasyn.interfaces.momclient;

import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.interfaces.config.IConfig;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.util.Map;

/** 
 *  功能说明：  异步消息客户端
 */
public interface IAsynchronousClient {
	public void close();

	public void setConfig(IConfig config);

	public void sendOneWay(byte[] payload, Map header) throws IOException;
	public void sendOneWay(byte[] payload, Map header, Address add) throws IOException;

	public void startListener(ReceiverListener managerListener, ReceiverListener dataListener) throws IOException, ServerException;

}
