/*
 * Deletes one node's routing entries for the listed services from the router's shared service map,
 * then saves the whole map on a background thread. The request is unpacked into a node id and a
 * stoplist of service names. For each name, the service's config vector is scanned, the matching
 * entries are collected, and they are then removed from the vector in place.
 */
package com.renribex.impls.esb.router;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DeleteServiceInvoker implements ICompInvoker {
	private MyLog log = MyLogHelper.getFactory().getLog(
			DeleteServiceInvoker.class);

	public byte[] invoke(byte[] in, Properties prop)
			throws AdminServiceException {

		_KVBean _kvBean_list = getList(in);
		List<String> svcs = _kvBean_list.getList();
		String nodeid = _kvBean_list.getNodeid();
		// A null node id means the request could not be unpacked, so the map is left untouched.
		if(nodeid == null){
			return ICompInvoker.FAILED;
		}
		for (String k : svcs) {
			_deleteSvc(k, nodeid);
		}
		// SRSaver gets the map after all deletions, and the save runs without the caller waiting
		// for it.
		new Thread(new SRSaver(RouterProxy.getServices())).start();
		
		return ICompInvoker.SUCCESS;
	}

	@SuppressWarnings("unchecked")
	private void _deleteSvc(String svcName, String nodeid) {
		Map<String, Vector<IServiceConfig>> services = this.getServices();
		Vector<IServiceConfig> is = services.get(svcName);
		if (is == null) {
			return;
		}
		String cluster = ESBConfig.getConfig().getProperty("cluster.identify");
		
		// Matches are gathered first and removed afterwards, so the vector is not changed while
		// its iterator walks it.
		List<ServiceConfig> is2 = new ArrayList<ServiceConfig>();
		// The local node id is the part of cluster.identify before the first dash, e.g. "N1-A"
		// gives "N1". For the local node, entries with a blank node id are removed; for any other
		// node, it is the entries whose own node id has that prefix before its first dash.
		if (nodeid.equals(cluster.substring(0, cluster.indexOf("-")))) {
			Iterator<IServiceConfig> it = is.iterator();
			while (it.hasNext()) {
				ServiceConfig svr = (ServiceConfig) it.next();
				if (svr.getNodeID() == null || svr.getNodeID().trim().length() == 0) {
					is2.add(svr);
				}
			}
			
		} else {
		
			Iterator<IServiceConfig> it = is.iterator();
			while (it.hasNext()) {
				ServiceConfig svr = (ServiceConfig) it.next();
			if (svr.getNodeID() == null || svr.getNodeID().length() == 0) {
					continue;
			}else if (nodeid.equals((svr.getNodeID()).substring(0, svr.getNodeID().indexOf("-"))))
				is2.add(svr);
			}
		}
		
		Iterator<ServiceConfig> i= is2.iterator();
		while ( i.hasNext()) {
			ServiceConfig svr = i.next();
			// Vector.remove(Object) drops the first element equal to svr.
			is.remove(svr);
		}
		
		
	}
	/**
	 * The node id stays null when unpacking yields nothing, and the list stays null when there is
	 * no stoplist array.
	 */
	private _KVBean getList(byte[] in) {
List<String> svcList = new ArrayList<String>();
		NewConvertUtil newConvertUtil = new NewConvertUtil();
		CompositeData dlst = newConvertUtil.unpack(in);

		String nodeid = dlst == null ? null : dlst.getField("nodeid").strValue();
		_KVBean _kvBean_list = new _KVBean();
		_kvBean_list.setNodeid(nodeid);

		if (dlst!=null&&dlst.getArray("stoplist") != null) {
			Array list = dlst.getArray("stoplist");
			int size = list.size();
			for (int i = 0; i < size; i++) {
				svcList.add(list.getField(i).strValue());
			}
			_kvBean_list.setList(svcList);
		}
		return _kvBean_list;
	}
	
	/**
	 * Returns null after printing the stack trace if RouterManager fails to load its services.
	 */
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
	
	class _KVBean {
		List<String> list;
		String nodeid;
		public List<String> getList() {
			return list;
		}
		public void setList(List<String> list) {
			this.list = list;
		}
		public String getNodeid() {
			return nodeid;
		}
		public void setNodeid(String nodeid) {
			this.nodeid = nodeid;
		}
	}
}
