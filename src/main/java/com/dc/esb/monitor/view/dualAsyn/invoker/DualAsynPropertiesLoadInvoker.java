/*
 * Returns a node's stored parameters as plain name=value text, one per line, for the node that
 * sent the request. The MXSD_DISTINCT_FROM header names the node, and the body is ignored.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.beans.ParamInfo;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

/**
 * 远程载入 CompNode（节点）参数信息
 */
public class DualAsynPropertiesLoadInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DualAsynPropertiesLoadInvoker.class);
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

        // headers must not be null; a missing header yields a null location that is passed on to
        // the lookup.
        String location = headers.getProperty("MXSD_DISTINCT_FROM");
        DualAsynNodeSvc svc = new DualAsynNodeSvc();
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setLocation(location);
        List<ParamInfo> params = svc.getNodeParams(nodeInfo);
        StringBuffer paramcd = new StringBuffer();
        // Each parameter adds one line, e.g. a=1 and b=2 give "a=1\nb=2\n", and an empty list
        // gives zero bytes. StringBuffer writes a null name or value as the text null.
        for (ParamInfo p : params) {
           paramcd.append(p.getParamName()).append("=").append(p.getParamValue()).append("\n");
        }
        try {
            byte[] rs =  paramcd.toString().getBytes("UTF-8");
            if (log.isDebugEnabled())
                log.debug(paramcd.toString());
            return rs;
        } catch (UnsupportedEncodingException e) {
            // null is returned only if UTF-8 is unsupported.
            e.printStackTrace();
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            return null;
        }
    }
}
