/*
 * Contract for judging whether a context's message is a request (REQ) or a response (RES).
 */
package com.dc.esb.container.protocol.bridge.interfaces;

import com.dc.esb.container.core.sclite.IBaseContext;

public interface IMessageReqOrResJudge {
    int REQ = 1;
    int RES = 2;

    int judge(IBaseContext context);
}
