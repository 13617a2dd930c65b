/*
 * Converts a REST store-and-forward model into the internal StoreForwardModel, copying its scalar
 * fields and building provider and consumer service addresses from its inbox and outbox.
 */
package com.dc.esb.rest;

import com.dc.esb.rest.model.StAddressRestModel;
import com.dc.esb.rest.model.StoreForwardModel;
import com.dc.esb.rest.model.StoreForwardRestModel;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.IAddress;

import java.util.ArrayList;

public class ModelTransferUtil {

	public static StoreForwardModel StoreForwardRestModel2StoreForwardModel(
			StoreForwardRestModel s) {
		StoreForwardModel t = new StoreForwardModel();

		t.setType(s.getType());
		t.setNodeId(s.getNodeId());
		t.setLoopId(s.getLoopId());
		t.setLoopName(s.getLoopName());
		t.setLoopIp(s.getLoopIp());

		// Inbox and outbox must both be present with their in addresses set, since getIn results
		// are dereferenced for the service name.
		StAddressRestModel inbox = s.getInbox();
		StAddressRestModel outbox = s.getOutbox();

		// The inbox pair becomes the provider address and the outbox pair the consumer address;
		// each holds one-element in and out lists, and its service name comes from the in address.
		ServiceAddress providerAddress = new ServiceAddress();
		ArrayList<IAddress> in_ins = new ArrayList<IAddress>();
		ArrayList<IAddress> in_out = new ArrayList<IAddress>();
		Address in = inbox.getIn();
		in_ins.add(in);
		in_out.add(inbox.getOut());
		providerAddress.setServiceName(in.getServiceName());
		providerAddress.setInAddress(in_ins);
		providerAddress.setOutAddress(in_out);

		ServiceAddress consumerAddress = new ServiceAddress();
		ArrayList<IAddress> out_ins = new ArrayList<IAddress>();
		ArrayList<IAddress> out_out = new ArrayList<IAddress>();
		Address in2 = outbox.getIn();
		out_ins.add(in2);
		out_out.add(outbox.getOut());
		consumerAddress.setServiceName(in2.getServiceName());
		consumerAddress.setInAddress(out_ins);
		consumerAddress.setOutAddress(out_out);

		t.setProviderAddress(providerAddress);
		t.setConsumerAddress(consumerAddress);
		return t;
	}

}
