/*
 * Holds one transaction record as strings, plus lists of ExtParam, OptParam and Param. Most
 * setters normalise input by trimming and turning null into an empty string, while the label
 * getters map stored codes such as "1" or "0" to display text. valueCopy pushes this bean's record
 * fields into another TransQueryDataBean. equals and hashCode key on esbFlowNo alone, so two
 * records with the same flow number count as one in sets and maps.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

public class TransQueryDataBean extends DataBean {
    /**
     * Starts as "" and is replaced through its setter only by a trimmed non-null value; equals and
     * hashCode rely on it being non-null.
     */
    @Expose
    private String esbFlowNo = "";
    @Expose
    private String esbServiceFlowNo = "";
    @Expose
    private String FlowStepId = "";
    @Expose
    private String esbServSequ = "";
    @Expose
    private String ReqFlowNo = "";
    @Expose
    private String RespFlowNo = "";
    @Expose
    private String ServiceType = "";
    @Expose
    private String operstamp = "";
    @Expose
    private String LocationId = "";
    @Expose
    private String logicchannel = "";
    @Expose
    private String ServiceId = "";
    @Expose
    private String RespStatus = "";
    @Expose
    private String RespCode = "";
    @Expose
    private String RespMsg = "";
    /**
     * Unlike the other record strings it starts as null, until setPkgContent runs and turns null
     * into "".
     */
    @Expose
    private String PkgContent = null;
    /**
     * Stored as given, without trimming, and left out of valueCopy.
     */
    @Expose
    private String Finall_RespStatus = "";
    @Expose
    private String serviceFlow = "";
    public List<ExtParam> getExtmsg() {
        return extmsg;
    }

    public void setExtmsg(List<ExtParam> extmsg) {
        this.extmsg = extmsg;
    }

    public List<OptParam> getOptmsg() {
        return optmsg;
    }

    public void setOptmsg(List<OptParam> optmsg) {
        this.optmsg = optmsg;
    }

    /**
     * optMessage and extMessage use Param, while extmsg and optmsg use this package's ExtParam and
     * OptParam; all four are separate fields and none is copied by valueCopy.
     */
    @Expose
        private Param optMessage;
    @Expose
        private List<Param> extMessage;
    @Expose
        private List<ExtParam> extmsg;
    @Expose
    private List<OptParam>optmsg;

    public Param getOptMessage() {
        return optMessage;
    }

    public void setOptMessage(Param optMessage) {
        this.optMessage = optMessage;
    }

    public List<Param> getExtMessage() {
        return extMessage;
    }

    public void setExtMessage(List<Param> extMessage) {
        this.extMessage = extMessage;
    }

    public String getFinall_RespStatus() {
        return Finall_RespStatus;
    }

    public void setFinall_RespStatus(String finallRespStatus) {
        Finall_RespStatus = finallRespStatus;
    }

    public TransQueryDataBean() {
    }

    public String getEsbFlowNo() {
        return esbFlowNo;
    }

    /**
     * The value must be non-null: trim on null throws NullPointerException and leaves the field
     * unchanged. setEsbServiceFlowNo below behaves the same way.
     */
    public void setEsbFlowNo(String value) {
        this.esbFlowNo = value.trim();
    }

    public String getEsbServiceFlowNo() {
        return esbServiceFlowNo;
    }

    public void setEsbServiceFlowNo(String value) {
        this.esbServiceFlowNo = value.trim();
    }

    public String getFlowStepId() {
        return FlowStepId;
    }

    public void setFlowStepId(String value) {
        // Null becomes "all" here rather than "", so a cleared step id reads back as "all" and
        // getFlowStepIdLabel then yields "".
        if (value == null) value = "all";
        FlowStepId = value.trim();
    }

    public String getEsbServSequ() {
        return esbServSequ;
    }

    public void setEsbServSequ(String value) {
        if (value == null) value = "";
        esbServSequ = value.trim();
    }

    public String getReqFlowNo() {
        return ReqFlowNo;
    }

    public void setReqFlowNo(String value) {
        if (value == null) value = "";
        ReqFlowNo = value.trim();
    }

    public String getRespFlowNo() {
        return RespFlowNo;
    }

    public void setRespFlowNo(String value) {
        if (value == null) value = "";
        RespFlowNo = value.trim();
    }

    public String getServiceType() {
        return ServiceType;
    }

    public void setServiceType(String value) {
        if (value == null) value = "";
        ServiceType = value.trim();
    }

    public String getOperstamp() {
        return operstamp;
    }

    public void setOperstamp(String value) {
        if (value == null) value = "";
        operstamp = value.trim();
    }

    public String getLocationId() {
        return LocationId;
    }

    public void setLocationId(String value) {
        if (value == null) value = "";
        LocationId = value.trim();
    }

    public String getLogicchannel() {
        return logicchannel;
    }

    public void setLogicchannel(String value) {
        if (value == null) value = "";
        logicchannel = value.trim();
    }

    public String getServiceId() {
        return ServiceId;
    }

    public void setServiceId(String value) {
        if (value == null) value = "";
        ServiceId = value.trim();
    }

    /**
     * Returns a label, not the stored code. "0", or an already translated "失败", gives "失败";
     * anything else, including "" and "1", gives "成功". Matching "失败" lets the getter's own output
     * round-trip: setRespStatus(getRespStatus()) on a "0" record stores "失败", which still reads as
     * "失败" here, though getRespStatusLabel then gives "".
     */
    public String getRespStatus() {
        if (RespStatus.equals("0") || "失败".equals(RespStatus)) return "失败";
        return "成功";
    }

    public void setRespStatus(String value) {
        if (value == null) value = "";
        RespStatus = value.trim();
    }

    public String getRespCode() {
        return RespCode;
    }

    public void setRespCode(String value) {
        if (value == null) value = "";
        RespCode = value.trim();
    }

    public String getRespMsg() {
        return RespMsg;
    }

    public void setRespMsg(String value) {
        if (value == null) value = "";
        RespMsg = value.trim();
    }

    public String getPkgContent() {
        return PkgContent;
    }

    public void setPkgContent(String value) {
        // Null becomes "", so after this call PkgContent is no longer null.
        if (value == null) value = "";
        PkgContent = value.trim();
    }

    public String getServiceFlow() {
        return serviceFlow;
    }

    /**
     * Stored as given, without the trim and null handling of the other record setters; serviceFlow
     * and the lower-case serviceflow further down are distinct fields.
     */
    public void setServiceFlow(String serviceFlow) {
        this.serviceFlow = serviceFlow;
    }

    private String FlowStepIdLabel = "";
    private String ServiceTypeLabel = "";
    private String RespStatusLabel = "";

    public String getFlowStepIdLabel() {
        String result = "";
        // Each check trims and compares on its own. The codes "1" to "4" exclude each other, so at
        // most one assignment happens, and any other value, such as "all", returns "".
        if (FlowStepId.trim().equals("1")) {
            result = "前端接收";
        }
        if (FlowStepId.trim().equals("2")) {
            result = "后端发送";
        }
        if (FlowStepId.trim().equals("3")) {
            result = "后端响应";
        }
        if (FlowStepId.trim().equals("4")) {
            result = "前端响应";
        }
        return result;
    }

    public String getServiceTypeLabel() {
        String result = "";
        if (ServiceType.equals("1")) {
            result = "简单服务";
        }
        if (ServiceType.equals("2")) {
            result = "组合服务";
        }
        return result;
    }

    /**
     * Stricter than getRespStatus: only "0" and "1" map to text, so "" gives "" here, while
     * getRespStatus gives "成功" for it.
     */
    public String getRespStatusLabel() {
        String result = "";
        if (RespStatus.equals("0")) {
            result = "失败";
        }
        if (RespStatus.equals("1")) {
            result = "成功";
        }
        return result;
    }

    private String respResultLabel="";
    /**
     * Treats every code except "0" as success, so "" gives "成功"; unlike getRespStatus, a stored
     * "失败" also gives "成功" here.
     */
    public String getRespResultLabel() {
        String result = "";
        if (!"0".equals(RespStatus)) {
            result = "成功";
        } else {
            result = "失败";
        }
        return result;
    }

    /**
     * Decides by the last character of RespStatus: "1" or "21" give "成功", while "0", "10" and ""
     * give "失败".
     */
    public String getFinall_RespStatusLabel() {
        String result = "";
        if (RespStatus.endsWith("1")) {
            result = "成功";
        } else {
            result = "失败";
        }
        return result;
    }

    public String getRespResultStyle() {
        String result = "";
        // Returns "color:black" when either the status or the code is null or empty, and ""
        // otherwise; for example, status "1" with code "" gives "color:black".
        if ((RespStatus == null || "".equals(RespStatus)) || (RespCode == null || "".equals(RespCode))) {
            result = "color:black";
        }
        return result;
    }

    /**
     * These dates and respResult are plain holders with no normalisation. respResult starts as
     * "all", and none of the three is copied by valueCopy.
     */
    private Date startDate;
    private Date endDate;
    private String respResult = "all";

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date value) {
        this.startDate = value;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date value) {
        this.endDate = value;
    }

    public String getRespResult() {
        return respResult;
    }

    public void setRespResult(String value) {
        this.respResult = value;
    }

    /**
     * Copies from this bean into the argument, not the other way round. The cast runs first, so an
     * argument of another type throws ClassCastException before the superclass copy. Record
     * strings, serviceFlow and type are copied; Finall_RespStatus, the message lists, the dates,
     * respResult and the extendkey group keep their values on the target.
     */
    public void valueCopy(DataBean dataBean) {
        TransQueryDataBean bean = (TransQueryDataBean) dataBean;
        super.valueCopy(dataBean);
        bean.esbFlowNo = this.esbFlowNo;
        bean.esbServiceFlowNo = this.esbServiceFlowNo;
        bean.FlowStepId = this.FlowStepId;
        bean.esbServSequ = this.esbServSequ;
        bean.ReqFlowNo = this.ReqFlowNo;
        bean.RespFlowNo = this.RespFlowNo;
        bean.ServiceType = this.ServiceType;
        bean.operstamp = this.operstamp;
        bean.LocationId = this.LocationId;
        bean.logicchannel = this.logicchannel;
        bean.ServiceId = this.ServiceId;
        bean.RespStatus = this.RespStatus;
        bean.RespCode = this.RespCode;
        bean.RespMsg = this.RespMsg;
        bean.PkgContent = this.PkgContent;
        bean.serviceFlow=this.serviceFlow;
        bean.type=this.type;
    }
    /**
     * type is copied by valueCopy. The five fields after it mirror ExtParam and OptParam but are
     * independent of the extmsg and optmsg lists and are not copied.
     */
    @Expose
    private String type;
    @Expose
    private String extendkey ;
    @Expose
    private String extendvalue ;
    @Expose
    private String preflowno;
    @Expose
    private String postflowno;
    @Expose
    private String serviceflow;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtendkey() {
        return extendkey;
    }

    public void setExtendkey(String extendkey) {
        this.extendkey = extendkey;
    }

    public String getExtendvalue() {
        return extendvalue;
    }

    public void setExtendvalue(String extendvalue) {
        this.extendvalue = extendvalue;
    }

    public String getPreflowno() {
        return preflowno;
    }

    public void setPreflowno(String preflowno) {
        this.preflowno = preflowno;
    }

    public String getPostflowno() {
        return postflowno;
    }

    public void setPostflowno(String postflowno) {
        this.postflowno = postflowno;
    }

    public String getServiceflow() {
        return serviceflow;
    }

    public void setServiceflow(String serviceflow) {
        this.serviceflow = serviceflow;
    }

    public void setRespStatusLabel(String respStatusLabel) {
        RespStatusLabel = respStatusLabel;
    }

    public void setRespResultLabel(String respResultLabel) {
        this.respResultLabel = respResultLabel;
    }

    /**
     * Equality is by esbFlowNo only; null or a non-TransQueryDataBean is never equal. hashCode is
     * overridden to match.
     */
    public boolean equals(Object obj){
        if (!(obj instanceof TransQueryDataBean)) return false;
        return ((TransQueryDataBean)obj).getEsbFlowNo().equals(this.getEsbFlowNo());
    }

    public int hashCode(){
        return this.getEsbFlowNo().hashCode();
    }

}
