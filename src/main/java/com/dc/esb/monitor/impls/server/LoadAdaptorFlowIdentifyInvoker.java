/*
 * Returns the stored adapter-flow identification file. The runtime database is queried for the
 * "flowadapter" resource with scope "all", and the blob of the first record is sent back. The body
 * and headers are not read.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class LoadAdaptorFlowIdentifyInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadAdaptorFlowIdentifyInvoker.class);
	private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		//如果时间是0,使用默认值。
        long time = ESBConfig.getConfig().getSleepTime();
        if(time == 0){
          time = TIME;
        }
		List<EsbRuntimeFileOutBean> list = db.getRuntimeResourceAdapterFlow("flowadapter","all");
		if (list != null && list.size() > 0) {
			// Records after the first are ignored.
			return list.get(0).getFileblob();
		}else{
			if(log.isDebugEnabled()){
				log.debug("adaptorflowidentify is not found in db!");
			}
			// A missing record is not an error; the caller gets ICompInvoker.SUCCESS instead of
			// file contents.
			return ICompInvoker.SUCCESS;
		}
	}

}
