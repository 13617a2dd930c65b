/*
 * Answers security-center queries by decoding the request and choosing one of three lookups by its
 * RequestName property. It returns a serialized reply whose MESSAGE property reports the outcome
 * and whose list holds the result. Sessions come from EsbSecurityCenter2 and user security beans
 * from UserSecurityConfig.
 */
package com.dc.esb.security.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.EsbSecurityCenter2;
import com.dc.esb.security.userconfig.UserSecurityConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.Serializable;
import java.util.Properties;

public class SecurityRequestInvoker implements ICompInvoker {
    private static MyLog logger = MyLogHelper.getFactory().getLog(
            SecurityRequestInvoker.class);

    public byte[] invoke(byte[] content, Properties headers)
            throws AdminServiceException {
        DataSerializable response = new DataSerializable();
        // The reply starts as failure, so an unrecognised RequestName still returns a decodable
        // reply with MESSAGE failure and nothing added to its list.
        response.setProperty("MESSAGE", "failure");

        if (logger.isDebugEnabled()) {
            logger.debug("认证中心处理请求，headers=" + headers.toString());
        }
        DataSerializable ds = DataSerializable.toObject(content);
        String requestName = ds.getProperty("RequestName");
        if (requestName.equalsIgnoreCase("GetAllSessions")) {
            response.setProperty("MESSAGE", "success");
            // The cast requires the returned collection to be Serializable at run time, or a
            // ClassCastException escapes.
            response.addToList((Serializable) EsbSecurityCenter2.getInstance().getAllSessions());
        } else if (requestName.equalsIgnoreCase("GetSession")) {
            // RequestParameter carries the session ID to look up.
            String sessionId = ds.getProperty("RequestParameter");
            response.setProperty("MESSAGE", "success");
            response.addToList(EsbSecurityCenter2.getInstance().getSession(sessionId));
        }
        else if (requestName.equalsIgnoreCase("getAllUserSecurityBeans")) {
            response.setProperty("MESSAGE", "success");
            response.addToList((Serializable) UserSecurityConfig.getInstance().getAllUserSecurityBeans());
        }
        
        return DataSerializable.toBytes(response);
    }

}
