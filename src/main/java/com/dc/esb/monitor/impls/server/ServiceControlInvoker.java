/*
 * Handles a service-control admin request in one of two ways depending on the body. When the body,
 * decoded as UTF-8, differs from the current location held by GlobalParam, the raw body and
 * headers are broadcast to every loop of the current node group through ClusterNotifyClient and
 * that reply is returned. Otherwise all service-control records are read and returned packed as an
 * "add" notification. Failures are logged and yield null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceControlSvc;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

/**
 * 描述:服务控制，将消息发送到当前节点群组内的各节点
 **/
public class ServiceControlInvoker  implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceControlInvoker.class);

	/**
	 * Wait time in milliseconds for the cluster broadcast, read from config when the instance is
	 * created; a zero is replaced by 20000 on first use and stays replaced for later calls on the
	 * same instance.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, java.util.Properties headers)  throws AdminServiceException {
        try {
            // A null body fails this test and takes the local branch below, just as a body equal
            // to the current location does.
            if (body != null && !GlobalParam.getInstance().getCurInLoc().equals(new String(body,"utf8"))) {
                if(0 == TIME){
                    //如果没有配默认是20s
                    TIME = 20000 ;
                }
                ClusterNotifyClient client = ClusterNotifyClient.instance();
                try {
                    return client.send(ESBNodeHelper.getCurrentLoopNameList(),body,headers,TIME);
                } catch (Exception ee) {
                    // A failed broadcast is only logged; control falls through to the final return
                    // null.
                    if (log.isErrorEnabled())
                        log.error("\u670d\u52a1\u63a7\u5236\u914d\u7f6e\u53d1\u9001\u5931\u8d25"+ee,ee);
                }
            } else {
                // An empty ServiceControl is passed as the query argument, and the result is
                // packed for the caller instead of being broadcast.
                List<ServiceControl> lst = new ServiceControlSvc().getAllServiceControl(new ServiceControl());
                return new ServiceControlSvc().compressNotifyRequest(lst,"add");
            }
        } catch (Exception e) {
            log.error(e,e);
            return null;
        }

        return null;
	}
}
