/*
 * Returns the identify-rule configuration for the calling container's type and node, packed into
 * bytes by IdentifyRuleMng.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleDBUtil;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleMng;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class LoadIdentifyRuleConfig implements ICompInvoker {

	@Override
	public byte[] invoke(byte[] body, Properties prop) throws AdminServiceException {
				String locationType = (String) prop.get("MXSD_CONTAINER_TYPE");
		String from=prop.getProperty("MXSD_FROM");
		String nodeid=null;
		// MXSD_FROM is split on hyphens, and the first part becomes the node id only when there
		// are exactly two parts. For example "node1-abc" gives node1, while "a-b-c" or a missing
		// header leaves nodeid null.
		if(from!=null){
			String[] split = from.split("-");
			if(split.length==2){
				nodeid=split[0];
			}
		}
		List<IdentifyRuleBean> list = IdentifyRuleDBUtil.queryforinvoker(locationType,nodeid);
		IdentifyRuleMng mng=new IdentifyRuleMng();
		byte[] msg =null;
		try {
			// Any exception while converting or packing is printed and null is returned.
			msg = mng.pack(mng.bean2docment(list));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  msg;
	}
}
