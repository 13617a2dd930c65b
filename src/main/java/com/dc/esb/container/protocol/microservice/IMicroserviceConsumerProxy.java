/*
 * A connector proxy contract for adding connections to a host and port with a connection count,
 * and for removing them; failures surface as ConnectException.
 */
package com.dc.esb.container.protocol.microservice;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.protocol.ConnectorProxy;

public interface IMicroserviceConsumerProxy extends ConnectorProxy {
	public boolean addConnect(final String host,final int port,final int connectCount)throws ConnectException;
	public boolean deteleConnect(final String host,final int port)throws ConnectException;
}
