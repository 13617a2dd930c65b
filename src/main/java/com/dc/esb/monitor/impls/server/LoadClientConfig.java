/*
 * Builds the journal mailbox configuration for the client named in the MXSD_FROM header and
 * returns it as UTF-8 JSON. GlobalNodeSvc supplies that location's journal addresses and its loop,
 * and the loop's IP forms the provider URL set on both addresses used. The first address becomes
 * the only inbox entry and the second the only outbox entry of a single ServiceAddressModel; any
 * further entries are ignored.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.monitor.model.ServiceAddressListModel;
import com.dc.esb.monitor.model.ServiceAddressModel;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.Address;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadClientConfig implements ICompInvoker {

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// 获取客户端地址
		String from = headers.getProperty("MXSD_FROM");
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		ServiceAddressListModel listModel = new ServiceAddressListModel();
		List<Address> addresslist = nodeSvc.getJournalAddressByLocation(from);
		LoopModel loop = nodeSvc.getLoopsInfoByID(from);
		String ip = loop.getLoopIp();
		// Both mailboxes point at the loop's IP on the fixed TCP port 4141, whatever provider URL
		// the addresses held before.
		String url = "tcp://" + ip + ":4141";
		if (addresslist != null && addresslist.size() > 1) {
			ServiceAddressModel inAddressModel = new ServiceAddressModel();
			// Entry 0 becomes the inbox and entry 1 the outbox, so the list needs at least two
			// entries; a list with one entry is skipped like an empty one.
			Address address1 = addresslist.get(0);
			address1.setProviderURL(url);
			Address address2 = addresslist.get(1);
			address2.setProviderURL(url);
			ArrayList<Address> inBoxList = new ArrayList<Address>();
			inBoxList.add(address1);
			ArrayList<Address> outBoxList = new ArrayList<Address>();
			outBoxList.add(address2);
			inAddressModel.setInBoxList(inBoxList);
			inAddressModel.setOutBoxList(outBoxList);
			ArrayList<ServiceAddressModel> modelList = new ArrayList<ServiceAddressModel>();
			modelList.add(inAddressModel);
			listModel.setModelList(modelList);
		}
		// With fewer than two addresses, the reply is the JSON of an empty ServiceAddressListModel
		// rather than an error.
		Gson gson = new Gson();
		String msg = gson.toJson(listModel, ServiceAddressListModel.class);
		byte[] resp = null;
		try {
			resp = msg.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null only if UTF-8 encoding fails.
		return resp;
	}
}
