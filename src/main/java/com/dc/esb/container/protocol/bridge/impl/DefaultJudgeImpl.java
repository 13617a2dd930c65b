/*
 * Classifies a message as request or response by reading the context's original data as text and
 * checking how it ends.
 */
package com.dc.esb.container.protocol.bridge.impl;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.bridge.interfaces.IMessageReqOrResJudge;

public class DefaultJudgeImpl implements IMessageReqOrResJudge {

    public int judge(IBaseContext context) {
        Object obj = ContextDataHelper.drawOriginalObject(context);
        String msg = null;
        if(obj instanceof byte[]) {
            byte[] temp = (byte[])obj;
            // Bytes are decoded with the JVM's default charset. Any original object that is
            // neither byte[] nor String fails the cast below.
            msg = new String(temp);
        } else {
            msg = (String)obj;
        }
        // Messages ending with "000" are treated as responses
        if(msg.endsWith("000")) {
            return RES;
        }
        return REQ;
    }

}
