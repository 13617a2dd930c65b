/*
 * Applies service-period changes pushed to this client. The request body is decoded into a
 * DataSerializable, and its period list and action are handed to the shared
 * ClientServicePeriodCheck instance.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ClientServicePeriodCheck;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class ServicePeriodUpdateInvoker implements ICompInvoker {
    static MyLog log = MyLogHelper.getFactory().getLog(ServicePeriodUpdateInvoker.class);

    public byte[] invoke(byte[] body, Properties envrionment) throws AdminServiceException {
        // ServicePeriodSvc sends a DataSerializable: the periods as its first element, the action as guidtype.
        DataSerializable ds = DataSerializable.toObject(body);
        List<ServicePeriod> list = (List<ServicePeriod>) ds.getFromList(0);
        String guidType = ds.getProperty("guidtype");
        ClientServicePeriodCheck client = ClientServicePeriodCheck.getInstance();
        // A null or empty list skips the update entirely, so the period check is never called with
        // nothing to apply.
        if (list != null && !list.isEmpty()) {
            client.updateServicePeriod(guidType, list);
        }

        // SUCCESS is returned whether or not an update was applied.
        return ICompInvoker.SUCCESS;
    }
}
