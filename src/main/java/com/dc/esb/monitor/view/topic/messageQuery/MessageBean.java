/*
 * Value object for one stored published message and its per-subscriber records (subMessageBean).
 * MessageQueryDBImp fills it from database rows. The @Expose annotations mark which fields Gson
 * writes when it is set to skip unannotated fields.
 */
package com.dc.esb.monitor.view.topic.messageQuery;

import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

import java.sql.Blob;
import java.util.List;

public class MessageBean extends DataObject{
	private String id;
	private String mesPrcocessid;
	/**
	 * MessageQueryDBImp never sets the raw content, so it stays null for beans built there.
	 */
	private Blob content;
	private String subjectid;
	@Expose
	private String pubjourid;
	@Expose
	private String publisher;
	@Expose
	private String serviceid;
	private String rollbacksericeid;
	private String subscribers;
	private int transinterval;
	private int maxtranscounts;
	@Expose
	private String savetime;
	/**
	 * Defaults apply only until a setter runs; MessageQueryDBImp always overwrites both from the
	 * row.
	 */
	@Expose
	private String callbackstatus = "DISABLE";
	@Expose
	private String messagestatus = "STORED";
	/**
	 * Left null unless a caller sets it, for example with the list from getAllSubData.
	 */
	@Expose
	private List<SubMessageBean> subMessageBean;
	
	@Override
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMesPrcocessid() {
		return mesPrcocessid;
	}
	public void setMesPrcocessid(String mesPrcocessid) {
		this.mesPrcocessid = mesPrcocessid;
	}
	public Blob getContent() {
		return content;
	}
	public void setContent(Blob content) {
		this.content = content;
	}
	public String getSubjectid() {
		return subjectid;
	}
	public void setSubjectid(String subjectid) {
		this.subjectid = subjectid;
	}
	public String getPubjourid() {
		return pubjourid;
	}
	public void setPubjourid(String pubjourid) {
		this.pubjourid = pubjourid;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getServiceid() {
		return serviceid;
	}
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}
	public String getRollbacksericeid() {
		return rollbacksericeid;
	}
	public void setRollbacksericeid(String rollbacksericeid) {
		this.rollbacksericeid = rollbacksericeid;
	}
	public String getSubscribers() {
		return subscribers;
	}
	public void setSubscribers(String subscribers) {
		this.subscribers = subscribers;
	}
	public int getTransinterval() {
		return transinterval;
	}
	public void setTransinterval(int transinterval) {
		this.transinterval = transinterval;
	}
	public int getMaxtranscounts() {
		return maxtranscounts;
	}
	public void setMaxtranscounts(int maxtranscounts) {
		this.maxtranscounts = maxtranscounts;
	}
	public String getSavetime() {
		return savetime;
	}
	public void setSavetime(String savetime) {
		this.savetime = savetime;
	}
	public String getCallbackstatus() {
		return callbackstatus;
	}
	public void setCallbackstatus(String callbackstatus) {
		this.callbackstatus = callbackstatus;
	}
	public String getMessagestatus() {
		return messagestatus;
	}
	public void setMessagestatus(String messagestatus) {
		this.messagestatus = messagestatus;
	}
	public List<SubMessageBean> getSubMessageBean() {
		return subMessageBean;
	}
	public void setSubMessageBean(List<SubMessageBean> subMessageBean) {
		this.subMessageBean = subMessageBean;
	}
	
}
