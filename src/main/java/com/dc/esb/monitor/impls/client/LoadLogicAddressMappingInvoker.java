/*
 * Unpacks a mappings array from the body and registers, in the shared LogicAddressMappingManager,
 * each logical-to-physical URL pair whose identify matches this node's cluster.identify setting;
 * the body is returned unchanged.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.Properties;

public class LoadLogicAddressMappingInvoker extends AbstractAutoRunInvoker {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadLogicAddressMappingInvoker.class);
	
	/**
	 * Sets up retrying with at most three retries and no always-wait for this auto-run task.
	 */
	public LoadLogicAddressMappingInvoker(){
		super.setAlwaysWait(false);
		super.setRetry(true);
	    super.setMaxRetryCount(3);
	}
	
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		CompositeData cd = new NewConvertUtil().unpack(body);
        Array array = cd.getArray("mappings");
        if (array != null && array.size() > 0) {
			log.debug("逻辑地址映射配置数：" + array.size());
			int len = array.size();
			for (int i = 0; i < len; ++i) {
				CompositeData cd2 = array.getStruct(i);
				String identify = cd2.getField("identify").strValue();
				// Entries for other cluster nodes are skipped; if cluster.identify is unset, the
				// property is null, equals returns false and nothing is registered.
				if (identify.equals(ESBConfig.getConfig().getProperty("cluster.identify"))) {
					String logicUrl = cd2.getField("logicUrl").strValue();
					String phsicUrl = cd2.getField("phsicUrl").strValue();
					LogicAddressMappingManager.getInstance().registerAddressMapping(logicUrl,phsicUrl);
				}
			}
		}
		return body;
	}
}
