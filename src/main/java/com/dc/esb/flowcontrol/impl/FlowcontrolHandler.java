/*
 * Routes each message from the JMS listener according to its headers. Admin messages whose
 * sub-type is one of six configuration commands go to the admin manager. A token-monitor admin
 * message goes to TokenMonitorInvoker. Everything else is treated as a token request: the bytes
 * are converted to Properties, processed by the shared token dispatch, and the reply is converted
 * back to UTF-8 bytes.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.invoker.TokenMonitorInvoker;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.flowcontrol.interfaces.ITokenManageDispatch;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

public class FlowcontrolHandler implements IServiceHandler {
    
    private static MyLog log = MyLogHelper.getFactory().getLog(FlowcontrolHandler.class);
    public byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders) {
    	// Header comparisons ignore case; a null header set skips both admin branches.
    	if (addHeaders != null
                && "ADMIN_MESSAGE".equalsIgnoreCase(addHeaders
                    .getProperty("MXSD_MSG_TYPE")) && ("UPDATE_PROP_SVC".equalsIgnoreCase(addHeaders
                    .getProperty("MXSD_ADMIN_SUB_TYPE")) || "LOGCONFIG_UPDATE_COMMAND"
                    .equalsIgnoreCase(addHeaders.getProperty("MXSD_ADMIN_SUB_TYPE"))|| "UPDATE_SERVICE_CHANNEL_SYSTEM"
                    .equalsIgnoreCase(addHeaders.getProperty("MXSD_ADMIN_SUB_TYPE"))|| "REGISTER_LOOP"
                    .equalsIgnoreCase(addHeaders.getProperty("MXSD_ADMIN_SUB_TYPE"))|| "UNREGISTER_LOOP"
                    .equalsIgnoreCase(addHeaders.getProperty("MXSD_ADMIN_SUB_TYPE"))|| "RELOAD_LOOP"
                    .equalsIgnoreCase(addHeaders.getProperty("MXSD_ADMIN_SUB_TYPE")))) {
            if (log.isInfoEnabled()) {
                log.info("流控服务器更新配置文件");
            }

            return ManagerFactory.getManager().process(msg, addHeaders);
        }
        if (addHeaders != null
                && "ADMIN_MESSAGE".equalsIgnoreCase(addHeaders.getProperty("MXSD_MSG_TYPE"))
                && "TOKEN_MONIOTR_INVOKER".equalsIgnoreCase(addHeaders
                    .getProperty("MXSD_ADMIN_SUB_TYPE"))){
			// If the invoker throws, the exception is printed and the message falls through to the
			// token path below.
			try {
				return new TokenMonitorInvoker().invoke(msg);
			} catch (AdminServiceException e) {
				e.printStackTrace();
			}
        }
    
		// A conversion failure leaves props null, and null is still passed to process.
		Properties props = null;
		try {
			props = TokenTools.packProps(msg);
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
	             log.error("FlowcontrolHandler byte to Properties error ", e);
			}
		}

        ITokenManageDispatch dispatch = TokenManageDispatchImp.getInstance();       
        Properties replyProps = dispatch.process(props);
        
        // Stays null, and is returned as null, if converting the reply fails.
        byte[] bytes = null;
		try {
			bytes = TokenTools.unpackProps(replyProps, "UTF-8");
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
	             log.error("FlowcontrolHandler Properties to byte error ", e);
			}
		}       
		return bytes;
    }
    
   
}
