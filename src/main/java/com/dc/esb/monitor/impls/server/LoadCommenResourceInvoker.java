/*
 * Sends a load-common-resource request through ClusterNotifyClient. The body and headers go out
 * together with the loop-name list for the current node, and the client's reply is returned. On
 * any exception the failure is logged and null is returned.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/***
 * 加载公用资源
 **/

public class LoadCommenResourceInvoker implements ICompInvoker{

	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadCommenResourceInvoker.class);
	/**
	 * Sleep time captured when the invoker is built; this is the value passed to send.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		//如果时间是0,使用默认值。
        long time = ESBConfig.getConfig().getSleepTime();
        if(time == 0){
          time = TIME;
        }
		try {
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, TIME);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("[添加服务映射]消息发送失败"+e,e);
			}	
			return null;
		}
	}

}
