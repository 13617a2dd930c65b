/*
 * Reads framed messages from one accepted socket and hands each one to the adaptor frame. run
 * loops on TCPDataHandler.read and splits each frame into a 4-byte big-endian payload length, the
 * payload, and trailing header bytes, which become Properties. enterToframe then uses the service
 * id in those headers to pick the flow, the send mode and an optional proxy connector. It builds a
 * context holding the headers and these values and passes it, with the parsed payload, to the
 * adaptor frame. The socket stays open until a read fails or a frame is malformed.
 */
package com.dc.esb.container.protocol.tcp.newtcp;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.proxyservice.broker.BrokerFactory;
import com.dc.esb.container.proxyservice.broker.OverFrameBroker;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.messageserver.util.FormatHeaderUtilExt;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

class ServerReader extends Thread {

	private TCPProtocolConfig config = null;

	private Socket client = null;

	InputStream in = null;

	public ServerReader(Socket client, TCPProtocolConfig config) {
		this.client = client;

		this.config = config;
	}

	@Override
	public void run() {
		TCPDataHandler handler = new TCPDataHandler(config);

		// b is never cleared, so the loop ends only through a return or an IOException from read;
		// the finally block closes the socket in each case.
		boolean b = true;

		byte[] bytes = null;

		try {

			while (b) {

				bytes = handler.read(client);

				// Fewer than four bytes cannot hold the length prefix, so the connection is
				// dropped.
				if (bytes == null || bytes.length < 4) {

					return;
				}

				byte[] sign = new byte[4];
				// 1:原数据长度，是4个字节
				System.arraycopy(bytes, 0, sign, 0, 4);
				// 2:已知原数据长度,构建原数据数组
				int originalDataLen = this.byteArrayToInt(sign, 0);

				// The declared length must fit after the prefix, e.g. a 320-byte frame with length
				// 300 gives a 300-byte payload and 16 header bytes; a length whose top byte is
				// 0x80 or more decodes negative and is rejected.
				if (originalDataLen < 0 || originalDataLen > bytes.length - 4) {

					return;
				}

				byte[] originalData = new byte[originalDataLen];

				System.arraycopy(bytes, 4, originalData, 0, originalDataLen);

				// Everything after the payload is the header block, possibly empty when the length
				// fills the frame.
				int size = bytes.length - 4 - originalDataLen;

				// 3:构建动态属性数组,已知动态属性的长度
				byte[] headProps = new byte[size];

				System.arraycopy(bytes, originalDataLen + 4, headProps, 0, size);

				// 4:将动态属性的byte数据转成Properties集合
				Properties props = this.translateByte2Props(headProps);

				// 5：进入到adaptor层，准备接收数据
				this.enterToframe(originalData, props);

			}

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 进入到adaptor层，准备接收数据
	private void enterToframe(byte[] originalData, Properties headers) {
		ServiceType stype;

		IServiceCell cell;

		int mode;

		boolean isReply;

		// Only the exact string "true" marks a reply; a missing header counts as a request.
		isReply = "true".equals(headers.getProperty("MXSD_isReply"));

		// 如果是响应数据，先返回至消费者
		if (isReply) {

			try {

				// A reply is forwarded to the waiting consumer first, yet processing below still
				// continues for the same message.
				OverFrameBroker.response(originalData, headers);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 处理发送数据类型
		mode = 0;

		IClientConnector conn;

		boolean isThrough = false;

		// 得到流程Id和服务Id
		String serviceId = headers.getProperty("immuneServiceid");

		String flowId = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(serviceId);

		stype = null;

		cell = null;

		cell = LscManagerContainer.getInstance().getSrvCell(serviceId);

		// stype stays null unless a service cell exists, so the PROXY branch below is reached only
		// with a non-null cell.
		if (cell != null) {

			stype = (ServiceType) cell.getServiceProperty("serviceType");

		} else {// 没有服务单元，直接穿透
			// With no cell the message bypasses payload parsing and is routed to the fixed flow,
			// carrying its raw bytes in the context.
			flowId = "paas_business_service";
			isThrough = true;

		}

		conn = null;
		// 如果是Proxy类型的数据
		if (stype == ServiceType.PROXY) {

			String impl = (String) cell.getServiceProperty("impl");
			// 非SimpleProxyService的代理服务走代理连接器
			if ((cell == null) || (!"com.dc.esb.proxyservice.explainengine.SimpleProxyService".equals(impl))) {

				mode = 1;

				conn = BrokerFactory.getProxyConnector();
			}
			// SimpleProxyService的代理服务保持mode为0，直接本地处理
		} else {
			mode = ProtocolIdentifyManager.getInstance().getServiceMode(serviceId);

		}

		IBaseContext context;

		IServiceDataObject data;

		context = null;

		data = null;

		// 如果未设置直接穿透，则需要服群报文处理类进行处理适配
		if (!isThrough)
			isThrough = AdaptorHelper.checkThrough(flowId);

		// When the message passes through, data stays null and only the raw bytes reach the frame.
		if (!isThrough) {
			try {

				Properties props = new Properties();

				props.setProperty("serviceid", serviceId);

				// A load failure is swallowed, leaving data null.
				data = DataFactory.getSDOHelper().load(originalData, props);
			} catch (IOException ie) {

			}
		}
		// Modes 0 and 1 share a plain context; mode 2 uses a cached one.
		switch (mode) {
		case 0:
		case 1:

			context = AdaptorFactory.getAdaptorFrame().createContext();

			break;
		case 2:

			context = AdaptorFactory.getAdaptorFrame().createCachedContext();

			break;
		}

		// 把消息属性合并到上下文中
		merg2ctx(headers, context);

		if (stype != null) {

			context.setLocalizedValue("servicetype", stype);
		}

		context.setLocalizedValue("mode", Integer.valueOf(mode));

		context.setLocalizedValue("connector", conn);

		context.setLocalizedValue("isReply", isReply);

		if (isThrough)

			context.setLocalizedValue("originalData", originalData);

		// Set after merg2ctx, so it overrides any incoming header named flowname.
		context.setDelocalizedValue("flowname", flowId);

		context.setLocalizedValue("immuneServiceid", serviceId);

		AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
	}

	// 将Byte数组装换成Properties集合属性
	private Properties translateByte2Props(byte[] bytes) {

		Properties prop = new Properties();

		FormatHeaderUtilExt format = new FormatHeaderUtilExt();

		Map map = format.bytes2map(bytes);

		Iterator it = map.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry entry = (Map.Entry) it.next();

			String key = (String) entry.getKey();

			String value = (String) entry.getValue();

			prop.setProperty(key, value);
		}

		return prop;
	}

	/**
	 * Decodes four bytes big-endian from offset, e.g. {0,0,1,44} gives 1*256+44 = 300; the caller
	 * must supply at least offset+4 bytes.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0xFF) << shift;
		}
		return value;
	}

	private void merg2ctx(Properties props, IBaseContext context) {

		Iterator it = props.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry entry = (Map.Entry) it.next();

			String key = (String) entry.getKey();

			String value = (String) entry.getValue();

			// Headers are stored as delocalized values, while the fields set afterwards in
			// enterToframe are mostly localized.
			context.setDelocalizedValue(key, value);
		}
	}

}
