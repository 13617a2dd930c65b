/*
 * Receives messages routed in memory and forwards them, turning any failure into an error message
 * sent back toward the sender. The object-based dispatch reads the reply flag and reply loop from
 * the headers, asks RouterTransferFactory for a transfer and sends through it. If that throws, the
 * exception is wrapped as an ESBException with code "0001", and sendError hands it to _send, which
 * adds error headers and sends through a new MemoryTransfer. Both dispatch methods return null.
 */
package com.dc.esb.container.adaptor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.transfer.impls.MemoryTransfer;
import com.dc.esb.container.router.transfer.impls.RouterTransferFactory;
import com.dc.esb.container.router.transfer.interfaces.RouterTransfer;
import com.renribex.impls.esb.client.util.ErrorHandler;
import com.renribex.interfaces.esb.ESBException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 消息放入内存的监听器
 */
public class MemoryRouterRouterListener implements MemoryRouterIServiceHandler {
    private static MyLog log = MyLogHelper.getFactory().getLog(MemoryRouterRouterListener.class);

    @Override
    public byte[] dispatch(String serviceName, Object msg,
                           Properties appHeaders) {
        boolean isReply = false;
        // appHeaders must be non-null. The reply flag is true only when MXSD_REPLY_TAG equals
        // "true" in any letter case; a missing header or any other value leaves it false.
        String _replyTag = appHeaders.getProperty("MXSD_REPLY_TAG");
        if (_replyTag != null && _replyTag.equalsIgnoreCase("true"))
            isReply = true;
        String replyLoop = appHeaders.getProperty("MXSD_REPLY_LOOP");
        try {
            RouterTransfer transfer = null;
            transfer = RouterTransferFactory.getRouterTransfer(serviceName, replyLoop, isReply);
            transfer.send(serviceName, msg, appHeaders, isReply);
        } catch (Exception e) {
            // Any exception from choosing the transfer or from sending is reported back instead of
            // propagating, so the caller gets null whether the send succeeded or failed.
            sendError(msg, new ESBException("0001", e), appHeaders);
        }
        return null;
    }

    @Override
    public byte[] dispatch(String serviceName, byte[] msg,
                           Properties addHeaders) {
        return null;
    }

    /**
     * The given headers are changed in place before the send. Nothing is sent unless msg is an
     * ESBException. The error always goes to the service named in MXSD_FROM and is flagged as a
     * reply.
     */
    private final void _send(Object mxmsg, Object msg, Properties pro)
            throws JMSException, UnknowServiceException,
            NamingException, IOException, SAXException,
            ParserConfigurationException {
        String fromServiceName = pro.getProperty("MXSD_FROM");
        RouterTransfer transfer = new MemoryTransfer();
        String sError = null;
        // 错误消息总是作为应答发送
        boolean isReply = true;
        if (msg instanceof ESBException) {
            ESBException esbException = (ESBException) msg;
            byte[] statckInfo = ErrorHandler.getStackInfo((Throwable) msg);
            sError = "Error: Location, From: "
                    + pro.getProperty("MXSD_FROM") + ", to: "
                    + pro.getProperty("MXSD_TO") + "\n" + new String(statckInfo);
            pro.put("MXSD_MSG_TYPE", "MXSD_TYPE_ERROR");
            pro.put("MXSD_ERROR_MSG", sError);
            pro.put("MXSD_ERROR_CODE", esbException.getErrorCode());
            // A reply tag on the incoming headers is removed. Without one, MXSD_DISTINCT_FROM is
            // copied into MXSD_DISTINCT_TO, so the error is addressed to the original source.
            if (pro.containsKey("MXSD_REPLY_TAG")) {
                pro.remove("MXSD_REPLY_TAG");
            } else {
                pro.put("MXSD_DISTINCT_TO", pro.getProperty("MXSD_DISTINCT_FROM"));
            }
            transfer.send(fromServiceName, mxmsg, pro, isReply);
        }
    }

    /**
     * Every Throwable raised while sending the error is logged and swallowed, so a failing error
     * path cannot escape from dispatch.
     */
    private void sendError(Object mxmsg, ESBException e, Properties pro) {
        try {
            if (log.isErrorEnabled())
                log.error("Send Error:", e);
            _send(mxmsg, e, pro);

        } catch (Throwable ex) {
            if (log.isErrorEnabled())
                log.error("Error handler fail:", ex);
        }
    }

}
