/*
 * Sends each request over a new TCP client socket and reads one reply on that same socket, then
 * closes it, so no connection is kept between calls. start and stop only set a flag, and send
 * refuses to run while it is clear. send marks its progress in the context's "sendFlag" variable
 * and converts the payload according to the request action and encoding. It then writes through
 * the shared TCPDataHandler, reads the reply and converts it according to the response action. Any
 * failure puts an error code on the context and closes the socket before the exception is
 * rethrown.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

class SynShortConsumerProxy implements ConnectorProxy {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			SynShortConsumerProxy.class);

	private TCPProtocolConfig config = null;

	private TCPDataHandler handler = null;

	private boolean isStarted = false;

	/**
	 * The handler is built once from the connector's config and is reused by every send call.
	 */
	public SynShortConsumerProxy(IClientConnector connector) {
		config = (TCPProtocolConfig) connector.getConfig();
		handler = new TCPDataHandler(config);
	}

	public synchronized void start() throws ConnectException {
		if (log.isDebugEnabled()) {
			log.debug("Start the socket client, ready to connect with "
					+ config.getCommonConfig().getHost() + ":"
					+ config.getCommonConfig().getPort());
		}
		isStarted = true;
	}

	public synchronized void stop() throws ConnectException {
		if (log.isDebugEnabled()) {
			log.debug("Stopped the client socket  "
					+ config.getCommonConfig().getHost() + ":"
					+ config.getCommonConfig().getPort());
		}
		isStarted = false;
	}

	/**
	 * Returns the converted reply. Throws IOException if the proxy is not started, the connect or
	 * write fails, the read fails or times out, or the reply is empty.
	 */
	public Object send(IBaseContext context) throws IOException {
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}

		Socket socket = null;
		// This stays true unless shutdown_output says otherwise. It is only used after the write
		// has succeeded.
		boolean shutDownOutImmed = true;
		try {
			TimeUtil tu = null;
			if (log.isDebugEnabled()) {
				tu = new TimeUtil();
				tu.startRec();
			}

			ITransferableContext transferableContext = (ITransferableContext) context;
			// sendFlag is 1 while the socket is being created and 2 once it is connected, so the
			// context records how far sending got.
			transferableContext.setDelocalizedValue("sendFlag", "1",
					PropertyType.RGLOBALVAR);
			socket = TCPSourceHandler.createClientSocket(config);
			transferableContext.setDelocalizedValue("sendFlag", "2",
					PropertyType.RGLOBALVAR);

			String shouldShutDownOut = config
					.getAdvancedParam(TCPAdvanceParam.SHUTDOWN_OUTPUT);
			// A missing or blank shutdown_output counts as "true". Any other value except "true"
			// (ignoring case) keeps output open: for example "no" gives false.
			shouldShutDownOut = (shouldShutDownOut != null && shouldShutDownOut
					.trim().length() > 0) ? shouldShutDownOut : "true";
			shutDownOutImmed = shouldShutDownOut.equalsIgnoreCase("true");

			Object obj = ContextDataHelper.drawOriginalObject(context);

			String encoding = config.getReqConfig().getEncoding();

			// With the to-bytes action and transferEncoding=true, a byte payload is decoded as
			// UTF-8 and re-encoded in the request encoding. A String payload is encoded in the
			// request encoding directly.
			if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES) {
				String isTransfer = config
						.getAdvancedParam("transferEncoding");
				isTransfer = isTransfer == null ? "false" : isTransfer;
				if (isTransfer.equalsIgnoreCase("true")) {
					if (obj instanceof byte[]) {
						obj = new String((byte[]) obj, "utf-8")
								.getBytes(encoding);
					} else {
						obj = ((String) obj).getBytes(encoding);
					}
				}
			} else {
				// For other actions, a byte payload becomes a UTF-8 decoded String when the
				// request encoding is not UTF-8. With UTF-8 the bytes pass through unchanged.
				if (!encoding.equalsIgnoreCase("utf-8")
						&& obj instanceof byte[]) {
					obj = new String((byte[]) obj, "utf-8");
				}
			}
			if (log.isInfoEnabled()) {
				// The log shows the payload as it was drawn from the context, before conversion,
				// with byte arrays printed as hex.
				Object reqObj = ContextDataHelper.drawOriginalObject(context);
				String str = null;
				if (reqObj instanceof String) {
					str = (String) reqObj;
				} else if (reqObj instanceof byte[]) {
					byte[] reqBytes = (byte[]) reqObj;
					str = ProtocolUtil.printToHex(reqBytes);
				} else {
					str = reqObj == null ? "null" : reqObj.toString();
				}
				log.info("请求后端报文:" + str);
			}

			// writeAndShutdown half-closes output right after writing. The keep-alive path leaves
			// output open until the finally block below.
			if (shutDownOutImmed) {
				handler.writeAndShutdown(socket, obj);
			} else {
				handler.writeAndKeepAlive(socket, obj);
			}
			transferableContext.setDelocalizedValue("sendFlag", "2",
					PropertyType.RGLOBALVAR);
			if (log.isDebugEnabled()) {
				tu.endRec();
				log.debug(tu.output("TCP短连接发送数据,是否立即关闭输出流？"
						+ " [" + shutDownOutImmed + "]"));
			}
		} catch (IOException e) {
			log.error("发送数据到后端系统出现异常,TCP config:" + realResponseConfig(), e);
			AdaptorHelper
					.setError(context, "ESB-E-000043",
							"TCP send data failed, caused by:" + ExceptionHelper.fullPrintException(e));
			
			// The socket is closed here because the read block's finally, which normally closes
			// it, is never reached on a send failure.
			if(null != socket && !socket.isClosed())
				socket.close();
			throw e;
		}

		byte[] bytes = null;
		try {
			TimeUtil tu = null;
			if (log.isDebugEnabled()) {
				tu = new TimeUtil();
				tu.startRec();
			}
			bytes = handler.read(socket);
			String encoding = config.getRespConfig().getEncoding();
			// If the response encoding is missing or blank, "utf-8" is stored as message_encoding
			// on the context.
			encoding = (encoding != null && encoding.trim().length() > 0) ? encoding
					: ("utf-8");
			((ITransferableContext) context).setDelocalizedValue(
					"message_encoding", encoding,
					PropertyType.RGLOBALVAR);
			if (log.isDebugEnabled()) {
				tu.endRec();
				log.debug(tu.output("TCP短连接接收数据 "));
			}
			// An empty reply is caught by the IOException handler below and reported as a receive
			// failure.
			if (bytes == null || bytes.length == 0) {
				throw new IOException("The read bytes is null!");
			}
		} catch (SocketTimeoutException ste) {
			log.error("读取后端系统数据出现异常,TCP config:" + realResponseConfig(), ste);
			AdaptorHelper.setError(context, "ESB-E-000052",
							"TCP read response times out: \n"+ ExceptionHelper.fullPrintException(ste));
			throw ste;
		} catch (IOException e) {
			log.error("读取后端系统数据出现异常,TCP config:" + realResponseConfig(), e);
			AdaptorHelper.setError(context, "ESB-E-000042", "TCP receive data failed, caused by:" + ExceptionHelper.fullPrintException(e));
			throw e;
		} finally {
			// This runs on both success and failure. In keep-alive mode output is half-closed
			// first, then the socket is closed.
			if (!shutDownOutImmed) {
				socket.shutdownOutput();
			}
			if (!socket.isClosed())
				socket.close();
		}

		Object obj = bytes;
		String encoding = config.getRespConfig().getEncoding();
		if (bytes != null && bytes.length > 0) {
			if (log.isDebugEnabled()) {
				log.debug("TCPClient has received response message:\n" + "["
						+ new String(bytes, encoding) + "]");
			}
			// Serialized bytes are turned back into an object only for the to-serialize action;
			// otherwise the raw bytes are returned.
			if (ObjectHelper.isSerializableByte(bytes)) {
				if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
					obj = ObjectHelper.byteArrayToObject(bytes);
					if (log.isDebugEnabled()) {
						log.debug("对响应报文进行编码转换,目标编码:"
								+ config.getRespConfig().getEncoding());
						log.debug("转换编码后的报文:" + obj);
					}
				} else {
					if (log.isDebugEnabled())
						log.debug("config.getRespConfig().getAction:"
								+ config.getRespConfig().getAction());
				}
			} else {
				// For the to-string action, the bytes are decoded with the response encoding.
				// Otherwise transferEncoding=true re-encodes them from the response encoding to
				// UTF-8 bytes, and if it is not set the raw bytes are returned.
				if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
					obj = new String(bytes, config.getRespConfig()
							.getEncoding());
					if (log.isDebugEnabled()) {
						log.debug("对响应报文进行编码转换,目标编码:"
								+ config.getRespConfig().getEncoding());
						log.debug("转换编码后的报文:" + obj);
					}
				} else {
					String transfer = config
							.getAdvancedParam("transferEncoding");
					transfer = transfer == null ? "false" : transfer;
					if (transfer.equalsIgnoreCase("true")) {
						obj = new String(bytes, encoding)
								.getBytes("utf-8");
					}
				}
			}
			if (log.isInfoEnabled()) {
				Object respObj = obj;
				String str = null;
				if (respObj instanceof String) {
					str = (String) respObj;
				} else if (respObj instanceof byte[]) {
					byte[] reqBytes = (byte[]) respObj;
					str = ProtocolUtil.printToHex(reqBytes);
				} else {
					str = respObj == null ? "null" : respObj.toString();
				}
				log.info("后端响应报文:" + str);
			}
			return obj;
		} else {
			log.error("读取响应报文为空,TCP config:" + realResponseConfig());
			throw new IOException("Received bytes is null");
		}

	}

	public Object receive(IBaseContext context) throws IOException {

		return null;
	}

	/**
	 * Builds the summary used in error logs, for example
	 * "[host:h,port:9000,readtimeout:30000,encode:GBK]".
	 */
	public String realResponseConfig() {
		String host = config.getCommonConfig().getHost();
		int port = config.getCommonConfig().getPort();
		int readTimeout = config.getRespConfig().getReadTimeout();
		String encoding = config.getRespConfig().getEncoding();
		String printInfo = "[host:" + host + ",port:" + port + ",readtimeout:"
				+ readTimeout + ",encode:" + encoding + "]";
		return printInfo;
	}

	public boolean isStarted() {

		return isStarted;
	}

}
