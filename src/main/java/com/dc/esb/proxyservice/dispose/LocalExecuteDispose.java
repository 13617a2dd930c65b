package com.dc.esb.proxyservice.dispose;

/**
 * Execute contract that also carries its HeaderInfo through a getter and a setter.
 */
public interface LocalExecuteDispose   extends ExecuteDispose{

    public HeaderInfo getHeaderInfo();

    public void setHeaderInfo(HeaderInfo inheaderInfo);
}
