/*
 * Handles a service-version update request by decoding the body as a DataSerializable and reading
 * its guidtype and UpdateType properties. The reply is a serialized DataSerializable whose
 * TokenKeywords.MESSAGE property is set to "success" before the request is read.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ServiceVersionUpdateInvoker implements ICompInvoker {
    static MyLog log = MyLogHelper.getFactory().getLog(ServiceVersionUpdateInvoker.class);

    public byte[] invoke(byte[] body, Properties envrionment) throws AdminServiceException {
        // The reply carries only this message; nothing from the request is copied into it.
        DataSerializable ret = new DataSerializable();
        ret.setProperty(TokenKeywords.MESSAGE, "success");
        DataSerializable entity = DataSerializable.toObject(body);
        String guidType = entity.getProperty("guidtype");
        String updateType = entity.getProperty("UpdateType");
        if (guidType.equals("update")) {
            if (updateType.equals("service")) {
                // single service version update is not implemented
            }
            if (updateType.equals("services")) {
                // multiple service version update is not implemented
            }
        }
        return DataSerializable.toBytes(ret);
    }
}
