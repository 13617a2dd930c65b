/*
 * Carries one parsed adapter definition between ConfigParse and ImportIDESvc.saveAdapter. It holds
 * the protocols to register, the channel bean, and flags that choose the save path. isService
 * sends the result to service deployment, and everything else becomes an inbound channel. isLogic
 * drops the protocols from that channel. isProxyService skips contribution deployment and marks
 * the service as PROXY.
 */
package com.dc.esb.monitor.importIDE;

import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.util.ArrayList;
import java.util.List;

public class ParseResult {
    /**
     * Starts empty, so saveAdapter can iterate it even when setProtocols is never called.
     */
    private List<Protocol> protocols = new ArrayList<Protocol>();
    private ChannelBean service;
    private String routerParameter;
    private boolean isProxyService;
    private boolean isService;
    private boolean isLogic;

    public boolean isLogic() {
        return isLogic;
    }

    public void setLogic(boolean isLogic) {
        this.isLogic = isLogic;
    }

    public boolean isService() {
        return isService;
    }

    public void setService(boolean isService) {
        this.isService = isService;
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<Protocol> protocols) {
        this.protocols = protocols;
    }

    public ChannelBean getService() {
        return service;
    }

    public void setService(ChannelBean service) {
        this.service = service;
    }

    public boolean isProxyService() {
        return isProxyService;
    }

    public void setProxyService(boolean proxyService) {
        isProxyService = proxyService;
    }

    public String getRouterParameter() {
        return routerParameter;
    }

    public void setRouterParameter(String routerParameter) {
        this.routerParameter = routerParameter;
    }
}
