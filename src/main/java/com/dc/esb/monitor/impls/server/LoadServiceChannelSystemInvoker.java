/*
 * Builds the service systems chosen by the caller's location and packs them, each with its
 * services, into an "add" message. The body is decoded as the location, and isOutContainer picks
 * the flag passed to getServiceSystemList for the current node. For each system found, its
 * services for the current node are collected both by name and as objects and attached to the
 * converted ServiceSystem. The resulting list goes to ServiceSystemPackUtil. Any exception is
 * logged and null is returned.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.cdpackunpack.ServiceSystemPackUtil;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadServiceChannelSystemInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadServiceChannelSystemInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		try {
			ServiceSystemSvc svc = new ServiceSystemSvc();
			// Java accepts utf8 as an alias of the UTF-8 charset.
			String location = new String(body, "utf8");
			List<ServiceSystem> result = new ArrayList<ServiceSystem>();

			// Replaced in both branches below, which differ only in the boolean flag.
			List<ServiceSys> sys=new ArrayList<ServiceSys>();

            if(LocationUtil.isOutContainer(location))
            {
                //本地成外系，本地发送到集群的内系
                sys = svc.getServiceSystemList(false, FacesUtils.getCurrentNode());
            }
            else
            {
                //本地成内系，本地发送到集群的外系
                sys = svc.getServiceSystemList(true, FacesUtils.getCurrentNode());
            }

			for (ServiceSys s : sys)
			{
				List<Service> services = Util.getCommonDataAdpt().getSysServiceForLoad(s.getName(),
						FacesUtils.getCurrentNode());
				List<String> subService = new ArrayList<String>();
				List<Service> subServiceObj = new ArrayList<Service>();

				// Names and objects are appended in the same order, so index i of subService
				// matches index i of subServiceObj.
				for (int i = 0; i < services.size(); i++)
				{
					Service service = services.get(i);
					subService.add(service.getName());
					subServiceObj.add(service);
				}
				ServiceSystem serviceSystem = s.toServiceSystem();
				serviceSystem.setSubService(subService);
				serviceSystem.setSubServiceObj(subServiceObj);
				result.add(serviceSystem);
			}
			// Every system in the list is sent with the same operation, add.
			return new ServiceSystemPackUtil().pack(result, "add");
		}
		catch (Exception e)
		{
			log.error(e,e);
        }
		// Reached only after an exception; callers must handle a null reply.
		return null;
	}

}
