/*
 * Plain data holder with the same fields as ClassifyBean, but built from Param_ and DataTable_ and
 * with unsynchronized accessors; ClassifyBean's copy constructor reads it. Only preflowno,
 * postflowno, serviceflow and extend carry Gson's Expose mark, so a Gson instance set to require
 * that mark serializes just those four. ID, name, description and location, which the copy also
 * reads, come from SuperModelObject_.
 */
package com.dc.esb.monitor.view.monitor.journalClassify;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ClassifyBean_ extends SuperModelObject_ {

    /**
     * Both tables must be set before this object is handed to ClassifyBean, whose copy constructor
     * reads their data without a null check.
     */
    public DataTable_ optionalList;
    public DataTable_ extendsList;

    /**
     * Same starting string as ClassifyBean, so a copy keeps it unless it was changed here.
     */
    private String maxlen = "524288";

    private String journalOptional;
    private String journalExtends;

    @Expose
    private String preflowno;
    @Expose
    private String postflowno;
    @Expose
    private String serviceflow;
    /**
     * May stay null; the copy turns a null extend into an empty list.
     */
    @Expose
    private List<Param_> extend;

    private String decription;

    public DataTable_ getOptionalList() {
        return optionalList;
    }

    public void setOptionalList(DataTable_ optionalList) {
        this.optionalList = optionalList;
    }

    public DataTable_ getExtendsList() {
        return extendsList;
    }

    public void setExtendsList(DataTable_ extendsList) {
        this.extendsList = extendsList;
    }

    public String getMaxlen() {
        return maxlen;
    }

    public void setMaxlen(String maxlen) {
        this.maxlen = maxlen;
    }

    public String getJournalOptional() {
        return journalOptional;
    }

    public void setJournalOptional(String journalOptional) {
        this.journalOptional = journalOptional;
    }

    public String getJournalExtends() {
        return journalExtends;
    }

    public void setJournalExtends(String journalExtends) {
        this.journalExtends = journalExtends;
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

    public List<Param_> getExtend() {
        return extend;
    }

    public void setExtend(List<Param_> extend) {
        this.extend = extend;
    }

    public String getDecription() {
        return decription;
    }

    public void setDecription(String decription) {
        this.decription = decription;
    }
}
