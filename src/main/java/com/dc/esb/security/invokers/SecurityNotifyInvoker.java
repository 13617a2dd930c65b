/*
 * Handles one-way security notifications by decoding the payload, reading its NotifyName property
 * and applying either a session deletion or a user security setting to the shared EsbAuthServer2
 * instance. It never builds a reply and always returns null.
 */
package com.dc.esb.security.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.EsbAuthServer2;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class SecurityNotifyInvoker implements ICompInvoker {
    private static MyLog logger = MyLogHelper.getFactory().getLog(
            SecurityNotifyInvoker.class);

    public byte[] invoke(byte[] content, Properties headers)
            throws AdminServiceException {
        if (logger.isDebugEnabled()) {
            logger.debug("认证中心处理请求，headers=" + headers.toString());
        }
        DataSerializable ds = DataSerializable.toObject(content);
        String requestName = ds.getProperty("NotifyName");
        // NotifyName is compared case-insensitively and must be present. A name that matches
        // neither check changes nothing.
        if (requestName.equalsIgnoreCase("Logout")) {
            EsbSubject subject = (EsbSubject) ds.getFromList(0);
            EsbAuthServer2.getInstance().updateClientEsbSubject("delete", subject);
        }
        
        if(requestName.equalsIgnoreCase("ConfigUserSecurityBean")) {
        	// The guidtype property is passed through unchanged as the update type, together with
        	// the first list element.
        	String  guidType = ds.getProperty("guidtype");
        	UserSecurityBean userSecurityBean = (UserSecurityBean) ds.getFromList(0);
    		EsbAuthServer2.getInstance().updateClientSecurityBean(guidType, userSecurityBean);
        }
        
        return null;
    }

}
