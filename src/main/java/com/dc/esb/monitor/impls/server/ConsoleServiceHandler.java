/*
 * Handles messages arriving at the monitor's console service. dispatch routes on headers:
 * ADMIN_MESSAGE traffic goes to the manager from ManagerFactory as one-way, cluster-client or
 * request-reply processing. Other messages go to an extension handler that getExtInvokr loads once
 * from the ext.message.invoker.impl setting. getExtInvokr also sets isNoneRes, which dispatch
 * reads to choose between starting a fresh NoneResponseInvoker on its own thread and calling the
 * extension synchronously.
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

public class ConsoleServiceHandler implements IServiceHandler{
	private final static MyLog log = MyLogHelper.getFactory().getLog(ConsoleServiceHandler.class);

	/**
	 * Cached extension handler. It stays null until getExtInvokr first runs and is never reset
	 * afterwards.
	 */
	private IServiceHandler extInvoker = null;// 接口外部服务实现

	/**
	 * Fallback handler used when no extension class is configured or loading fails. It only logs
	 * the headers held in props, a field inherited from NoneResponseInvoker.
	 */
	class DefaultExtInvoker extends NoneResponseInvoker {
		public DefaultExtInvoker() {

		}

		public void run() {
			if (log.isInfoEnabled()) {
				log.info("管理监控,收到普通报文,使用默认处理方式.print headers=" + props);
			}
		}
	}

	/**
	 * Set to true by getExtInvokr when the loaded handler is a NoneResponseInvoker or when the
	 * fallback is installed. dispatch reads it only after calling getExtInvokr.
	 */
	private boolean isNoneRes = false;
	private long timeOut = ESBConfig.getConfig().getSleepTime();
	//keep live
	public static long KEEP_LIVE_INTERVAL = 600000;	
	public ConsoleServiceHandler() {

	}

	public byte[] dispatch(String serviceName, byte[] msg, Properties appHeaders) {
		if (appHeaders.getProperty("MXSD_MSG_TYPE") != null && "ADMIN_MESSAGE".equalsIgnoreCase(appHeaders.getProperty("MXSD_MSG_TYPE"))) {
			if (log.isInfoEnabled()) {
				log.info("收到管理报文,TO_SERVICE=" + serviceName + " [" + appHeaders);
			}

			// One-way admin messages expect no reply, so processNoneResponse is used and null is
			// returned.
			if ("true".equalsIgnoreCase(appHeaders.getProperty("MXSD_SENDONEWAY"))
					) {
				IManageComponent comp = ManagerFactory.getManager();// 获取Manager实例
				comp.processNoneResponse(msg, appHeaders);
				return null;
			} else {
				// 处理集群client的消息
				if(appHeaders.getProperty("MXSD_CLUSTER_CLIENT")!=null){
					// Admin messages carrying MXSD_CLUSTER_CLIENT are processed with process, but
					// its result is dropped and null is returned.
					IManageComponent comp = ManagerFactory.getManager();// 获取Manager实例
					comp.process(msg, appHeaders);
					return null;
				}else{
					return _process(msg, serviceName, appHeaders);					
				}//end if
			}// end if

		} else {
			if (log.isInfoEnabled()) {
				log.info("收到普通报文,TO_SERVICE=" + serviceName + " ["
						+ appHeaders);
			}

			if (getExtInvokr() != null) {
				try {
					if (isNoneRes) {
						// its own handler for each message, so the next message cannot overwrite this one
						IServiceHandler cached = getExtInvokr();
						// DefaultExtInvoker is a non-static inner class, so Class.newInstance
						// cannot build it without an enclosing instance, and it is constructed
						// directly instead. Any other class needs an accessible no-arg
						// constructor.
						NoneResponseInvoker invoker = (NoneResponseInvoker) (cached instanceof DefaultExtInvoker
								? new DefaultExtInvoker() : cached.getClass().newInstance());
						invoker.dispatch(serviceName, msg, appHeaders);
						// 不需要回应直接返回
						new Thread(invoker).start();
						return null;
					} else {
						// 同步回应
						return extInvoker.dispatch(serviceName, msg, appHeaders);
					}
				} catch (Exception e) {
					// After an exception from either path, control falls through and the input msg
					// is echoed back.
					if (log.isErrorEnabled()) {
						log.error(e,e);
					}
				}
				// 直接回应
				return msg;
			} else {
				if (log.isErrorEnabled()) {
					log.error("未指定扩展处理接口(可通过[ext.message.invoker.impl]设定)");
				}
				return msg;
			}
		}
	}

	private byte[] _process(byte[] msg, String serviceName, Properties appHeaders) {
		IManageComponent comp = ManagerFactory.getManager();// 获取Manager实例
		//	应答ESB-Manager
		return comp.process(msg, appHeaders);
	}

	
	/**
	 * Copies the input, reads bytes 0-1 and 2-3 as two big-endian shorts, and compares them with a
	 * fixed flag and version. Input shorter than four bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isObjectArray(byte[] result) throws EOFException {
		byte[] copy = new byte[result.length];
		System.arraycopy(result, 0, copy, 0, result.length);
		short flag = (short)(((copy[1] & 0xFF) << 0) + (copy[0] << 8));
		short version = (short) (((copy[3] & 0xFF) << 0) + (copy[2] << 8));
		return flag == -21267 && 5 == version;
	}
	
	/**
	 * 获取扩展处理接口。未指定或加载失败时使用DefaultExtInvoker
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
			}
			Thread.currentThread().getContextClassLoader().getClass();
			// The configured class must have an accessible no-arg constructor and implement
			// IServiceHandler. Any failure, including a ClassCastException, lands in the Throwable
			// catch below.
			extInvoker = (IServiceHandler) Class.forName(clazz).newInstance();
			if (extInvoker != null
					&& extInvoker instanceof NoneResponseInvoker) {
				isNoneRes = true;
			}
		} catch (Throwable e) {
			if (log.isWarnEnabled()) {
				log
						.warn(
								"管理监控无法处理收到的普通消息,初始化[DefaultExtInvoker]",
								e);
			}
			// The fallback is cached like a loaded handler, so configuration is not retried on
			// later messages.
			extInvoker = new DefaultExtInvoker();
			isNoneRes = true;
		}
		return extInvoker;
	}
	
}
