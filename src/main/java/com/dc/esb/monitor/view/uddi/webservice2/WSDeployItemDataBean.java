/*
 * Pairs a deploy name with one service name. WSDeployDataBean keeps a list of these for a
 * deployment, and both values default to empty strings.
 */
package com.dc.esb.monitor.view.uddi.webservice2;

import com.dc.esb.monitor.view.monitor.DataBean;

public class WSDeployItemDataBean extends DataBean {
    /**
     * 部署名
     */
    private String deployName = "";
    /**
     * 服务名
     */
    private String serviceName = "";


    public String getDeployName() {
        return deployName;
    }

    public void setDeployName(String deployName) {
        this.deployName = deployName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
