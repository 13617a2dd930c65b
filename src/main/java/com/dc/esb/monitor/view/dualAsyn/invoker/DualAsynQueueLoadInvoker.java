/*
 * Lets a dual-asynchronous client fetch its own node configuration as XML. The node is found by
 * the location in the MXSD_DISTINCT_FROM header. Its toConfigXML output is returned as UTF-8, and
 * an unknown location yields null.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * 双异步协议，客户端拉取当前节点的配置
 */
public class DualAsynQueueLoadInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DualAsynPropertiesLoadInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        String location = headers.getProperty("MXSD_DISTINCT_FROM");
        DualAsynNodeSvc svc = new DualAsynNodeSvc();
        // headers must be non-null; the body is not used.
        NodeInfo node = svc.getDualAsynNodeByLocation(location);

       try {
           // A null reply means no node is registered for this location.
           if (node == null) {
               return null;
           }
           String config = node.toConfigXML();
           if (log.isDebugEnabled()) {
               log.debug(config);
           }
           return config.getBytes("UTF-8");
       } catch(UnsupportedEncodingException e) {
           e.printStackTrace();
           if (log.isErrorEnabled()) {
               log.error(e);
           }
           return null;
       }
    }
}
