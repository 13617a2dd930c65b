/*
 * Replaces flow-control dimension priorities from an admin request and saves them. The body is
 * unpacked into properties, and the values of its dimensionInfos map become ordered DimensionBean
 * priorities. The MXSD_FLOW_IS_LOCAL header decides whether these go to the local priority or to
 * the general priority of FlowControlServerManager. The success reply is serialized before the
 * matching save is called.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.invoker.ParameterUpdateInvoker;
import com.dc.esb.flowcontrol.impl.util.DimensionUtil;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.FlowControlServerManager;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 更新流控参数优先级
 *
 */
public class UpdateLocalFlowCtrlDimInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateLocalFlowCtrlDimInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        Properties tokenInfo = null;
        try {
            // An unpacking failure is wrapped in AdminServiceException before any priority is
            // changed.
            tokenInfo = TokenTools.packProps(body);
        } catch (Throwable t) {
            if (log.isErrorEnabled()) {
                log.error("TokenTools.getByteToProperties() error", t);
            }
            throw new AdminServiceException(t);
        }
        Properties result = new Properties();
        // The request must contain dimensionInfos. Only its values are used; the keys are ignored.
        Map dimensionInfos = (Map) tokenInfo.get("dimensionInfos");
        DimensionBean[] dimensionBeans = DimensionUtil.cretaDimensionPriority(dimensionInfos.values());
        String flow_is_local = headers.getProperty("MXSD_FLOW_IS_LOCAL");
        if (flow_is_local != null && flow_is_local.equals("true")) {
            ESBConfig.getConfig().getProperty("cluster.identify");
            // Copies the beans into a new array; a null priority result becomes an empty array for
            // the local setting.
            List<DimensionBean> localDimBean = new ArrayList<DimensionBean>();
            if (dimensionBeans != null) {
                for (DimensionBean db : dimensionBeans) {
                    localDimBean.add(db);
                }
            }
            DimensionBean[] dblist = new DimensionBean[localDimBean.size()];
            DimensionBean[] array = localDimBean.toArray(dblist);
            FlowControlServerManager.getInstance().setLocalPriority(dblist);
        } else {
        	FlowControlServerManager.getInstance().setPriority(dimensionBeans);
        }
        result.put(TokenKeywords.MESSAGE, "success");

        byte[] bytes = null;
        try {
            bytes = TokenTools.unpackProps(result, "UTF-8");
        } catch (Throwable t) {
            if (log.isErrorEnabled()) {
                log.error("TokenTools.getPropertyToByte() error", t);
            }
            throw new AdminServiceException(t);
        }
        // Saving happens after the reply is built, so a serialization error throws with the new
        // priority already set in memory but not saved.
        if (flow_is_local != null && flow_is_local.equals("true")) {
            ParameterUpdateInvoker.saveLocal();
        } else {
            ParameterUpdateInvoker.save();
        }
        return bytes;
    }
}
