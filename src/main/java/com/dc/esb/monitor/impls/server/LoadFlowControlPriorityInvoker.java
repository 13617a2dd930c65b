/*
 * Builds the flow-control priority list by merging rows read from the token database with
 * dimensions fetched from the flow server. Every entry is a Map stored in one Properties under its
 * index as a string. Database rows take indexes 0 to n-1, and the flow-server dimensions continue
 * from n. The result is encoded with TokenTools as UTF-8.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.TokenDBProFactory;
import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenDBPro;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadFlowControlPriorityInvoker implements ICompInvoker {
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ITokenDBPro dbProImp = TokenDBProFactory.getInstance().getTokenDBPro();
		List<Map<String, String>> list = dbProImp.selectFlowCtrolPriority();
		Properties replyProps = new Properties();
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> dimensionMap = list.get(i);
			// 属性键值对 key：行号 value：该行的数据
			replyProps.put(i + "", dimensionMap);
		}
		GetDimFromFlowServer ffs=GetDimFromFlowServer.getInstance();
		List<MultiFlowCtrlDataBean> dims=ffs.getDim();
		if (dims!=null && dims.size()>0){
			// Starting at list.size() keeps the keys contiguous: with 3 database rows and 2
			// dimensions the keys are "0" to "4".
			Integer index=list.size();
			Map<String, String> dimmap=null;
			for (MultiFlowCtrlDataBean dim:dims){
				dimmap=new HashMap<String, String>();
				dimmap.put("PRIORITY", dim.getPriority().toString());
				dimmap.put("DIMENSION", dim.getDimension());
				// Entries that come from the flow server carry the fixed NODEID "F".
				dimmap.put("NODEID", "F");
				dimmap.put("TPYE", dim.getType().toString());
				dimmap.put("USED", dim.getUsed());
				replyProps.put(index.toString(), dimmap);
				index++;
			}
		}
		byte[] bytes = null;
		try {
			// If encoding fails, bytes stays null and null is returned.
			bytes = TokenTools.unpackProps(replyProps, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}

}
