/*
 * Routes a property update either to a single flow-control loop or through ClusterNotifyClient to
 * the loops GlobalNodeSvc lists for the current node. If MXSD_DISTINCT_TO names local_flowc or
 * local_flowc1, getLoop picks the loop id and the body goes to SystemAdminService there with a
 * fixed 30000 wait. Otherwise the configured sleep time is used. Any exception, including the
 * NullPointerException raised in isFlow when the header is absent, is logged and null is returned.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class UpdatePropInvoker  implements ICompInvoker{
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdatePropInvoker.class);
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        try {
            ClusterNotifyClient cn = ClusterNotifyClient.instance();
            GlobalNodeSvc svc = new GlobalNodeSvc();
            if(isFlow(headers)){
                return ConsumerClient.getInstance().send(getLoop(headers),"SystemAdminService",body,30000L, headers);
            }else{
                return cn.send(svc.getCurrentLoopsName(FacesUtils.getCurrentNode()),body,headers, ESBConfig.getConfig().getSleepTime());
            }
        } catch (Exception e) {
            if(log.isErrorEnabled()) log.error(e,e);
        }
        return null;
    }
    /**
     * Only these two exact target names count as flow targets; any other non-null location takes
     * the cluster-notify path.
     */
    private boolean isFlow(Properties headers){
        String location = headers.getProperty("MXSD_DISTINCT_TO");
        return location.equals("local_flowc") || location.equals("local_flowc1");
    }
    private String getLoop(Properties headers){
        String loop = "";
        String location = headers.getProperty("MXSD_DISTINCT_TO");
        GlobalNodeSvc svc = new GlobalNodeSvc();
        List<LoopModel> currentLoopsInfo = svc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
        // local_flowc selects the first LOOP_FLOW_MASTER loop and local_flowc1 the first
        // LOOP_FLOW_SUBER loop. If no loop of that type exists, the empty string is returned and
        // passed to send as the loop.
        boolean isMaster = location.equals("local_flowc")? true:false;
        for(LoopModel model:currentLoopsInfo){
            if(model.getType().equals(LoopModel.LOOP_FLOW_MASTER)&& isMaster){
                loop = model.getLoopId();
                break;
            }else if(model.getType().equals(LoopModel.LOOP_FLOW_SUBER)&& !isMaster){
                loop = model.getLoopId();
                break;
            }
        }
        return loop;
    }
}
