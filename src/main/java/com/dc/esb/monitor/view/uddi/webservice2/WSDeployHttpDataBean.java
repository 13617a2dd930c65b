/*
 * Holds the HTTP side of a web service deployment as plain strings: deploy name, UDDI key, URL and
 * channel. WSDeployDataBean creates one, copies its deploy name in, and reads the URL back when
 * showing a deployment.
 */
package com.dc.esb.monitor.view.uddi.webservice2;

import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.view.monitor.DataBean;

public class WSDeployHttpDataBean extends DataBean {
    /**
     * 部署名
     */
    private String deployName = "";
    /**
     * uddiKey
     */
    private String uddiKey = "";
    /**
     * url
     */
    private String url = "";
    /**
     * 渠道
     */
    private String channelId = "";

    public String getDeployName() {
        return deployName;
    }

    public void setDeployName(String deployName) {
        this.deployName = deployName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUddiKey() {
        return uddiKey;
    }

    public void setUddiKey(String value) {
        this.uddiKey = value;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        // A channel that CommonUtil.isNull rejects is stored as "无" instead. Before any call to
        // this setter the field still holds the initial empty string.
        if (CommonUtil.isNull(channelId)) {
            channelId = "无";
        }
        this.channelId = channelId;
    }
}
