/*
 * Reloads the node properties from the request bytes through Config._reloadProperties and keeps
 * health detection in line with the monitor.switch property. The switch is read before and after
 * the reload, and detection is stopped or started only when its value changes. Any failure,
 * including one in the reload, is logged and answered with FAILED.
 */
package com.dc.esb.dualasyn.admin.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;
import com.dc.esb.dualasyn.impls.config.ClientConfig;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.impls.momclient.HealthDetectImpl;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class UpdatePropInvoker implements ICompInvoker{

	private MyLog log = MyLogHelper.getFactory().getLog(
			UpdatePropInvoker.class);

	@Override
	public byte[] invoke(byte[] request, Properties properties)
			throws AdminServiceException {
		if(log.isInfoEnabled()){
			log.info("开始执行更新通讯机节点参数的命令");
		}
		ByteArrayInputStream in = null;
		try{
			in = new ByteArrayInputStream(request);
			boolean detectOpen = needDetect();
			Config.getInstance()._reloadProperties(in);
	        boolean detectOpenN = needDetect();
	        // Example: switch on before and off after stops the HealthDetectImpl singleton; on
	        // both times or off both times does nothing.
	        if(detectOpen && ! detectOpenN){
	        	HealthDetectImpl.getInstance().stop();
	        }
	        if(! detectOpen && detectOpenN){
	            BindingLauncher.startMonitor();
	        }
			if(log.isInfoEnabled()){
				log.info("执行更新通讯机节点参数的命令完成！");
			}
			return SUCCESS;
		}catch (Throwable e) {
			e.printStackTrace();
			log.error("解析更新通讯机节点参数命令失败！",e);
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return FAILED;
	}
     
	/**
	 * Reads monitor.switch from ClientConfig, defaulting to off; only true or on, in any case,
	 * count as enabled.
	 */
	private boolean needDetect() throws ServerException {
		String switchStr = ClientConfig.getInstance().getProperties()
				.getProperty("monitor.switch", "off");
		boolean detectOpen = switchStr.equalsIgnoreCase("true")
				|| switchStr.equalsIgnoreCase("on");
		return detectOpen;
	}
}
