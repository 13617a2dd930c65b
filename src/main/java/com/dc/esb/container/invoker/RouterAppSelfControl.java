/*
 * A whole-table variant of route control, where isolate() empties the entire route table and saves
 * it. recovery() empties the table and rebuilds it only from the configured ServiceConfig list,
 * grouped by each address's service name. Neither method removes entries by node or closes
 * connections, and controlIP is read only when building a provider URL. Exceptions are printed and
 * not rethrown, so callers never receive LoopAppControlException from here.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.router.RouterManager;
import com.renribex.impls.esb.router.RouterProxy;
import com.renribex.impls.esb.router.SRSaver;
import com.renribex.impls.esb.router.ServiceConfig;
import com.renribex.interfaces.esb.IAddress;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RouterAppSelfControl implements LoopAppControl {
	private List<ServiceConfig> serviceAddresses = null;
	// 控制接入地址
	private String controlIP;
	private static MyLog logger = MyLogHelper.getFactory().getLog(RouterAppSelfControl.class);
	public RouterAppSelfControl(List<ServiceConfig> serviceAddresses, String controlIP) {
		super();
		this.serviceAddresses = serviceAddresses;
		this.controlIP = controlIP;
	}

	@Override
	public void isolate() throws LoopAppControlException {
		try {
			Map allServices = RouterManager.getInstance().getServices();
			// Every service's routes are dropped, whatever node they belong to, and no cached
			// senders are closed.
			allServices.clear();
			_updateServiceRegisterFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void recovery() throws LoopAppControlException {
		try {
			// 初始化准备
			Map allServices = RouterManager.getInstance().getServices();
			// Clearing first means the table ends up holding only the configured list. Entries
			// sharing a service name are appended in list order, with no duplicate check.
			allServices.clear();
			for (ServiceConfig serviceAddress : serviceAddresses) {
				IAddress address = serviceAddress.getAddress();
				String serviceName = address.getServiceName();
				Vector<ServiceConfig> value = (Vector<ServiceConfig>) allServices.get(serviceName);
				if (value != null) {
					value.add(serviceAddress);
				} else {
					value = new Vector<ServiceConfig>();
					value.add(serviceAddress);
					allServices.put(serviceName, value);
				}
				if (logger.isInfoEnabled()) {
					logger.info("Add " + serviceAddress + " finish.");
				}
			}
			_updateServiceRegisterFile();
		} catch (Exception e) {
			e.printStackTrace();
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
		// A background thread saves RouterProxy.getServices(), and the caller does not wait for
		// it.
		new Thread(new SRSaver(RouterProxy.getServices())).start();
	}
}
