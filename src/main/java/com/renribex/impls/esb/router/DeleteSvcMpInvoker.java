/*
 * Removes the per-node service configs listed in the request's SVMPList and closes the long-lived
 * sender tied to each removed config's address. Each struct gives a service name and, under
 * servicein, a node id. Every config of that service with an equal node id is dropped. The whole
 * map is then saved on a background thread and SUCCESS is returned.
 */
package com.renribex.impls.esb.router;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;


public class DeleteSvcMpInvoker implements ICompInvoker {
	private MyLog log = MyLogHelper.getFactory().getLog(DeleteSvcMpInvoker.class);

	public byte[] invoke(byte[] in, Properties prop) throws AdminServiceException {

		NewConvertUtil newConvertUtil = new NewConvertUtil();

		CompositeData cd = newConvertUtil.unpack(in);

		if (cd != null && cd.getArray("SVMPList") != null) {
			Array list = cd.getArray("SVMPList");
			for (int i = 0, size = list.size(); i < size; i++) {
				CompositeData d = list.getStruct(i);
				String name = d.getField("name").strValue();

				CompositeData service = d.getStruct("servicein");
				String nodeid = service.getField("nodeid").strValue();

				// This ServiceConfig only carries the node id that remove matches against.
				ServiceConfig serviceConf = new ServiceConfig(null, name, nodeid);
				Map<String, Vector<IServiceConfig>> services = this.getServices();
				// The lock is this invoker instance, so it serializes only callers of the same
				// object.
				synchronized (this) {
					if (services.get(name) != null) {
						remove(services.get(name), serviceConf);
					}
				}
			}
		}
		new Thread(new SRSaver(RouterProxy.getServices())).start();
		return ICompInvoker.SUCCESS;

	}

	private void remove(Vector<IServiceConfig> serviceConfs, ServiceConfig conf) {

		String newNodeID = conf.getNodeID().toString();

		for (int i = 0; i < serviceConfs.size(); i++) {
			IServiceConfig iServiceConfig = serviceConfs.get(i);
			// A null node id counts as empty, so a request node id of "" removes the configs that
			// have none.
			String oldNodeID = ((ServiceConfig) iServiceConfig).getNodeID() == null ? ""
					: ((ServiceConfig) iServiceConfig).getNodeID();
			if (oldNodeID.equals(newNodeID)) {
				serviceConfs.remove(i);
				// stay on this index, the next element has shifted into it
				i--;
				// The sender is closed only after the config is out of the vector.
				closeRouterConnect(iServiceConfig);
			}

		}

	}
	private void closeRouterConnect(IServiceConfig iServiceConfig) {
		try {
			// Only the first listener's sender map is used, and removing the sender also takes it
			// out of that map.
			Vector listeners = RouterManager.getInstance().getListeners();
			if (listeners.isEmpty()) {
				log.warn("路由监听为空");
				return;
			}
			RouterQueueListener listener = (RouterQueueListener) listeners.get(0);
			Map<String, IMessageSender> senders = listener.getSenders();
			IMessageSender sender = senders.remove(iServiceConfig.getAddress().valueOfString());

			if (sender != null) {
				sender.close();
			}
		} catch (Exception e) {
			// Any failure is only logged, so the config stays removed even if its connection was
			// not closed.
			log.error("停止路由长连接失败", e);
		}

	}

	@SuppressWarnings("unchecked")
	private Map<String, Vector<IServiceConfig>> getServices() {
		try {
			return RouterManager.getInstance().getServices();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}

}
