/*
 * Client-side proxy. Start creates a handler from the connector's UDP config. Each send passes the
 * context to that handler and turns the returned packet into a String or byte array, following the
 * response action and encoding. It runs no receive loop, and receive always returns null.
 */
package com.dc.esb.container.protocol.udp.connector.proxy;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.connector.workmode.WorkModeHandlerSimpleFactory;
import com.dc.esb.container.protocol.udp.enume.ActionEnum;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.SynchronousQueue;

import org.apache.commons.lang.ArrayUtils;

public class UDPClientProviderProxy extends AbstractProviderProxy {
	private static MyLog LOG = MyLogHelper.getFactory().getLog(
			UDPClientProviderProxy.class);

	private SynchronousQueue<Object> queue = new SynchronousQueue<Object>();

	public UDPClientProviderProxy(IClientConnector connector) {
		super(connector);
	}

	@Override
	public void start() throws ConnectException {
		// Calling start while running does nothing; after a stop, start creates a new handler.
		if (isStarted()) {
			return;
		}
		handler = WorkModeHandlerSimpleFactory.getInstance()
				.createHandlerByMode((UDPProtocolConfig)connector
						.getConfig());
		setIsStarted(true);
	}

	@Override
	public void stop() throws ConnectException {
		if (!isStarted())
			return;
		if (runner != null) {
			runner.stop();
			runner = null;
		}
		// The handler's socket is closed and isStarted cleared, so a later start makes a new handler.
		handler.stop();
		// Once shutdownNow runs, the executor accepts no further tasks, including after a later
		// start.
		single.shutdownNow();
		setIsStarted(false);
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		Object result = null;
		// Same guard as the server proxy: error ESB-E-000043 is recorded and an IOException is
		// thrown before start.
		if (!this.isStarted()) {
			String message = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", "协议没有启动，发送数据失败");
			throw new IOException("协议没有启动，发送数据失败");
		}
		try {
			DatagramPacket packet = getHandler().send(context);
			// A null packet leaves the result null.
			if (packet != null) {
				byte[] receiveBuff = packet.getData();
				int offset = packet.getOffset();
				int length = packet.getLength();
				// Uses the response action, one-based in the same way as the server proxy's
				// request action.
				if (((UDPProtocolConfig) getConnector()
						.getConfig()).getResponse().getAction() == ActionEnum.TOSTRING
						.ordinal() + 1) {
					try {
						// Decodes only the valid region with the response encoding; a decoding
						// failure is logged and returns null.
						result = new String(receiveBuff, offset,length,((UDPProtocolConfig) getConnector()
								.getConfig()).getResponse().getEncoding());
					} catch (Exception e) {
						LOG.error(e.getMessage(),e);
					}
				} else {
					// With offset 2 and length 3, this copies bytes 2, 3 and 4 into a new array.
					result = ArrayUtils.subarray(receiveBuff, offset, offset
							+ length);
				}
			}
		} catch (Exception e) {
			// Handler failures are logged and swallowed, so the caller gets null here rather than
			// the exception the server proxy throws.
			LOG.error(e.getMessage(),e);
		}
		return result;
	}

	public SynchronousQueue<Object> getQueue() {
		return queue;
	}
}
