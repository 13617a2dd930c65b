/*
 * Holds one forwarding destination from the mapping file: the loop name, the sender type string
 * that picks the transport, and the properties built from the sender element's children.
 */
package com.dc.esb.container.service.forward;

import java.util.Properties;

public class LoopAddress
{
    // loop标识
    private String loopName;

    // 转发协议类型
    private String type;

    // 转发协议类型的配置.
    private Properties senderConf;

    // 构造函数
    public LoopAddress(String loopName, String type, Properties conf)
    {
        this.type = type;
        this.loopName = loopName;
        // The Properties object is kept by reference, not copied.
        senderConf = conf;
    }

    public String getLoopName()
    {
        return loopName;
    }

    public void setLoopName(String loopName)
    {
        this.loopName = loopName;
    }

    public Properties getSenderConf()
    {
        return senderConf;
    }

    public void setSenderConf(Properties senderConf)
    {
        this.senderConf = senderConf;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public String toString()
    {
        return "LoopAddress [loopName=" + loopName + ", senderConf=" + senderConf + ", type=" + type + "]";
    }

}
