/*
 * Preloader that starts the parameter collectors and also carries their messages. preload builds
 * the shared ParamTimingGatherManager with this instance as its invoker and starts it when
 * ParamConfig enables gathering. Each collector's invoke call then forwards its body and headers
 * to SystemAdminService through the ConsumerClient.
 */
package com.dc.esb.container.parametermonitor.client;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.parametermonitor.ParamConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ParamGatherInvoker extends AbstractPreLoader implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(ParamGatherInvoker.class);
	private ConsumerClient client;
	ParamTimingGatherManager gatherManager = null;
	/**
	 * 定时从jvm采集的执行命令的超时时间
	 */
	long time = 0;
	public ParamGatherInvoker() {
	}

	

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		byte [] ret = null;
		client = ConsumerClient.getInstance();
		if(null == headers){
			log.error("massage header is null !");
		}
		try {
			// The send timeout comes from the configured sleep time when that is positive,
			// otherwise it is 20000 ms.
			if(ESBConfig.getConfig().getSleepTime()>0){
			time = ESBConfig.getConfig().getSleepTime();
			}else{
			time = 20000;
			}
			client.send("SystemAdminService", body, time, headers);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("节点参数采集执行命令失败:", e);
			}
			
		}
		// Always null; send failures are logged rather than thrown back to the collector.
		return null;
	}
	

	@Override
	public void preload() throws ConfigException {
		gatherManager = ParamTimingGatherManager.getInstance(this);
		if (ParamConfig.getInsance().gather()) {
			gatherManager.startTimingGather();
		}

	}
	
}
