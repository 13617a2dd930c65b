/*
 * Detects and handles expired InnerMessage entries in a queue that is handed to TimeOutController
 * through the constructor, by overriding two of its hooks. isTimeOut reads the "sendtime" and
 * "timeout" application headers as millisecond numbers and compares the elapsed time against the
 * timeout. processTimeOutMsg marks the message's headers as an error and sends it through
 * MiddleOperationClient, using the "MXSD_FROM" and "MXSD_TO" header values as the service names.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.communication.TimeOutController;
import com.renribex.interfaces.esb.UnknowServiceException;

import java.util.Collection;
import java.util.Properties;

public class ReqQueueTimeOutScanner extends
    TimeOutController<InnerMessage>
{
    private MyLog log = MyLogHelper.getFactory().getLog(ReqQueueTimeOutScanner.class);
    
    public ReqQueueTimeOutScanner(Collection<InnerMessage> queue)
    {
        super(queue);
    }

    /* 
     * <p>
     * Method name : isTimeOut<br>
     * Description :  判断消息是否超时
     * </p>
     */
    @Override
    protected boolean isTimeOut(InnerMessage msg)
    {
        String sendT = msg.getAppHeaders().getProperty(
            "sendtime");
        String timeout = msg.getAppHeaders().getProperty(
            "timeout");
        // -1 marks a header that is absent or blank, and a failed parse also leaves it at -1
        // because the exception is swallowed below.
        long _s = -1L;
        long _t = -1L;
        try {
            if (sendT != null && sendT.trim().length() > 0)
                _s = Long.parseLong(sendT);
            if (timeout != null && timeout.trim().length() > 0)
                _t = Long.parseLong(timeout);
        }
        catch (Throwable ignored) {
        }
        // A message missing either header, or carrying a non-numeric one, is never reported as
        // timed out.
        if (_s == -1L || _t == -1L) {
            
            return false;
        }
        // Strictly greater than: with sendtime 1000 and timeout 500, the check is false at now
        // 1500 (elapsed 500) and true at 1501.
        if ((System.currentTimeMillis() - _s) > _t) {
            if (log.isDebugEnabled())
                log.debug("Message with header "
                    + msg.getAppHeaders()
                    + " timeout!");
            return true;
        }
        else
            return false;
    }
    
    /* 
     * <p>
     * Method name : processTimeOutMsg<br>
     * Description : 处理消息超时
     * </p>
     */
    @Override
    protected void processTimeOutMsg(InnerMessage msg)
    {
        if (log.isDebugEnabled())
            log.debug("Process timeout message!");
        
        Properties appHeaders = msg.getAppHeaders();
        String fromServiceName = appHeaders
            .getProperty("MXSD_FROM");
        String serviceName = appHeaders.getProperty("MXSD_TO");
        // These writes change the message's own header Properties, and that same object is passed
        // as the last argument to send.
        appHeaders.setProperty(
            "MXSD_MSG_TYPE",
            "MXSD_TYPE_ERROR");
        appHeaders.setProperty(
            "MXSD_ERROR_MSG",
            "Timeout error!");
        
        try {
            MiddleOperationClient.newInstance().send(
                fromServiceName,
                serviceName,
                msg,
                0L,
                appHeaders);
        }
        catch (UnknowServiceException e) {
            
            e.printStackTrace();
            log.error("Process Timeout message failed.", e);
        }
        if (log.isDebugEnabled())
            log.debug("Process timeout message finish!");
    }
    
}
