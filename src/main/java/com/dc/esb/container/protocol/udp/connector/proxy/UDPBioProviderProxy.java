/*
 * Server-side proxy. Start builds a handler from the UDP config and launches a thread running
 * ControlRunner. The runner blocks on the handler for each datagram, stores it in a fresh context
 * under "Udp_Structure" and passes the context to the adaptor frame. Receive later converts that
 * packet into a String or byte array, and send forwards the reply through the same handler. Stop
 * ends the loop and stops the handler.
 */
package com.dc.esb.container.protocol.udp.connector.proxy;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.connector.workmode.WorkModeHandlerSimpleFactory;
import com.dc.esb.container.protocol.udp.enume.ActionEnum;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.ArrayUtils;

/**
 * UDP BIO协议连接代理器，
 */
public class UDPBioProviderProxy extends AbstractProviderProxy {
	private static MyLog LOG = MyLogHelper.getFactory().getLog(
			UDPBioProviderProxy.class);

	public UDPBioProviderProxy(IServerConnector connector) {
		super(connector);
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		// Reads the packet stored by ControlRunner; if it is absent or not a DatagramPacket, null
		// is returned.
		Object object = context.getLocalizedValue("Udp_Structure");
		Object result = null;
		if (object != null && object instanceof DatagramPacket) {
			DatagramPacket packet = (DatagramPacket) object;
			byte[] receiveBuff = packet.getData();
			int offset = packet.getOffset();
			int length = packet.getLength();
			// The action is compared with ordinal plus one, so configured action values are
			// one-based: if TOSTRING had ordinal 0, action 1 would select text decoding.
			if (((UDPProtocolConfig) getConnector()
					.getConfig())
					.getRequest().getAction() == ActionEnum.TOSTRING.ordinal() + 1) {
				try {
					// Only the packet's valid region is decoded; with offset 0 and length 5, just
					// the first 5 bytes become the string. A decoding failure is logged and leaves
					// the result null.
					result = new String(receiveBuff, offset,length,((UDPProtocolConfig) getConnector()
							.getConfig()).getRequest().getEncoding());
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			} else {
				// Copies bytes from offset up to offset + length into a new array; with offset 2
				// and length 3, bytes 2, 3 and 4 are copied.
				result = ArrayUtils.subarray(receiveBuff, offset, offset
						+ length);
			}
		}
		return result;

	}

	@Override
	public final Object send(IBaseContext context) throws IOException {
		// Before start or after stop, error code ESB-E-000043 is recorded on the context and the
		// send fails.
		if (!this.isStarted()) {
			String message = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", "协议没有启动，发送数据失败");
			throw new IOException("协议没有启动，发送数据失败");
		}
		try {
			// The handler's return value is ignored, so a successful server send always returns
			// null; failures are rethrown as IOException carrying only the message.
			getHandler().send(context);
			return null;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void start() throws ConnectException {
		// Calling start while already running does nothing.
		if (isStarted()) {
			return;
		}
		handler = WorkModeHandlerSimpleFactory.getInstance()
				.createHandlerByMode((UDPProtocolConfig)connector
						.getConfig());
		// The flag is set before the loop thread starts, so send accepts calls as soon as start
		// returns.
		setIsStarted(true);
		runner = new ControlRunner();
		new Thread(runner, "Thread-UDPBioProviderProxy").start();
	}

	@Override
	public void stop() throws ConnectException {
		// Calling stop on a proxy that is not started does nothing.
		if (!isStarted())
			return;
		if (runner != null) {
			// The runner clears its loop flag before stopping the handler. The receive failure
			// this causes then ends the loop instead of being logged and retried.
			runner.stop();
			runner = null;
		}
		setIsStarted(false);
	}

	private class ControlRunner implements ControlRunnable {
		private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		/**
		 * This loop flag belongs to the runner and is separate from the proxy's isStarted flag.
		 */
		private AtomicBoolean started = new AtomicBoolean(true);

		public ControlRunner() {
		}

		public void stop() {
			started.set(false);
			getHandler().stop();
		}

		@Override
		public void run() {
			while (started.get()) {
				// A fresh context is made for each datagram.
				final IBaseContext context = frame.createContext();
				try {
					// A failed receive is logged and the context is not passed to the frame; the
					// loop waits a second before the next receive.
					context.setLocalizedValue("Udp_Structure",
							getHandler().receive());
				} catch (Exception e) {
					// A failure after stop comes from the handler shutting down, so the loop exits
					// without logging it.
					if (!started.get()) {
						break;
					}
					LOG.error(e.getMessage(), e);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// An interrupt during the pause also ends the loop.
						break;
					}
					continue;
				}
				// Stored so code that handles the context can reach this connector.
				context.setLocalizedValue("connector", getConnector());
				// Called on the loop thread, so the next receive starts only after incomming
				// returns.
				frame.incomming(context, null, getConnector()
						.getConfig().getMode());

			}
			if (LOG.isDebugEnabled())
				LOG.debug("Current UDP received loop has been stopped.");
		}
	}
}
