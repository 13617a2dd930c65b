package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ClientServicePeriodCheck;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.monitor.impls.util.Object2Bytes;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class ServicePeriodUpdateInvoker implements ICompInvoker {
    static MyLog log = MyLogHelper.getFactory().getLog(ServicePeriodUpdateInvoker.class);

    public byte[] invoke(byte[] body, Properties envrionment) throws AdminServiceException {
        List<ServicePeriod> list = (List<ServicePeriod>) Object2Bytes.bytesArray2Object(body);
        String guidType = envrionment.getProperty("MXSD_ACTION");
        ClientServicePeriodCheck client = ClientServicePeriodCheck.getInstance();
        if (list != null && !list.isEmpty()) {
            client.updateServicePeriod(guidType, list);
        }

        return ICompInvoker.SUCCESS;
    }
}
