/*
 * Adds or removes service control entries, each a service id and channel id pair, in the
 * ServiceControlManager singleton from a packed console message. The "method" field selects
 * removal when it is "delete"; any other value, or no method at all, adds. The reply is the UTF-8
 * bytes of "success".
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.ServiceControlManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class LoadServiceControlInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceControlInvoker.class);

    /**
     * Allows up to five retries in the inherited run logic.
     */
    public LoadServiceControlInvoker() {
        super.setMaxRetryCount(5);
        super.setRetry(true);
    }

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {

        NewConvertUtil util = new NewConvertUtil();
        CompositeData cd = util.unpack(body);
        // The null checks let a missing method field fall through to the add branch instead of
        // failing.
        String method = (cd != null && cd.getField("method") != null) ? cd.getField("method").strValue() : null;

        // The array key is spelled "serviceConctrols" and must match the sender. A missing array
        // or a null unpack result changes nothing and still answers success.
        if (cd != null && cd.getArray("serviceConctrols") != null) {
            Array array = cd.getArray("serviceConctrols");
            int size = array.size();
            if (log.isInfoEnabled()) {
                log.info("服务控制数据共:" + size);
            }
            for (int i = 0; i < size; i++) {
                CompositeData tCd = array.getStruct(i);
                String serviceId = tCd.getField("serviceId").strValue();
                String channelId = tCd.getField("channelId").strValue();
                if ("delete".equals(method)) {
                    ServiceControlManager.getInstance().removeServiceControl(serviceId, channelId);
                    log.debug("删除服务控制数据[" + channelId + "-->" + serviceId + "]");
                } else {
                    ServiceControlManager.getInstance().addServiceControl(serviceId, channelId);
                    log.debug("增加服务控制数据[" + channelId + "-->" + serviceId + "]");
                }
            }
        }
        try {
            return "success".getBytes("utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
