/*
 * Registers or updates a proxy service from an admin message. The body supplies serviceId and
 * engineConfig, the MXSD_SUB_METHOD header picks add or update on ProxyDeployManager with
 * MXSD_PROJECT as the project, and the service manager is then saved to file. The reply is SUCCESS
 * only when that register or update call returned true.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ProxyDeployManager;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddProxySvcInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddProxySvcInvoker.class);
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		
		String project = headers.getProperty("MXSD_PROJECT");
		boolean result = false;
		NewConvertUtil util =new NewConvertUtil();
		CompositeData root = util.unpack(body);
		
		String serviceId = root.getField("serviceId").strValue();
		String engineConfig = root.getField("engineConfig").strValue();
		String method = headers.getProperty("MXSD_SUB_METHOD");
		//register or update the config to memory
		if(serviceId != null){
			if("add".equalsIgnoreCase(method)){
				result = ProxyDeployManager.getInstance().registerProxyService(serviceId, engineConfig, "installer",project);
			}else if("update".equalsIgnoreCase(method)){
				result = ProxyDeployManager.getInstance().updateProxyService(serviceId, engineConfig, "installer",project);
			}
			//save the config to file
			try {
				((LscServiceManager)ServiceFactory.createDefaultServiceFactory().getServiceManager()).save();
			} catch (ManagementException e) {
				// A save failure is only logged and does not turn a successful register into
				// FAILED.
				log.error(e,e);
			}
		}
		if(result){
			return ICompInvoker.SUCCESS;
		}else{
			return ICompInvoker.FAILED;
		}
	}
}
