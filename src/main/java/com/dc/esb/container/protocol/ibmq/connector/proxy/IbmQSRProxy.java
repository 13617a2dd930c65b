/*
 * Client-end proxy that picks its executors on start from the config's IO direction. OUT gets a
 * ClientSendExecutor, IN gets an AsyncRecExecutor around a LoopRecHandler, and any other value
 * gets a sender plus a CorrelationRecExecutor. send writes through the sender and then waits on
 * the receiver for the reply, unless the context sets noReturn to "true" or the mode is
 * ASYNCHRONOUS. receive only checks that the proxy is started with an asynchronous receiver, then
 * returns null.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.AsyncRecExecutor;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.ClientSendExecutor;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.CorrelationRecExecutor;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.ReceiveExecutor;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.LoopRecHandler;
import com.dc.esb.container.protocol.ibmq.enume.IoDirectionEnum;
import com.dc.esb.container.protocol.ibmq.enume.ModeEnum;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** IBMQ发送端 */
public class IbmQSRProxy implements ConnectorProxy {

	private static MyLog LOG = MyLogHelper.getFactory().getLog(IbmQSRProxy.class);
	// 标记当前Proxy是否已经启动
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	/** 连接器 */
	private IConnector connector;
	/** 发送者 */
	private ClientSendExecutor sender;
	/** 接收者 */
	private ReceiveExecutor receiver;

	public IbmQSRProxy(IConnector connector) {
		this.connector = connector;
	}

	/* 启动Proxy */
	@Override
	public void start() throws ConnectException {
		if (isStarted.get()) {
			return;
		}
		// With OUT only, the receiver stays null, so a send that waits for a reply throws inside
		// the try and reaches the caller as an IOException.
		if (connector.getConfig().getIODirection() == IoDirectionEnum.OUT.ordinal()) {
			sender = new ClientSendExecutor(connector);
		} else if (connector.getConfig().getIODirection() == IoDirectionEnum.IN.ordinal()) {
			receiver = new AsyncRecExecutor(new LoopRecHandler(connector));
		} else {
			sender = new ClientSendExecutor(connector);
			receiver = new CorrelationRecExecutor(connector);
		}
		isStarted.set(true);
	}

	/* 停止Proxy */
	@Override
	public void stop() throws ConnectException {
		// Cleared before the executors stop, and with no started check, so new sends are refused
		// while shutdown runs and stop always tries both executors.
		isStarted.set(false);
		try {
			if (sender != null) {
				sender.stop();
			}
			if (receiver != null) {
				receiver.stop();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/* 接收预留方法 */
	@Override
	public Object receive(IBaseContext context) throws IOException {
		if (!isStarted.get()) {
			String message = "协议没有启动，接收数据失败";
			AdaptorHelper.setError(context, "ESB-E-000042", message);
			throw new IOException(message);
		} else {
			// Returns null only when the IN direction built an AsyncRecExecutor; a correlation
			// receiver, or none, yields error ESB-E-000042.
			if (receiver instanceof AsyncRecExecutor)
				return null;
			else {
				String message = "当前接收器不适合作为异步接收器使用，接收数据失败";
				AdaptorHelper.setError(context, "ESB-E-000042", message);
				throw new IOException(message);
			}
		}
	}

	/* 发送 */
	@Override
	public Object send(IBaseContext context) throws IOException {
		if (!isStarted.get()) {
			String message = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", message);
			throw new IOException(message);
		} else {
			IbmQProtocolConfig config = (IbmQProtocolConfig) connector.getConfig();
			Object result = null;
			try {
				Object messageId = sender.send(context);
				// For example, noReturn set to "true" skips the wait, and the result stays null
				// even in a synchronous mode.
				boolean oneway = "true".equals(context.getDelocalizedValue("noReturn"));
				if (!oneway && config.getMode() != ModeEnum.ASYNCHRONOUS.ordinal()) {
					// A byte[] id lets the receiver pick the matching reply; any other return,
					// null included, falls back to the plain receive.
					if (messageId != null && messageId instanceof byte[])
						result = receiver.receive((byte[]) messageId);
					else {
						result = receiver.receive();
					}
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				// Only the message is kept; the cause is logged here but not chained, unlike in
				// the server proxy.
				throw new IOException(e.getMessage());
			}
			return result;
		}
	}

	/** Proxy启动状态 */
	@Override
	public boolean isStarted() {
		return isStarted.get();
	}
}
