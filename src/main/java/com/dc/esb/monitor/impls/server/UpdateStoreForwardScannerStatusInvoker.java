/*
 * Relays a store-forward scanner status change to the loops listed inside the request itself. The
 * body is unpacked into CompositeData, each struct in its loops array supplies a loopName, and the
 * original body is then sent to those loops through the cluster notify client. Any failure yields
 * the FAILED constant rather than null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateStoreForwardScannerStatusInvoker implements ICompInvoker {
	private static final Log log = LogFactory.getLog(UpdateStoreForwardScannerStatusInvoker.class);
	private long TIME = 20000;
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		long time = ESBConfig.getConfig().getSleepTime();
		// Keeps the last nonzero sleep time, but the send below uses the value read on this call.
		if (time != 0) TIME = time;
		try {
			List<String> ls = new ArrayList<String>();
			NewConvertUtil converUtil = new NewConvertUtil();
			CompositeData cd = converUtil.unpack(body);
			Array array = cd.getArray("loops");
			// An empty loops array leaves the target list empty, and that empty list is still
			// passed to send.
			if(array.size() > 0){
				for(int i = 0 ; i < array.size() ; i++){
					CompositeData data = array.getStruct(i);
					ls.add(data.getField("loopName").getValue().toString());
				}
			}
			// The original packed body is forwarded, not a re-encoded copy of the unpacked data.
			return cn.send(ls, body, headers, time);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("UpdateStoreForwardScannerStatusInvoker commiunicate error",e);
			// On failure this returns the FAILED value inherited from ICompInvoker, so callers
			// must check for it rather than for null.
			return FAILED;
		}
	}

}
