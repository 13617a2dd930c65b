/*
 * Holds one transaction record in lower-case fields, with two families of setters. The camel-case
 * ones, such as setFlowStepId or setRespStatus, trim and replace null; the lower-case ones, such
 * as setFlowstepid or setRespstatus, store the raw value, null included. Reads go through the
 * lower-case getters and the label getters, which turn stored codes into display text. valueCopy
 * pushes the record fields into another instance, and equals and hashCode key on esbflowno alone.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

public class TransQueryDetailDataBean extends DataBean
{
    /**
     * Only setEsbflowno writes it, with no trimming or null handling, so it may hold null or
     * surrounding spaces.
     */
    @Expose
  private String esbflowno = "";
  @Expose
  private String esbserviceflowno = "";
  @Expose
  private String flowstepid = "";
  @Expose
  private String esbServSequ = "";
  @Expose
  private String ReqFlowNo = "";
  @Expose
  private String RespFlowNo = "";
  @Expose
  private String servicetype = "";
  @Expose
  private String operstamp = "";
  @Expose
  private String locationid = "";
  @Expose
  private String logicchannel = "";
  @Expose
  private String serviceid = "";
  @Expose
  private String respstatus = "";
  @Expose
  private String respcode = "";
  @Expose
  private String respmsg = "";
  /**
   * Starts as null, and setPkgcontent stores any value as given, so readers must allow for null
   * here.
   */
  @Expose
  private String pkgcontent = null;
  /**
   * getFinall_RespStatusLabel calls endsWith on this field, so it must not be set to null through
   * setFinall_RespStatus.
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
     * These lists are separate from the extendkey and serviceflow fields further down and are not
     * copied by valueCopy.
     */
    @Expose
    private List<ExtParam> extmsg;
    @Expose
    private List<OptParam>optmsg;

    public TransQueryDetailDataBean() {
  }

    public String getFinall_RespStatus() {
        return Finall_RespStatus;
    }

    public void setFinall_RespStatus(String finallRespStatus) {
        Finall_RespStatus = finallRespStatus;
    }

    /**
     * Null becomes "all", which getFlowStepIdLabel turns into "".
     */
    public void setFlowStepId(String value) {
        if (value == null) value = "all";
        flowstepid = value.trim();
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

      /**
       * This is the normalising writer for servicetype. setServicetype stores raw, and a null from
       * it makes getServiceTypeLabel throw NullPointerException.
       */
      public void setServiceType(String value) {
        if (value == null) value = "";
        servicetype = value.trim();
    }

    public String getOperstamp() {
    return operstamp;
  }

    public void setOperstamp(String value) {
        if (value == null) value = "";
        operstamp = value.trim();
    }

      /**
       * This is the normalising writer for locationid; setLocationid stores the raw value.
       */
      public void setLocationId(String value) {
        if (value == null) value = "";
        locationid = value.trim();
    }

    public String getLogicchannel() {
    return logicchannel;
  }

    public void setLogicchannel(String value) {
        if (value == null) value = "";
        logicchannel = value.trim();
    }

      /**
       * This is the normalising writer for serviceid; setServiceid stores the raw value.
       */
      public void setServiceId(String value) {
        if (value == null) value = "";
        serviceid = value.trim();
    }

      /**
       * Trims and maps null to ""; setRespstatus stores the raw value, which may be null.
       */
      public void setRespStatus(String value) {
        if (value == null) value = "";
          respstatus = value.trim();
    }

    public String getEsbflowno() {
        return esbflowno;
    }

    public void setEsbflowno(String esbflowno) {
        this.esbflowno = esbflowno;
    }

    public String getEsbserviceflowno() {
        return esbserviceflowno;
    }

    public void setEsbserviceflowno(String esbserviceflowno) {
        this.esbserviceflowno = esbserviceflowno;
    }

    public String getFlowstepid() {
        return flowstepid;
    }

    /**
     * Stores the raw value. A null here makes getFlowStepIdLabel throw NullPointerException when
     * it calls trim.
     */
    public void setFlowstepid(String flowstepid) {
        this.flowstepid = flowstepid;
    }

    public String getServicetype() {
        return servicetype;
    }

    public void setServicetype(String servicetype) {
        this.servicetype = servicetype;
    }

    public String getLocationid() {
        return locationid;
    }

    public void setLocationid(String locationid) {
        this.locationid = locationid;
    }

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getRespstatus() {
        return respstatus;
    }

    public void setRespstatus(String respstatus) {
        this.respstatus = respstatus;
    }

    public String getRespcode() {
        return respcode;
    }

    public void setRespcode(String respcode) {
        this.respcode = respcode;
    }

    public String getRespmsg() {
        return respmsg;
    }

    public void setRespmsg(String respmsg) {
        this.respmsg = respmsg;
    }

    public String getPkgcontent() {
        return pkgcontent;
    }

    public void setPkgcontent(String pkgcontent) {
        this.pkgcontent = pkgcontent;
    }

    public void setFlowStepIdLabel(String flowStepIdLabel) {
        FlowStepIdLabel = flowStepIdLabel;
    }

    public String getServiceFlow() {
        return serviceFlow;
    }

    public void setServiceFlow(String serviceFlow) {
        this.serviceFlow = serviceFlow;
    }

    private String FlowStepIdLabel = "";
    private String ServiceTypeLabel = "";
    private String RespStatusLabel = "";

    public String getFlowStepIdLabel() {
        String result = "";
        // Codes "1" to "4" each map to one label and at most one check matches; any other value,
        // including "all", returns "".
        if (flowstepid.trim().equals("1")) {
            result = "前端接收";
        }
        if (flowstepid.trim().equals("2")) {
            result = "后端发送";
        }
        if (flowstepid.trim().equals("3")) {
            result = "后端响应";
        }
        if (flowstepid.trim().equals("4")) {
            result = "前端响应";
        }
        return result;
    }

    public String getServiceTypeLabel() {
        String result = "";
        // Only "1" and "2" have labels. servicetype must be non-null, since equals is called on
        // it.
        if (servicetype.equals("1")) {
            result = "简单服务";
        }
        if (servicetype.equals("2")) {
            result = "组合服务";
        }
        return result;
    }

    /**
     * Null respstatus, possible through setRespstatus, gives "".
     */
    public String getRespStatusLabel() {
        String result = "";
        if ("0".equals(respstatus)) {
            result = "失败";
        }
        if ("1".equals(respstatus)) {
            result = "成功";
        }
        return result;
    }

    /**
     * Reads Finall_RespStatus rather than respstatus. A value ending in "1", such as "1" or "01",
     * gives "成功"; anything else, including "", gives "失败".
     */
    public String getFinall_RespStatusLabel() {
        String result = "";
        if (Finall_RespStatus.endsWith("1")) {
            result = "成功";
        } else {
            result = "失败";
        }
        return result;
    }

    /**
     * Tolerates null: it returns "color:black" when respstatus or respcode is null or empty, and
     * "" otherwise; for example, status "1" with a null code gives "color:black".
     */
    public String getRespResultStyle() {
        String result = "";
        if ((respstatus == null || "".equals(respstatus)) || (respcode == null || "".equals(respcode))) {
            result = "color:black";
        }
        return result;
    }

    /**
     * These are plain holders with no normalisation. respResult starts as "all", and none of the
     * three is copied by valueCopy.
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
     * Pushes this bean's record fields into the argument. The cast comes first, so a bean of
     * another type throws ClassCastException before the superclass copy, and null values such as a
     * null pkgcontent are copied as null. Finall_RespStatus, extmsg, optmsg, the dates, respResult
     * and the extendkey group keep their values on the target.
     */
    public void valueCopy(DataBean dataBean) {
        TransQueryDetailDataBean bean = (TransQueryDetailDataBean) dataBean;
        super.valueCopy(dataBean);
        bean.esbflowno = this.esbflowno;
        bean.esbserviceflowno = this.esbserviceflowno;
        bean.flowstepid = this.flowstepid;
        bean.esbServSequ = this.esbServSequ;
        bean.ReqFlowNo = this.ReqFlowNo;
        bean.RespFlowNo = this.RespFlowNo;
        bean.servicetype = this.servicetype;
        bean.operstamp = this.operstamp;
        bean.locationid = this.locationid;
        bean.logicchannel = this.logicchannel;
        bean.serviceid = this.serviceid;
        bean.respstatus = this.respstatus;
        bean.respcode = this.respcode;
        bean.respmsg = this.respmsg;
        bean.pkgcontent = this.pkgcontent;
        bean.serviceFlow=this.serviceFlow;
        bean.type=this.type;
    }

    /**
     * type is copied by valueCopy. The five fields after it are independent of the extmsg and
     * optmsg lists and are not copied.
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

    /**
     * Equality is by esbflowno only; a null esbflowno in the argument throws NullPointerException,
     * while null or a foreign type is never equal. hashCode is overridden to match.
     */
    public boolean equals(Object obj){
        if (!(obj instanceof TransQueryDetailDataBean)) return false;
        return ((TransQueryDetailDataBean)obj).getEsbflowno().equals(this.getEsbflowno());
    }

    /**
     * Maps a null esbflowno to 0 and otherwise uses the String hash, so beans equal by esbflowno
     * hash alike.
     */
    public int hashCode(){
        return esbflowno == null ? 0 : esbflowno.hashCode();
    }
}
