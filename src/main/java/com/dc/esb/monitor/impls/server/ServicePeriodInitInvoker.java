/*
 * Reads LocationId from a DataSerializable body and loads that location's service periods through
 * ServicePeriodSvc. It returns a serialized DataSerializable whose MESSAGE is "success", with the
 * period list added. Nothing is caught, so deserialization or lookup errors propagate to the
 * caller.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * 描述:服务查询
 **/
public class ServicePeriodInitInvoker implements ICompInvoker
{
	static MyLog log = MyLogHelper.getFactory().getLog(
			ServicePeriodInitInvoker.class);

	@Override
	public byte[] invoke(byte[] body, java.util.Properties headers)
			throws AdminServiceException
	{
		DataSerializable result = new DataSerializable();
		result.setProperty(TokenKeywords.MESSAGE, "success");
		DataSerializable ds = DataSerializable.toObject(body);
		String locationId = ds.getProperty("LocationId");
		ServicePeriodSvc svc = new ServicePeriodSvc();
		List<ServicePeriod> list = svc.getServicePeriods(locationId);
		// The cast fails with ClassCastException if the returned list's class is not Serializable.
		result.addToList((Serializable) list);
		return DataSerializable.toBytes(result);
	}
}
