/*
 * Builds JSF SelectItem arrays for drop-down lists from three sources: service systems from
 * ServiceSystemSvc, deployed container nodes from the common data adapter, and business entries
 * from a UDDI processor. Each getter queries its source afresh on every call and keeps no state
 * between calls. A null or empty result gives an empty array rather than null.
 */
package com.dc.esb.monitor.view.monitor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.uddi.Processor.IUDDIProcessor;
import com.dc.esb.monitor.view.uddi.Processor.UDDIProcessor;
import com.dc.esb.monitor.view.uddi.Processor.databean.BusinessBean;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.List;

import javax.faces.model.SelectItem;

public class DictionaryBeans {

	static MyLog logger = MyLogHelper.getFactory().getLog(DictionaryBeans.class);
	 
	public SelectItem[] getChannels() {
		SelectItem[] channels = null;
		
		// Each service system's name becomes both the value and the label of its item.
		List<ServiceSys> realchannels = new ServiceSystemSvc().getServiceSystemListIgnoreNode(true);
		if(realchannels == null|| realchannels.size() == 0){
			channels = new SelectItem[0];
			return channels;
		}
		
		channels = new SelectItem[realchannels.size()];
		for(int i = 0 ; i< realchannels.size();i++){
			 channels[i] = new SelectItem(realchannels.get(i).getName());
		}
		return channels;
	}
	
	public SelectItem[] getInContainers() {
		SelectItem[] ins = new SelectItem[0];
		int i=0;
		try{
			List<Node> nodes = Util.getCommonDataAdpt().getNodesList();
			if(nodes!=null){
				// temp is sized for every node, but only in-nodes are stored, counted by i.
				// Example: 5 nodes of which 2 are in-nodes fill temp[0..1], and the loop below
				// copies just those 2 into an exact-size array.
				SelectItem[] temp = new SelectItem[nodes.size()];
				for (Node item : nodes) {
					if (Node.isInNode(item.getType())) {
						temp[i] = new SelectItem(item.getLocation());
						i++;
					}
				}
				ins = new SelectItem[i];
				for(int j=0; j<i; j++)
					ins[j] = temp[j];
			}
		} catch (AdminServiceException e1) {
			logger.debug("查询部署的容器名称时出现异常");
			logger.error(e1);
		}

		return ins;
	}
	
	public SelectItem[] getDepts() {
		
		SelectItem[] depts = new SelectItem[0];
		int i=0;
		IUDDIProcessor processor = UDDIProcessor.createInstance();
		List<BusinessBean> list = processor.getBusinessInfos();
		
		if(list!=null){
			depts = new SelectItem[list.size()];
			for (BusinessBean item : list) {
				// The business key is the submitted value and the name is the displayed label.
				depts[i] = new SelectItem(item.getKey(),item.getName());
				i++;
			}
		}
		return depts;
	}
}
