/*
 * Receives each message for the monitor and splits it by the MXSD_MSG_TYPE header. Admin messages
 * older than the keepalive window are dropped; the rest go to the manager component, either
 * one-way or with its reply returned. Other messages go to an extension handler that is loaded
 * from configuration on first use. When that handler extends NoneResponseInvoker, or when the
 * inner fallback is used, each ordinary message runs on a fresh instance on its own thread and the
 * caller gets null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.EOFException;
import java.util.Properties;

/**
 * 本地处理管理监控报文
 */
public class MockProviderHandler implements IServiceHandler {

	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(MockProviderHandler.class);

	private IServiceHandler extInvoker;

	private boolean isNoneRes = false;

	//消息有效期
	private String interval = ESBConfig.getConfig().getProperty(
			"keepalive.interval");

	/**
	 * Expiry window in milliseconds, ten minutes by default; it is static, so each constructor
	 * call overwrites it for all instances.
	 */
	public static long KEEP_LIVE_INTERVAL = 10 * 60 * 1000;
	
	/**
	 * Converts keepalive.interval from minutes to milliseconds: "5" gives 300000, and anything
	 * below -1 is clamped to -1, giving -60000. A non-numeric value is only logged, and the
	 * previous window stays.
	 */
	public MockProviderHandler() {
		if (interval != null) {
			int i = 0;
			try {
				i = Integer.parseInt(interval);
				if (i < -1) {
					i = -1;
				}
				KEEP_LIVE_INTERVAL = i * 60 * 1000;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn("无效的消息有效期设置:[" + interval + "]");
				}
			}
		}
	}

	/**
	 * 主路由,处理收到的报文
	 */
	public byte[] dispatch(String serviceName, byte[] msg, Properties appHeaders) {
		// The match ignores case, so "admin_message" also counts as an admin message.
		if (appHeaders.getProperty("MXSD_MSG_TYPE") != null
				&& "ADMIN_MESSAGE"
						.equalsIgnoreCase(appHeaders
								.getProperty("MXSD_MSG_TYPE"))) {
			// 判断消息是否失效
			if (isTimeout(serviceName, msg, appHeaders)) {
				// Expired admin messages get no reply at all.
				return null;
			}
			// 判断请求报文合法性
			if (chechHeaders(appHeaders)) {
				if (log.isWarnEnabled()) {
					log.warn("管理监控收到无效的管理报文");
				}
			} else {
				// 收到管理报文
				if (log.isInfoEnabled()) {
					log.info("收到管理报文,TO_SERVICE=" + serviceName + " [" + appHeaders);
				}
				IManageComponent comp = ManagerFactory.getManager();
				// With MXSD_SENDONEWAY set to "true" in any case, the manager processes the
				// message without a reply and null is returned.
				if ("true".equalsIgnoreCase(appHeaders
						.getProperty("MXSD_SENDONEWAY"))) {
					// 无需回复
					comp.processNoneResponse(msg, appHeaders);
					return null;
				}

				return comp.process(msg, appHeaders);

			}
		} else {
			// 收到普通报文,交由扩展处理接口处理
			if (log.isInfoEnabled()) {
				log.info("收到普通报文,TO_SERVICE=" + serviceName + " [" + appHeaders);
			}
			// getExtInvokr loads the handler on first use and sets isNoneRes as a side effect, so
			// it must run before isNoneRes is read below.
			if (getExtInvokr() != null) {
				try {
					if(isNoneRes){
						IServiceHandler cached = getExtInvokr();
						// A new instance per message keeps the fields that dispatch sets from
						// being shared between threads. DefaultExtInvoker is built with new
						// because, as an inner class, it has no no-argument constructor for
						// newInstance; any other handler type needs one.
						NoneResponseInvoker invoker = (NoneResponseInvoker) (cached instanceof DefaultExtInvoker
								? new DefaultExtInvoker() : cached.getClass().newInstance());
						// dispatch here only stores the service name, body and headers; the work
						// happens in run on the new thread, so the caller gets null at once.
						invoker.dispatch(serviceName, msg, appHeaders);
						 Thread t = new Thread(invoker);
						 t.start();
						 return null;
					}
					return extInvoker.dispatch(serviceName, msg, appHeaders);
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
					// On any failure the original request body is echoed back instead of a reply.
					return msg;
				}
			} else {
				if (log.isErrorEnabled()) {
					log.error("未指定扩展处理接口(可通过[ext.message.invoker.impl]设定)");
				}
			}
		}
		// Fall-through result: the request body is returned unchanged.
		return msg;
	}
	
	private boolean isCDCommand(String serviceName){
		if (serviceName.equalsIgnoreCase("202")||serviceName.equalsIgnoreCase("201")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Expiry is skipped when keepalive.interval is absent or -1 or lower. Otherwise a message
	 * expires when its MXSD_ADMINMESSAGE_TIMESTAMP, in epoch milliseconds, plus the window is
	 * before now: sent at 1000 with a 600000 window, it expires after 601000. A message without
	 * the timestamp header never expires.
	 */
	private boolean isTimeout(String serviceName, byte[] msg,
			Properties appHeaders) {

		if ((interval == null)
				|| (interval != null && Integer.parseInt(interval) <= -1)) {
			// 无有效期设置,默认为不过期
			return false;
		}
		String timestamp = appHeaders.getProperty("MXSD_ADMINMESSAGE_TIMESTAMP");
		if (timestamp != null) {
			long sendTime = Long.parseLong(timestamp);
			long now = System.currentTimeMillis();
			if (now > (sendTime + KEEP_LIVE_INTERVAL)) {
				// 消息过期
				if (log.isWarnEnabled()) {
					log.warn("消息已失效,忽略处理:" + serviceName + " ["
							+ appHeaders.getProperty("MXSD_DISTINCT_FROM") + "/"
							+ appHeaders.getProperty("MXSD_ADMIN_SUB_TYPE") + "]");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the first four bytes as two big-endian shorts and checks them against the Java
	 * serialization stream magic and stream version 5, which tells whether the bytes start a Java
	 * object stream. The input needs at least four bytes.
	 */
	public static boolean isObjectArray(byte[] result) throws EOFException {
		byte[] copy = new byte[result.length];
		System.arraycopy(result, 0, copy, 0, result.length);
		short flag = (short) (((copy[1] & 0xff) << 0) + ((copy[0] & 0xff) << 8));
		short version = (short) (((copy[3] & 0xff) << 0) + ((copy[2] & 0xff) << 8));
		return (java.io.ObjectStreamConstants.STREAM_MAGIC == flag)
				&& (5 == version);
	}

	/**
	 * Loads the class named by ext.message.invoker.impl with its no-argument constructor and
	 * caches it. A missing setting or any load failure falls back to DefaultExtInvoker. isNoneRes
	 * becomes true for any NoneResponseInvoker, the fallback included.
	 */
	public IServiceHandler getExtInvokr() {
		if (extInvoker != null) {
			return extInvoker;
		}
		String clazz = ESBConfig.getConfig().getProperty(
				"ext.message.invoker.impl");
		try {
			if (clazz == null) {
				throw new Exception("未指定扩展处理接口(可通过[ext.message.invoker.impl]设定)");
			} else {
				ClassLoader parent = Thread.currentThread()
						.getContextClassLoader();
				parent.getClass();
				extInvoker = (IServiceHandler) Class.forName(clazz).newInstance();
				if (extInvoker != null
						&& extInvoker instanceof NoneResponseInvoker) {
					isNoneRes = true;
				}
			}
		} catch (Throwable e) {
			if (log.isWarnEnabled()) {
				log.warn("管理监控无法处理收到的普通消息,初始化[DefaultExtInvoker]", e);
			}
			extInvoker = new DefaultExtInvoker();
			isNoneRes = true;
		}
		return extInvoker;
	}

	private boolean chechHeaders(Properties addHeaders) {
		return false;
	}

	/**
	 * Fallback handler that only logs the headers of each ordinary message on its own thread.
	 */
	class DefaultExtInvoker extends NoneResponseInvoker {
		@Override
		public void run() {
			if (log.isInfoEnabled()) {
				log.info("管理监控,收到普通报文,使用默认处理方式.print headers=" + props);
			}
		}

	}

}
