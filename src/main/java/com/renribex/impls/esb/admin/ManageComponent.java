package com.renribex.impls.esb.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.IAdminMessage;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The admin manager: admin requests are handed to the invoker registered under their
 * MXSD_ADMIN_SUB_TYPE; a request for a code that has no invoker here, addressed by
 * MXSD_DISTINCT_TO to another location, is sent on to that location's SystemAdminService from
 * this client's own service, by whose name the router leads the answer back.
 * An answer to an admin request (MXSD_ADMIN_MESSAGE_REQUEST=true) handed to an auto-run invoker
 * is applied by its autoRun.
 * Invokers come from addInvoker and from conf/invokers.properties (code=class) under the install
 * root. The first setReady(true) starts the auto-run invokers, one after another, on a thread of
 * their own.
 */
class ManageComponent implements IManageComponent {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ManageComponent.class);

	private final Map<String, ICompInvoker> invokers = new LinkedHashMap<String, ICompInvoker>();

	/**
	 * Starts ready. After setReady(false), process refuses every request with FAILED.
	 */
	private volatile boolean ready = true;

	private boolean autoRunStarted = false;

	ManageComponent() {
		loadInvokers();
	}

	private void loadInvokers() {
		File cfgFile = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf", "invokers.properties");
		if (!cfgFile.isFile()) {
			return;
		}
		final List<String> codes = new ArrayList<String>();
		// This subclass records keys in the order load puts them, so invokers are registered in
		// file order. A key repeated in the file is listed twice, and both times its invoker is
		// created from the last class given.
		Properties prop = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Object put(Object key, Object value) {
				codes.add((String) key);
				return super.put(key, value);
			}
		};
		InputStream in = null;
		try {
			in = new FileInputStream(cfgFile);
			prop.load(in);
		} catch (Exception e) {
			log.error("无法加载Invokers:" + cfgFile, e);
			// An unreadable file registers no invoker at all.
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		for (String code : codes) {
			String className = prop.getProperty(code).trim();
			try {
				// Each class needs a public no-argument constructor. A class that fails is logged
				// and skipped, and the rest still load.
				addInvoker(code, (ICompInvoker) Class.forName(className).newInstance());
			} catch (Throwable th) {
				log.error("添加命令处理器 失败 [" + code + "]-" + className, th);
			}
		}
	}

	public void addInvoker(String code, ICompInvoker invoker) {
		// An auto-run invoker without a command takes its registration code as its command.
		if (invoker instanceof AbstractAutoRunInvoker && ((AbstractAutoRunInvoker) invoker).getCommand() == null) {
			((AbstractAutoRunInvoker) invoker).setCommand(code);
		}
		// Guarded because process and setReady read the map from other threads.
		synchronized (invokers) {
			invokers.put(code, invoker);
		}
	}

	public byte[] process(byte[] body, Properties headers) {
		if (!ready) {
			log.warn("管理组件未就绪,拒绝请求:" + headers);
			return ICompInvoker.FAILED;
		}
		String code = headers.getProperty(IAdminMessage.SUB_TYPE);
		ICompInvoker invoker;
		synchronized (invokers) {
			invoker = invokers.get(code);
		}
		if (invoker != null) {
			try {
				// the console's answer to a request, handed on by its sender (NodePropPreLoader):
				// applied by the auto-run invoker of its code, which otherwise asks the console
				if (invoker instanceof AbstractAutoRunInvoker && "true".equals(headers.getProperty("MXSD_ADMIN_MESSAGE_REQUEST"))) {
					return ((AbstractAutoRunInvoker) invoker).autoRun(body, headers);
				}
				return invoker.invoke(body, headers);
			} catch (Exception e) {
				log.error("命令处理器执行出错:[" + code + "]", e);
				return ICompInvoker.FAILED;
			}
		}
		String destination = headers.getProperty("MXSD_DISTINCT_TO");
		// Sent on only when a destination is given and it differs from this location.
		if (destination != null && !destination.equals(localLocation())) {
			try {
				return ConsumerClient.getInstance().send(IAdminMessage.ADMIN_SERVICE_NAME, body,
						ESBConfig.getConfig().getSleepTime(), headers);
			} catch (Exception e) {
				log.error("管理命令[" + code + "]发送到[" + destination + "]失败", e);
				return ICompInvoker.FAILED;
			}
		}
		log.warn("没有命令处理器:[" + code + "]");
		return ICompInvoker.FAILED;
	}

	/**
	 * Gives null when the client configuration cannot be read. Then no destination matches, and
	 * every addressed request is sent on.
	 */
	private String localLocation() {
		try {
			return ClientConfig.getInstance().getLocation();
		} catch (Exception e) {
			return null;
		}
	}

	public void processNoneResponse(byte[] body, Properties headers) {
		// The answer is dropped.
		process(body, headers);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
		if (!ready) {
			return;
		}
		// The list is collected under the lock and run outside it, so addInvoker and process are
		// not held up while the invokers run.
		final List<AbstractAutoRunInvoker> autoRun = new ArrayList<AbstractAutoRunInvoker>();
		synchronized (invokers) {
			// Auto-run starts once only. Later setReady(true) calls only set the flag.
			if (autoRunStarted) {
				return;
			}
			autoRunStarted = true;
			for (ICompInvoker invoker : invokers.values()) {
				if (invoker instanceof AbstractAutoRunInvoker) {
					autoRun.add((AbstractAutoRunInvoker) invoker);
				}
			}
		}
		if (autoRun.isEmpty()) {
			return;
		}
		// A single thread runs the invokers one after another, in registration order.
		new Thread("admin-autorun") {
			@Override
			public void run() {
				for (AbstractAutoRunInvoker invoker : autoRun) {
					invoker.autoInvoke();
				}
			}
		}.start();
	}
}
