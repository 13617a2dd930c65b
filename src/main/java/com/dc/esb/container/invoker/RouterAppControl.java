/*
 * Routes are isolated and restored by editing the service route table held by RouterManager, a Map
 * from service name to a Vector of ServiceConfig entries. isolate() removes the entries whose node
 * ID equals controlIP and closes the cached sender for each one. It removes them either for the
 * listed services only or, when no list is given, for every service whose queue is "provider.in".
 * recovery() either clears and reloads the whole table or strips every entry of controlIP, then
 * adds the configured entries back. Each successful pass ends by saving the registry on a
 * background thread.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.router.RouterManager;
import com.renribex.impls.esb.router.RouterProxy;
import com.renribex.impls.esb.router.RouterQueueListener;
import com.renribex.impls.esb.router.SRSaver;
import com.renribex.impls.esb.router.ServiceConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.router.IRouterManager;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RouterAppControl implements LoopAppControl {
	/**
	 * Routes that isolate() looks up by name and recovery() adds back; when null or empty,
	 * isolate() takes the "provider.in" branch instead.
	 */
	private List<ServiceConfig> serviceAddresses = null;
	// 控制接入地址
	private String controlIP;
	private static MyLog logger = MyLogHelper.getFactory().getLog(RouterAppControl.class);
	/**
	 * When true, isolate() returns before touching anything, and recovery() clears the whole table
	 * and calls reload() instead of removing by node.
	 */
	private boolean isClearAll = false;

	/**
	 * Leaves isClearAll false, so both methods work node by node.
	 */
	public RouterAppControl(List<ServiceConfig> serviceAddresses, String controlIP) {
		super();
		this.serviceAddresses = serviceAddresses;
		this.controlIP = controlIP;
	}

	public RouterAppControl(List<ServiceConfig> serviceAddresses, String controlIP, boolean isClearAll) {
		super();
		this.serviceAddresses = serviceAddresses;
		this.controlIP = controlIP;
		this.isClearAll = isClearAll;
	}

	@Override
	public void isolate() throws LoopAppControlException {

		try {
			if (isClearAll) {
				return;
			}
			// All removals below go through this map and its Vector values.
			Map allServices = RouterManager.getInstance().getServices();
			// 如果提供隔离组件路由
			if ((serviceAddresses != null) && (serviceAddresses.size() > 0)) {
				for (ServiceConfig serviceAddress : serviceAddresses) {
					Vector<ServiceConfig> vector = (Vector<ServiceConfig>) allServices.get(serviceAddress.getName());
					Iterator<ServiceConfig> svcIt = vector.iterator();
					while (svcIt.hasNext()) {
						ServiceConfig sc = svcIt.next();
						if (controlIP.equals(sc.getNodeID())) {
							// Removing through the iterator lets the Vector shrink while it is
							// being walked; a direct Vector.remove here would fail the next call
							// to next().
							svcIt.remove();
							// 关闭长连接
							closeRouterConnect(sc);
							if (logger.isInfoEnabled()) {
								logger.info("Remove " + sc.getName() + "," + sc.getAddress().getProviderURL() + " finish.");
							}
						}
					}
				}
			} else { // 如就根据ControlIP删除本机路由
				// With no service list, every service is scanned and only provider-side entries of
				// this node are dropped.
				Iterator it = allServices.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Vector<ServiceConfig>> entry = (Map.Entry<String, Vector<ServiceConfig>>) it.next();
					Iterator<ServiceConfig> svcIt = entry.getValue().iterator();
					while (svcIt.hasNext()) {
						ServiceConfig sc = svcIt.next();
						// 此处要判断队列名
						if (controlIP.equals(sc.getNodeID()) && sc.getAddress().getQueueName().equalsIgnoreCase("provider.in")) {
							svcIt.remove();
							//关闭长连接
							closeRouterConnect(sc);
							if (logger.isInfoEnabled()) {
								logger.info("Remove " + sc.getName() + "," + sc.getAddress().getProviderURL() + " finish.");
							}
						}
					}
				}
			}
			// The registry is saved once, after all removals, and not once per entry.
			_updateServiceRegisterFile();
		} catch (Exception e) {
			// Any failure, including a failed lookup or cast, is printed and rethrown wrapped, so
			// the caller sees the pass as failed and no save is started.
			e.printStackTrace();
			throw new LoopAppControlException(e);
		}

	}

	/**
	 * Only the first registered router listener is consulted, and senders are keyed by
	 * address.valueOfString(). The sender is taken out of the cache before close(), so the cache
	 * no longer holds it afterwards. Errors are logged and swallowed, so one failed close does not
	 * stop isolate() or recovery().
	 */
	private void closeRouterConnect(IServiceConfig iServiceConfig) {
		try {
			//通知路由关闭长连接
			Vector listeners = RouterManager.getInstance().getListeners();
			if (listeners.isEmpty()) {
				logger.warn("路由监听为空");
				return;
			}
			RouterQueueListener listener = (RouterQueueListener) listeners.get(0);
			Map<String, IMessageSender> senders = listener.getSenders();
			IMessageSender sender = senders.remove(iServiceConfig.getAddress().valueOfString());
			if (sender != null) {
				sender.close();
			}
		} catch (Exception e) {
			logger.error("停止路由长连接失败",e);
		}

	}

	@Override
	public void recovery() throws LoopAppControlException {
		try {
			// 初始化准备
			IRouterManager manager = RouterManager.getInstance();
			Map allServices = manager.getServices();
			// Full reset: the table is emptied and the manager reloads before the configured
			// entries are merged in below.
			if (isClearAll) {
				manager.getServices().clear();
				manager.reload();
			} else if (controlIP != null) { // 清除自身路由
				Iterator it = allServices.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Vector<ServiceConfig>> entry = (Map.Entry<String, Vector<ServiceConfig>>) it.next();
					Iterator<ServiceConfig> svcIt = entry.getValue().iterator();
					while (svcIt.hasNext()) {
						ServiceConfig sc = svcIt.next();
						// Unlike isolate(), there is no queue-name check here, so every entry of
						// this node is removed before the configured ones are added back.
						if (controlIP.equals(sc.getNodeID())) {
							svcIt.remove();
							closeRouterConnect(sc);
							if (logger.isInfoEnabled()) {
								logger.info("Remove " + sc.getName() + "," + sc.getAddress().getProviderURL()
										+ " finish.");
							}
						}
					}
				}
			}
			// Entries are grouped under address.getServiceName(), and a Vector is created for a
			// name not yet in the table. contains() relies on ServiceConfig.equals, so an equal
			// entry is never added twice. "Add" is logged even when the entry was already present.
			for (ServiceConfig serviceAddress : serviceAddresses) {
				IAddress address = serviceAddress.getAddress();

				String serviceName = address.getServiceName();
				Vector<ServiceConfig> value = (Vector<ServiceConfig>) allServices.get(serviceName);

				if (value == null) {
					value = new Vector<ServiceConfig>();
					allServices.put(serviceName, value);
				}
				// 检查路由是否已加载，如已加载则不再添加
				if (!value.contains(serviceAddress)) {
					value.add(serviceAddress);
				}
				if (logger.isInfoEnabled()) {
					logger.info("Add " + serviceAddress + " finish.");
				}
			}
			_updateServiceRegisterFile();
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoopAppControlException(e);
		}
	}

	/**
	 * 
	 * 转换提供者URL地址
	 * 
	 * 
	 * 
	 * 1.被控制节点提供者URL地址host设为另一网卡的IP(controlIP)
	 * 
	 * 
	 * 
	 * 2.协议固定为tcp，端口号取自固定地址memory://127.0.0.1:4141
	 * 
	 * 
	 * 
	 * @param oldProviderURL
	 *            未使用
	 */

	private String _convertProviderUrl(String oldProviderURL) {

		StringBuffer buffer = new StringBuffer();
		String url = "memory://127.0.0.1:4141";
		String[] aBuffer = url.split(":");

		buffer.append("tcp://");

		buffer.append(this.controlIP);

		buffer.append(":");

		String _port = (aBuffer.length == 3) ? aBuffer[2] : "4141";

		buffer.append(_port);

		return buffer.toString();

	}

	// 更新服务注册文件
	private void _updateServiceRegisterFile() {
		// Each call starts a new thread and returns at once; SRSaver is handed
		// RouterProxy.getServices() rather than the RouterManager map edited above.
		new Thread(new SRSaver(RouterProxy.getServices())).start();
	}
}
