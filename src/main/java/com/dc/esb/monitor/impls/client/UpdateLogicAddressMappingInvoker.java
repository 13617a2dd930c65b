/*
 * Applies logical-to-physical address mappings from a packed request to
 * LogicAddressMappingManager, acting only on entries whose identify equals this node's
 * cluster.identify setting. A method of "delete" (in any case) removes each matching logicUrl, and
 * any other method registers logicUrl against phsicUrl.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateLogicAddressMappingInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UpdateLogicAddressMappingInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try {
			NewConvertUtil convertUtil = new NewConvertUtil();
			CompositeData cd = convertUtil.unpack(body);
			Array array = cd.getArray("mappings");
			// The method field is read before the array is checked, so a request without it raises
			// an exception, and the catch below then returns null rather than FAILED.
			String method=cd.getField("method").strValue();
			
			if (array != null && array.size() > 0) {
				log.debug("更新逻辑地址映射配置数："
						+ array.size());
				int len = array.size();
				for (int i = 0; i < len; i++) {
					CompositeData cd2 = array.getStruct(i);
					String identify = cd2.getField("identify").strValue();
					// Entries meant for other cluster nodes are skipped silently.
					if (identify.equals(ESBConfig.getConfig().getProperty("cluster.identify"))) {
						String logicUrl = cd2.getField("logicUrl").strValue();
						if (!method.equalsIgnoreCase("delete")) {
							String phsicUrl = cd2.getField("phsicUrl").strValue();
							LogicAddressMappingManager.getInstance().registerAddressMapping(logicUrl,
									phsicUrl);
						} else if (method.equalsIgnoreCase("delete")) {
							LogicAddressMappingManager.getInstance().removeAddressMapping(logicUrl);
						}
					}
				}
			}					
			// SUCCESS is returned as well when the mappings array is absent or empty.
			return ICompInvoker.SUCCESS;	
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return null;
		}
	}

}
