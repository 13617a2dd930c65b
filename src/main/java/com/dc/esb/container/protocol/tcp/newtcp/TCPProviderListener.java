/*
 * Starts one ServerListener per response-side TCP configuration at preload. A static block parses
 * every .xml file in the install root's tcpAsyn/response directory into a shared list. A missing
 * directory leaves the list empty, and a file that fails to read is printed and skipped. preload
 * then reads each configuration's response port and starts a listener thread on it through init.
 */
package com.dc.esb.container.protocol.tcp.newtcp;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolProcessor;
import com.dc.esb.container.util.common.BlockingPool;
import com.renribex.impls.esb.ESBConfig;

import edu.emory.mathcs.backport.java.util.LinkedList;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.Selector;
import java.util.List;

public class TCPProviderListener extends AbstractPreLoader {

	private static final MyLog log = MyLogHelper.getFactory().getLog(TCPProviderListener.class);

	// 一个TCPProtocolConfig一个配置文件
	private static List<TCPProtocolConfig> list = new LinkedList();

	private BlockingPool<ServerReader> providerPool = null;

	private Selector selector;

	static String FILE_NAME = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "tcpAsyn"
			+ File.separatorChar + "response";

	// 加载路径下的配置文件缓存到list中
	static {

		File f = new File(FILE_NAME);

		File[] fileList = f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}

		});

		if (fileList != null) {
			for (File ls : fileList) {

				// A new processor per file, so one bad file cannot affect parsing of the next.
				TCPProtocolProcessor processor = new TCPProtocolProcessor();

				try {
					TCPProtocolConfig config = processor.read(new FileReader(ls.getPath()));

					list.add(config);

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void preload() throws ConfigException {

		for (TCPProtocolConfig ls : list) {

			// Only the response half of each configuration is used here; the request half is used
			// by TcpConsumer.
			TCPBaseConfig baseConfig = ls.getRespConfig();

			int port = baseConfig.getPort();

			TCPProviderListener l;
			try {

				// A fresh instance is made only to call init; the listener thread it starts does
				// not depend on it.
				l = new TCPProviderListener();
				l.init(ls, port);

			} catch (IOException e) {

				// A failure on one port is printed and the loop moves on to the remaining
				// configurations.
				e.printStackTrace();
			}

		}
	}

	public void init(TCPProtocolConfig config, int port) throws IOException {

		// The thread is started and not kept, so nothing here can stop it later.
		new ServerListener(config, port).start();

	}

}
