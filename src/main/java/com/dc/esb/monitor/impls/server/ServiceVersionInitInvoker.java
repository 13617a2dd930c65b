/*
 * Returns a serialized DataSerializable whose MESSAGE is "success" and which carries nothing else.
 * The body is deserialized and its LocationId read, and a ServiceVersionSvc is created, but none
 * of these feed the result. So every body that deserializes gets the same reply.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.service.ServiceVersionSvc;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 描述:服务查询
 **/
public class ServiceVersionInitInvoker implements ICompInvoker {
    static MyLog log = MyLogHelper.getFactory().getLog(ServiceVersionInitInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        DataSerializable result = new DataSerializable();
        result.setProperty(TokenKeywords.MESSAGE,"success");
    	DataSerializable ds = DataSerializable.toObject(body);
    	ds.getProperty("LocationId");
     	new ServiceVersionSvc();
        return DataSerializable.toBytes(result);
    }
}
