/*
 * Sends framed messages to remote TCP endpoints on behalf of local consumers. A static block reads
 * tcpAsyn/mapping.properties, whose keys are consumer local names and whose values are file names
 * under tcpAsyn/request. Each file becomes a TCPProtocolConfig plus a list of socket pools, one
 * per configured port, kept in two maps under the same key. The five-argument send looks both up
 * by the sender name, frames the payload with its headers, and hands it to a randomly chosen pool.
 * The remaining client methods are empty or return null.
 */
package com.dc.esb.container.protocol.tcp.newtcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolProcessor;
import com.dc.esb.container.protocol.tcp.utils.pool.SocketConnPool;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IClientHandler;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class TcpConsumer extends ConsumerClient implements IClientHandler {

	private static final MyLog log = MyLogHelper.getFactory().getLog(TcpConsumer.class);

	private boolean isStarted = false;

	private static String install_root = ESBConfig.getConfig().getInstallRoot();

	private static String FILE_PATH = install_root + File.separatorChar + "tcpAsyn";

	ProtocolMappingManager manager = ProtocolMappingManager.getInstance();

	private List<TCPProtocolConfig> list = new LinkedList<TCPProtocolConfig>();
	// 通过消费者的LocalName查找到配置好文件
	private static Map<String, TCPProtocolConfig> configMap = new HashMap<String, TCPProtocolConfig>();

	// 通过LocalName找到对应连接池
	private static Map<String, List<SocketConnPool>> poolMap = new HashMap<String, List<SocketConnPool>>();

	private static TcpConsumer consumer = null;

	static {

		Properties props = new Properties();

		try {
			// If the mapping file cannot be read, props stays empty and both maps stay empty.
			props.load(new FileInputStream(FILE_PATH + File.separatorChar + "mapping.properties"));
		} catch (Exception e1) {

			e1.printStackTrace();
		}

		Iterator it = props.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry entry = (Map.Entry) it.next();

			String key = (String) entry.getKey();

			String value = (String) entry.getValue();

			String fileName = FILE_PATH + File.separatorChar + "request" + File.separatorChar + value;

			TCPProtocolProcessor processor = new TCPProtocolProcessor();

			try {
				TCPProtocolConfig config = processor.read(new FileReader(fileName));

				configMap.put(key, config);

				int totalSize = 0;

				int threadCount = 0;

				int[] ports = null;

				TCPBaseConfig baseConfig = config.getReqConfig();

				threadCount = baseConfig.getNThreads();

				String multiPort = baseConfig.getMultiPort();

				totalSize = threadCount;
				// 若是配置了多个Port，需要维护socketpool
				if (multiPort.indexOf(",") != -1) {

					if (log.isDebugEnabled())
						log.debug("MultiPort=" + multiPort);

					String[] _ports = multiPort.split(",");
					ports = new int[_ports.length];
					for (int i = 0; i < _ports.length; i++) {
						ports[i] = Integer.parseInt(_ports[i]);
					}
					totalSize = totalSize * ports.length;
				} else {
					ports = new int[] { Integer.parseInt(multiPort) };
				}

				// 连接池最大连接
				String sizeStr = config.getAdvancedParam("threadCount");

				// 获取连接超时时间
				String liveTime = config.getAdvancedParam("liveTime");

				int aliveTime = 0;

				int maxSize = 0;

				// The advanced parameter threadCount, when present, sets the pool maximum;
				// otherwise the request config's thread count is used.
				if (sizeStr == null) {
					maxSize = threadCount;
				} else {
					maxSize = Integer.parseInt(sizeStr);
				}
				// 若配置了连接池超时时间，则采用配置时间
				if (liveTime == null) {
					// The default is 1000*20; a configured liveTime is used as given, without
					// scaling.
					aliveTime = 1000 * 20;
				} else {
					aliveTime = Integer.parseInt(liveTime);
				}

				List<SocketConnPool> socketPoolList = new LinkedList<SocketConnPool>();

				for (int index = 0; index < ports.length; index++) {

					// Every port gets its own pool built with the same sizes and timeout.
					SocketConnPool pool = new SocketConnPool(threadCount, maxSize, aliveTime, config, ports[index]);

					socketPoolList.add(pool);
				}

				poolMap.put(key, socketPoolList);

			} catch (IOException e) {

				log.error(e);
			}

		}

	}

	public static ConsumerClient getInstance() {

		// Created on first call and reused afterwards.
		if (consumer == null) {

			consumer = new TcpConsumer();
		}

		return consumer;

	}

	@Override
	public void close() {

	}

	@Override
	public Executor getExecutor() {
		return null;
	}

	@Override
	public void reset(String svcName) throws JMSException, NamingException, UnknowServiceException {

	}

	@Override
	public byte[] send(String svcName, byte[] data, long timeout, Properties headers)
			throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException {

		return null;
	}

	@Override
	public byte[] send(String fromServiceName, String toSvcName, byte[] datas, long timeout, Properties headers)
			throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException {

		// fromServiceName must be a key from mapping.properties, since both maps are indexed by
		// it.
		List<SocketConnPool> list = poolMap.get(fromServiceName);

		// Random choice spreads messages across the per-port pools; with one port it always picks
		// index 0.
		SocketConnPool pool = list.get(new Random().nextInt(list.size()));

		TCPDataHandler handler = new TCPDataHandler(configMap.get(fromServiceName));

		int msgLen = datas.length;

		// 组装消息成特定的byte，等待发送给服群
		datas = this.translateToOriginalData(datas, headers);

		pool.send(datas, handler);

		// No reply is read here; the caller always receives null.
		return null;
	}

	@Override
	public void sendOneWay(String toSvcName, byte[] data, long timeout, Properties headers)
			throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException {

	}

	@Override
	public void setConfig(IClientConfig config) {

	}

	@Override
	public void setExecutor(Executor executor) {

	}

	@Override
	public void setSecurityFlag(boolean b) {

	}

	@Override
	public void startProviderListener(IServiceHandler serviceHandler, Executor executor, String svcName)
			throws JMSException, UnknowServiceException, NamingException {

	}

	/**
	 * Produces the layout ServerReader.run parses: a 4-byte big-endian payload length, the
	 * payload, then the header bytes from FormatHeaderUtilExt.map2bytes.
	 */
	private byte[] translateToOriginalData(byte[] bytes, Map props) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int originalLen = bytes.length;

		FormatHeaderUtilExt format = new FormatHeaderUtilExt();

		try {
			out.write(intToByteArray(originalLen));

			out.write(bytes);

			byte[] prop = format.map2bytes(props);

			out.write(prop);
		} catch (IOException e) {

			e.printStackTrace();
		}

		// On a write failure the stack trace is printed and whatever was written so far is
		// returned.
		return out.toByteArray();
	}

	private static byte[] intToByteArray(final int integer) {

		// byteNum counts the significant bytes, e.g. 300 has 23 leading zeros so (40-23)/8 = 2,
		// giving {0,0,1,44}; zero gives 1 byte and an all-zero array.
		int byteNum = (40 - Integer.numberOfLeadingZeros(integer < 0 ? ~integer : integer)) / 8;

		byte[] byteArray = new byte[4];

		// Bytes are filled from the right, so unused high positions stay zero and the result is
		// always four bytes long.
		for (int n = 0; n < byteNum; n++)
			byteArray[3 - n] = (byte) (integer >>> (n * 8));

		return (byteArray);
	}

}
