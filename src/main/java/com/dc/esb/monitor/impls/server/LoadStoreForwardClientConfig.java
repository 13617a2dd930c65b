/*
 * Returns, as UTF-8 JSON, the store-and-forward mailbox addresses for a caller on the out side.
 * When the body reads local_out (in any letter case), each store-forward loop from GlobalNodeSvc
 * gets a mailbox. The mailbox's service name, its out address and its in address become one
 * ServiceAddressModel. Any other location yields the JSON of an empty ServiceAddressListModel
 * whose model list was never set.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.monitor.model.ServiceAddressListModel;
import com.dc.esb.monitor.model.ServiceAddressModel;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class LoadStoreForwardClientConfig implements ICompInvoker {

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		
		// Decoded with the platform default charset, while the reply is encoded as UTF-8.
		String location = new String(body);
		
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		ServiceAddressListModel listModel = new ServiceAddressListModel();
		List<ServiceAddressModel> modelList = new LinkedList<ServiceAddressModel>();
		if(location.equalsIgnoreCase("local_out")){
			List<LoopModel> looplist = nodeSvc.getLoops(GlobalNodeModel.NODE_STOREFORWARD);
			GlobalNodeSvc svc = new GlobalNodeSvc();
			for(LoopModel loop: looplist){
				ServiceAddressModel sm = new ServiceAddressModel();
				ServiceAddress mailbox = svc.createStoreForwardMailBox(loop);
				sm.setServiceName(mailbox.getServiceName());
				List<Address> outBoxList =new ArrayList<Address>();
				List<Address> inBoxList =new ArrayList<Address>();
				// Each list holds exactly one address; the casts throw ClassCastException if the
				// mailbox returns another Address type.
				outBoxList.add((Address) mailbox.getOutAddress());
				inBoxList.add((Address) mailbox.getInAddress());
				sm.setOutBoxList(outBoxList);
				sm.setInBoxList(inBoxList);
				modelList.add(sm);
			}
			listModel.setModelList(modelList);
		}
		
		// Serialized against ServiceAddressListModel.class, so the JSON follows the declared model
		// type.
		String msg = new Gson().toJson(listModel,ServiceAddressListModel.class);
		byte[] resp =null;
		try {
			resp = msg.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Stays null only if UTF-8 encoding failed, which the Java platform rules out.
		return resp;
	}

}
