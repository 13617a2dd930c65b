package com.dc.esb.monitor.impls.client;

import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.invoker.ParameterUpdateInvoker;
import com.dc.esb.flowcontrol.impl.util.DimensionUtil;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.FlowControlServerManager;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.Properties;

/**
 * 加载流量控制优先级信息
 *
 */
public class LoadFlowControlPriorityInvoker extends AbstractAutoRunInvoker {
    /**
     * An empty body returns null. The console's answer (server.LoadFlowControlPriorityInvoker) is
     * the packed properties of the dimensions, one a row (DIMENSION, PRIORITY, TPYE, USED), read as
     * UpdateLocalFlowCtrlDimInvoker reads them; each is tagged with this node's "identify.node" and
     * the sorted beans are stored as this node's local priority.
     */
    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        String currentNode = ESBConfig.getConfig().getProperty("identify.node");
        try {
            if (body == null || body.length == 0)
                return null;
            DimensionBean[] dimensions = DimensionUtil.cretaDimensionPriority(TokenTools.packProps(body).values());
            if (dimensions != null) {
                for (DimensionBean dimensionBean : dimensions) {
                    dimensionBean.setNodeid(currentNode);
                }
                loadFlowCtrl(dimensions, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * flag true sets the local priority and saves locally. flag false sets the shared priority and
     * uses the general save.
     */
    private void loadFlowCtrl(DimensionBean[] dimensions,boolean flag) {
        FlowControlServerManager instance = FlowControlServerManager.getInstance();
        if (flag) {
            instance.setLocalPriority(dimensions);
            ParameterUpdateInvoker.saveLocal();
        } else {
            instance.setPriority(dimensions);
            ParameterUpdateInvoker.save();
        }
    }
}
