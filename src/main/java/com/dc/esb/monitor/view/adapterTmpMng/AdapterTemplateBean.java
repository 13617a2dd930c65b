/*
 * Validates user-entered adapter template fields and converts them into an AdapterTemplate for the
 * service layer. The page fills the bean through its setters and then calls validate, which
 * returns the message of the first failing check or defers to DataObject. toAdapterTemplate then
 * copies the fields across, taking name and projectid from the inherited DataObject state.
 */
package com.dc.esb.monitor.view.adapterTmpMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class AdapterTemplateBean extends DataObject {
    private static final MyLog log= MyLogHelper.getFactory().getLog(AdapterTemplateBean.class);
    private String adapters;
    private String remark;
    @Expose
    private String type;
    private List<Param> adapterParam;
    /**
     * Starts as an empty list, so toAdapterTemplate passes a non-null list unless the setter was
     * given null.
     */
    private List<BaseSvcParamBean> svcParams = new ArrayList<BaseSvcParamBean>();
    private boolean protocolAdapter = false;

    private String jorunalClassifyid;

    public String getJorunalClassifyid() {
        return jorunalClassifyid;
    }

    public void setJorunalClassifyid(String jorunalClassifyid) {
        this.jorunalClassifyid = jorunalClassifyid;
    }

    public boolean isProtocolAdapter() {
        return protocolAdapter;
    }

    public void setProtocolAdapter(boolean protocolAdapter) {
        this.protocolAdapter = protocolAdapter;
    }

    /**
     * Defaults to the empty string; toAdapterTemplate also maps null to "".
     */
    private String identifyRuleid="";

    public String getIdentifyRuleid() {
        return identifyRuleid;
    }

    public void setIdentifyRuleid(String identifyRuleid) {
        this.identifyRuleid = identifyRuleid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAdapters() {
        return adapters;
    }

    public void setAdapters(String adapters) {
        this.adapters = adapters;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Param> getAdapterParam() {
        return adapterParam;
    }

    public void setAdapterParam(List<Param> adapterParam) {
        this.adapterParam = adapterParam;
    }

    /**
     * Checks run in order and stop at the first failure: the name, then each parameter's name and
     * value, which must be non-null and not blank after trimming. A null adapterParam skips the
     * parameter checks.
     */
    public String validate() {
        if (Util.isNull(name)) {
            return "模板名称不能为空";
        }
        if (adapterParam != null) {
            for (Param p : adapterParam) {
                if (p.getName() == null || p.getName().trim().equals("")) {
                    return "参数名不能为空";
                }
                if (p.getValue() == null || p.getValue().trim().equals("")) {
                    return "参数值不能为空";
                }
                // The value is non-null here because the blank check above ran first; an exact,
                // case-sensitive "BIGFILE" value is rejected unless the parameter is read-only.
                if (p.getValue().equals("BIGFILE") && !p.isReadonly()) {
                    return "BIGFILE在此处为特殊字符禁止使用";
                }
            }
        }
        return super.validate();
    }

    /**
     * projectid, identifyRuleid and jorunalClassifyid are sent as "" when null; the other fields
     * are passed through as they are.
     */
    public AdapterTemplate toAdapterTemplate() {
        AdapterTemplate bean = new AdapterTemplate();
        bean.setProjectid(projectid == null ? "" : projectid);
        bean.setAdapters(adapters);
        bean.setName(name);
        bean.setRemark(remark);
        bean.setType(type);
        bean.setAdapterParam(adapterParam);
        bean.setIdentifyRuleid(identifyRuleid == null ? "" : identifyRuleid);
        bean.setProAdpter(protocolAdapter);
        bean.setBasvcParam(svcParams);
        bean.setJorunalClassifyid(jorunalClassifyid == null ? "" : jorunalClassifyid);
        return bean;
    }

    public void setSvcParams(List<BaseSvcParamBean> svcParams) {
        this.svcParams = svcParams;
    }

    public List<BaseSvcParamBean> getSvcParams() {
        return svcParams;
    }
}
