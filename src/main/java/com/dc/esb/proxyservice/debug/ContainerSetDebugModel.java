/*
 * Admin command that turns container debugging on or off and points it at a debug server. It
 * parses a "#"-separated UTF-8 body, reads the callback port from a bundled properties file, and
 * starts or stops the callback listener. The outcome comes back as a serialized ResultData, either
 * SUCCESS or ERROR.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 启用调试模式
 */
public class ContainerSetDebugModel implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ContainerSetDebugModel.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

        ResultData rd = new ResultData();
        rd.setResultType("SUCCESS");
        if (body != null && body.length > 0) {
            try {
                String configStr = new String(body, "utf-8");
                // Expected form is "flag#host#port#infoPort", such as "true#host#7776#7778"; fewer
                // fields throw ArrayIndexOutOfBoundsException, which is reported as ERROR.
                String[] configs = configStr.split("#");
                ContainerDebugHandler.DEBUG_MODEL = Boolean.valueOf(configs[0]);
                ContainerDebugHandler.SERVER_IP_ADDRESS = configs[1];
                ContainerDebugHandler.SERVER_PORT = Integer.valueOf(configs[2]);
                ContainerDebugHandler.SERVER_DEBUG_INFO_PORT = Integer.valueOf(configs[3]);

                Properties prop = new Properties();
                // The resource is looked up relative to this class's package; if it is absent the
                // stream is null, loading throws, and the catch reports ERROR.
                prop.load(ContainerSetDebugModel.class.getResourceAsStream("container_debug_config.properties"));

                ContainerDebugHandler.DEBUG_CALL_BACK_PORT = Integer.parseInt(prop.getProperty("DEBUG_CALL_BACK_PORT"));
                // The same flag both enables debug mode and decides whether the listener is
                // started or stopped.
                ContainerDebugHandler.StartCallbackServer(ContainerDebugHandler.DEBUG_MODEL);

            } catch (Exception e) {
                rd.setResultMessage("受控端加载元数据文件失败" + e.getMessage());
                rd.setResultType("ERROR");
            }
        } else {
            rd.setResultMessage("无效的请求报文");
            rd.setResultType("ERROR");
        }
        return rd.toByteArray();
    }
}
