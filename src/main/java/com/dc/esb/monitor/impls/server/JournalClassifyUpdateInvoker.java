/*
 * Passes the body and headers unchanged to MoreNodeNotify.notify and returns its reply, or
 * ICompInvoker.FAILED when sending throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.MoreNodeNotify;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class JournalClassifyUpdateInvoker implements ICompInvoker{

	private static final MyLog log = MyLogHelper.getFactory().getLog(JournalClassifyUpdateInvoker.class);
	/**
	 * Sleep time read once when the invoker is built; this value, not the one read again in
	 * invoke, is passed to notify.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		//如果时间是0,使用默认值。
        long time = ESBConfig.getConfig().getSleepTime();
        if(time == 0){
          time = TIME;
        }
		MoreNodeNotify notify = new MoreNodeNotify();
		try {
			return notify.notify(body, headers, TIME);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("[添加服务映射]消息发送失败"+e,e);
			}	
			// Any exception from notify is logged and turned into the FAILED reply.
			return ICompInvoker.FAILED;
		}
	}

}
