/*
 * Holds the form state for deploying a web service over HTTP, JMS or both, and keeps the
 * comma-separated type string deployType in step with the useHttp and useJms flags. setDeployType
 * turns the string into flags, and updateDeployType turns the flags back into the string, so code
 * that edits the flags must call updateDeployType before reading deployType. The deploy name is
 * pushed down into the nested HTTP and JMS beans. getHttpUrl either returns the HTTP bean's stored
 * URL or builds one from the node of the current location.
 */
package com.dc.esb.monitor.view.uddi.webservice2;

import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.ArrayList;
import java.util.List;

import weblogic.auddi.util.Logger;

public class WSDeployDataBean extends DataBean {
    /**
     * 部署名
     */
    private String deployName = "";
    /**
     * 服务类型 1 http 2 jms 数字用逗号分隔
     */
    private String deployType = "";
    /**
     * 部署节点
     */
    private String locationId = "";
    /**
     * 对应部门Id
     */
    private String department = "";
    /**
     * 用于显示的部门信息
     */
    private String departmentName = "";
    /**
     * 用于显示的Http部署名
     */
    private String httpDeployName = "";
    /**
     * 验证类
     */
    private String securityName = "com.dc.esb.wsautodeployment.rebuild.security.impl.DefaultWebServiceSecurity";
    /**
     * The child beans are created eagerly so setDeployName can always pass its value down; a bean
     * swapped in later through its setter does not receive a name that was already set.
     */
    private WSDeployHttpDataBean httpDataBean = new WSDeployHttpDataBean();
    private WSDeployJmsDataBean jmsDataBean = new WSDeployJmsDataBean();
    private List<WSDeployItemDataBean> wsDeployItems = new ArrayList<WSDeployItemDataBean>();
    private String servletName = "/esb_launcher/esbwebservice/";

    public String getDeployName() {
        return deployName;
    }

    public void setDeployName(String deployName) {
        // Copies the name into the HTTP and JMS beans held at this moment, so both transports
        // report the same deploy name.
        this.deployName = deployName;
        this.httpDataBean.setDeployName(this.deployName);
        this.jmsDataBean.setDeployName(this.deployName);
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
        // A value that CommonUtil.isNull rejects leaves both flags as they were; otherwise both
        // are cleared first and then set again from the tokens.
        if (!CommonUtil.isNull(this.deployType)) {
            // Tokens are compared exactly, so "1,2" sets both flags and "2" sets only useJms,
            // while " 2" with a space or an unknown code such as "3" sets neither.
            String[] array = deployType.split(",");
            this.useHttp = false;
            this.useJms = false;
            for (String item : array) {
                if (item.equals("1")) {
                    this.useHttp = true;
                }
                if (item.equals("2")) {
                    this.useJms = true;
                }
            }
        }
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        // Null becomes an empty string, so after this setter the getter never returns null.
        if (department == null) {
            department = "";
        }
        this.department = department;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String value) {
        if (value == null) {
            value = "";
        }
        this.departmentName = value;
    }

    public WSDeployHttpDataBean getWSDeployHttpDataBean() {
        return this.httpDataBean;
    }

    public void setWSDeployHttpDataBean(WSDeployHttpDataBean httpDataBean) {
        this.httpDataBean = httpDataBean;
    }

    public WSDeployJmsDataBean getWSDeployJmsDataBean() {
        return this.jmsDataBean;
    }

    public void setWSDeployJmsDataBean(WSDeployJmsDataBean jmsDataBean) {
        this.jmsDataBean = jmsDataBean;
    }

    public List<WSDeployItemDataBean> getWSDeployItems() {
        return this.wsDeployItems;
    }

    public void setWSDeployItems(List<WSDeployItemDataBean> wsDeployItems) {
        this.wsDeployItems = wsDeployItems;
    }

    /**
     * These flags are derived from deployType by setDeployType; setting them directly leaves
     * deployType unchanged until updateDeployType runs.
     */
    private boolean useHttp = false;
    private boolean useJms = false;

    public boolean getUseHttp() {
        return this.useHttp;
    }

    public void setUseHttp(boolean value) {
        this.useHttp = value;
    }

    public boolean getUseJms() {
        return this.useJms;
    }

    public void setUseJms(boolean value) {
        this.useJms = value;
    }

    public String getDeployTypeLabel() {
        // Builds a space-separated label that ends with a space: both flags give "http jms ", and
        // neither flag gives an empty string.
        String label = "";
        if (this.useHttp) {
            label += "http ";
        }
        if (this.useJms) {
            label += "jms ";
        }
        return label;
    }

    public String getHttpUrl() {
        String url = "";
        // getIsShow comes from DataBean; when it is true, the URL saved in the HTTP bean is
        // returned, and otherwise a fresh URL is built for the current node.
        if (this.getIsShow()) {
            url = httpDataBean.getUrl();
        } else {
            try {
                // Uses the global current location, not this bean's locationId field, which this
                // local variable shadows.
                String locationId = GlobalParam.getInstance().getCurInLoc();
                NodeSvc nodeSvc = new NodeSvc();
                NodeBean node = nodeSvc.getNode(locationId);
                url = "http://" + node.getIP() + ":" + node.getPort() + this.servletName;
            } catch (AdminServiceException exception) {
                // On an admin service failure the error is logged and the empty string is
                // returned.
                Logger.error(exception);
            }
        }
        return url;
    }

    public String getHttpDeployName() {
        return this.httpDeployName;
    }

    public void setHttpDeployName(String value) {
        this.httpDeployName = value;
    }

    public String updateDeployType() {
        // Rebuilds the string from the flags and stores it without calling setDeployType; for
        // example, both flags give "1,2," and then "1,2" once the last character is cut.
        String deployType = "";
        if (this.useHttp) {
            deployType += "1,";
        }
        if (this.useJms) {
            deployType += "2,";
        }
        if (!CommonUtil.isNull(deployType)) {
            deployType = deployType.substring(0, deployType.length() - 1);
        }
        this.deployType = deployType;
        return deployType;
    }
}
