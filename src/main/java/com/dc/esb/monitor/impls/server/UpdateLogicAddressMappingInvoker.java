/*
 * Sends a logic-address-mapping update one way to SystemAdminService without waiting for a reply.
 * It returns "success" encoded as UTF-8 once the send returns, or null after logging any
 * exception.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateLogicAddressMappingInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(AddUserDefineInvoker.class);
    private ConsumerClient client;
    /**
     * Read at construction. A zero value becomes 20000 on the first call and stays that way for
     * this instance.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();

    @Override
    public byte[] invoke(byte[] msg, Properties prop) {
        client = ConsumerClient.getInstance();
        if (TIME == 0)
            TIME = 20000;

        try {
            client.sendOneWay("SystemAdminService", msg, TIME, prop);
            return "success".getBytes("utf8");
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("[更新逻辑地址映射配置配置]消息发送失败" + e, e);
        }
        return null;
    }

}
