/*
 * Server-end proxy that builds executors on start according to the config's IO direction. IN
 * builds a LoopRecHandler and a ServerReceiveExecutor, OUT builds only a ServerSendExecutor, and
 * any other value builds both. send checks the started flag and then hands the context to the
 * sender. receive returns null, and stop shuts down whichever executors exist. The started flag
 * makes a second start, or a stop on a stopped proxy, return at once.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.ServerReceiveExecutor;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.ServerSendExecutor;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.AbstractHandler;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.LoopRecHandler;
import com.dc.esb.container.protocol.ibmq.enume.IoDirectionEnum;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IBMQ接收Server端
 */
public class IbmQLoopRSProxy implements ConnectorProxy {

	private static MyLog LOG = MyLogHelper.getFactory().getLog(IbmQLoopRSProxy.class);
	/** 当前连接器 */
	private IServerConnector connector;
	/** proxy启动状态 */
	private AtomicBoolean started = new AtomicBoolean(false);
	/** 发送执行器 */
	private ServerSendExecutor sender;
	/** 接收执行器 */
	private ServerReceiveExecutor receiver;
	/** 消息处理器 */
	private AbstractHandler handler;

	public IbmQLoopRSProxy(IServerConnector connector) {
		this.connector = connector;
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	/**
	 * 预留接口实现
	 * 
	 * @throws IOException
	 **/
	@Override
	public Object receive(IBaseContext context) throws IOException {
		// Always returns null; inbound messages are not delivered through this method.
		return null;
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		// The check comes first so the context carries error code ESB-E-000043 before the
		// IOException is thrown.
		if (!isStarted()) {
			String message = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", message);
			throw new IOException(message);
		}
		try {
			// Errors from the sender are logged and passed on to the caller as an IOException.
			sender.send(context);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public void start() throws ConnectException {
		if (isStarted()) {
			return;
		}
		// The direction is compared with enum ordinals, so reordering IoDirectionEnum changes
		// which branch runs.
		if (connector.getConfig().getIODirection() == IoDirectionEnum.IN.ordinal()) {
			handler = new LoopRecHandler(connector);
			receiver = new ServerReceiveExecutor(handler);
		} else if (connector.getConfig().getIODirection() == IoDirectionEnum.OUT.ordinal()) {
			// With direction IN the sender stays null, so a send after start fails with
			// NullPointerException, which is logged and passed on as an IOException.
			sender = new ServerSendExecutor(getConnector());
		} else {
			// Any direction other than IN or OUT sets up both receiving and sending.
			handler = new LoopRecHandler(connector);
			receiver = new ServerReceiveExecutor(handler);
			sender = new ServerSendExecutor(getConnector());
		}
		// Set last, after the executors are built, so if a constructor throws the proxy stays
		// stopped.
		setStarted(true);
	}

	@Override
	public void stop() throws ConnectException {
		if (!isStarted()) {
			return;
		}

		// The receiver stops before the sender. Both share one try, so an exception from the
		// receiver leaves sender.stop uncalled and is only logged.
		try {
			if (receiver != null) {
				receiver.stop();
			}
			if (sender != null) {
				sender.stop();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		// Cleared even when stopping failed, so a later start builds fresh executors.
		setStarted(false);
	}

	public IServerConnector getConnector() {
        return connector;
    }

    public void setStarted(boolean started) {
        this.started.set(started);
    }
}
