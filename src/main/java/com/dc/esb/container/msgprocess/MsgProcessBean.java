/*
 * Plain holder for one message processing service's settings, filled and read by MsgProcessManager
 * and handed out by its getBean.
 */
package com.dc.esb.container.msgprocess;

public class MsgProcessBean
{
    private String sid;
    private String msgProcessType;
    private String msgType;
    /**
     * Path of the rule file for this service; beans built by MsgProcessManager.assembleBean get an
     * empty string instead of null when there is no rule, and addConfig replaces it with the full
     * path under the autobak rules directory.
     */
    private String processRule;
    private String cidExpression;
    private String sidExpression;
    /**
     * Fully qualified class name consulted by MsgProcessManager.getServiceImpl only for message
     * types other than 8583, FIX and STANDARD.
     */
    private String processImpl;

    public String getSid ()
    {
        return sid;
    }

    public void setSid ( String sid )
    {
        this.sid = sid;
    }

    public String getMsgProcessType ()
    {
        return msgProcessType;
    }

    public void setMsgProcessType ( String msgProcessType )
    {
        this.msgProcessType = msgProcessType;
    }

    public String getMsgType ()
    {
        return msgType;
    }

    public void setMsgType ( String msgType )
    {
        this.msgType = msgType;
    }

    public String getProcessRule ()
    {
        return processRule;
    }

    public void setProcessRule ( String processRule )
    {
        this.processRule = processRule;
    }

    public String getCidExpression ()
    {
        return cidExpression;
    }

    public void setCidExpression ( String cidExpression )
    {
        this.cidExpression = cidExpression;
    }

    public String getSidExpression ()
    {
        return sidExpression;
    }

    public void setSidExpression ( String sidExpression )
    {
        this.sidExpression = sidExpression;
    }

    public String getProcessImpl ()
    {
        return processImpl;
    }

    public void setProcessImpl ( String processImpl )
    {
        this.processImpl = processImpl;
    }
}
