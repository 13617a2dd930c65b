/*
 * Turns one inbound frame from an accepted connection into a container context and passes it to
 * the adaptor frame as a reply. It reads a 4-byte context length, decodes that many bytes as UTF-8
 * into the context, and stores the remaining bytes as the original message data. Unlike the frames
 * the proxy sends, these frames have no service-name field.
 */
package com.dc.esb.container.protocol.microservice.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextEncoderFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.messageserver.util.IntByteConvertor;
import com.dalnovex.saturn.runtime.interfaces.protocol.IMsgDealListener;

import java.io.UnsupportedEncodingException;

public class MsgDealListener implements IMsgDealListener {

    private static MyLog log = MyLogHelper.getFactory().getLog(MsgDealListener.class);

    public void dealMsg(byte[] bytes) {
        if (log.isDebugEnabled()) {
            log.debug("开始处理消息");
        }
        IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
        if (frame == null) {
            log.error("无法获取容器运行框架IAdaptorFrame，消息处理失败");
            return;
        }
        // The context is created before the frame is checked, so a malformed frame still creates a
        // context, which is then dropped.
        ITransferableContext context = (ITransferableContext) frame.createContext();

        //报文格式：上下文长度(4) + 上下文 + 消息体
        if (bytes == null || bytes.length < 4) {
            log.error("消息长度不足，消息处理失败");
            return;
        }
        byte[] length = new byte[4];
        System.arraycopy(bytes,0,length,0,4);
        int len = IntByteConvertor.byte2Int(length);
        // Rejects any length that would read past the end; a 20-byte frame accepts lengths 0 to
        // 16, and 16 leaves an empty body.
        if (len < 0 || len > bytes.length - 4) {
            log.error("消息中上下文长度非法，消息处理失败");
            return;
        }
        byte[] ctxBytes = new byte[len];
        System.arraycopy(bytes,4,ctxBytes,0,len);
        String ctx = null;
        try {
            // If decoding failed, ctx would stay null and null would be passed to decodeContext.
            ctx = new String(ctxBytes,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (log.isDebugEnabled()) {
            log.debug("消息中截取上下文为"+ctx);
        }
        ContextEncoderFactory.getContextEncoder().decodeContext(context, ctx);

        // The body is whatever follows the context; a 20-byte frame with length 6 gives a 10-byte
        // body starting at offset 10.
        byte[] msg = new byte[bytes.length-4-len];
        System.arraycopy(bytes,4+len,msg,0,msg.length);
        ContextDataHelper.injectOriginalData(context, msg);
        if (log.isDebugEnabled()) {
            try {
                log.debug(new String(msg,"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The context is flagged with isReply before being passed to the frame, so it is marked as
        // a response and not as a new request.
        context.setLocalizedValue("isReply", true);
        frame.incomming(context, null, 1);
    }

}
