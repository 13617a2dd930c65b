/*
 * Holds one sub-message row for the detail page. TopicUtil fills it by letting Gson read the reply
 * after the backend's column names are renamed to these field names, such as publish_journal_no to
 * pubjourid and transmit_time to nexttime. MessageQueryMngBean reads id, messagestatus and
 * defautlNode to pick the row and the node for stop and resend requests.
 */
package com.dc.esb.monitor.view.topic.messageQuery;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.storeforward.mould.Orimessage;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.annotations.Expose;

public class SubMessageBean extends DataObject {
	
	/**
	 * Each instance starts with the storeForward.nodeName setting from ESBConfig; this is the node
	 * that stop and resend requests are addressed to, and an empty value makes them return an
	 * error text without sending.
	 */
	private String defautlNode =ESBConfig.getConfig().getProperty("storeForward.nodeName");
	@Expose
	private String id;
	private Orimessage oriMessage;
	@Expose
	private String subscriber;
	/**
	 * Filled from the reply's transmit_time key.
	 */
	private String nexttime;
	@Expose
	private String pravtime;
	@Expose
	private int transcounts;
	@Expose
	private String responsecode;
	@Expose
	private String responsemesage;
	@Expose
	private String messagestatus;
	
	
	@Expose
	private String pubjourid;
	private String esbjourno;
	@Expose
	private String serviceid;
	@Expose
	private int maxtranscounts;
	@Expose
	private int transinterval;
	@Expose
	private String publisher;

	
	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPubjourid() {
		return pubjourid;
	}

	public void setPubjourid(String pubjourid) {
		this.pubjourid = pubjourid;
	}

	public String getEsbjourno() {
		return esbjourno;
	}

	public void setEsbjourno(String esbjourno) {
		this.esbjourno = esbjourno;
	}

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public int getMaxtranscounts() {
		return maxtranscounts;
	}

	public void setMaxtranscounts(int maxtranscounts) {
		this.maxtranscounts = maxtranscounts;
	}

	public int getTransinterval() {
		return transinterval;
	}

	public void setTransinterval(int transinterval) {
		this.transinterval = transinterval;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Orimessage getOriMessage() {
		return oriMessage;
	}

	public void setOriMessage(Orimessage oriMessage) {
		this.oriMessage = oriMessage;
	}

	public String getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(String subscriber) {
		this.subscriber = subscriber;
	}

	public String getNexttime() {
		return nexttime;
	}

	public void setNexttime(String nexttime) {
		this.nexttime = nexttime;
	}

	public String getPravtime() {
		return pravtime;
	}

	public void setPravtime(String pravtime) {
		this.pravtime = pravtime;
	}

	public int getTranscounts() {
		return transcounts;
	}

	public void setTranscounts(int transcounts) {
		this.transcounts = transcounts;
	}

	public String getResponsecode() {
		return responsecode;
	}

	public void setResponsecode(String responsecode) {
		this.responsecode = responsecode;
	}

	public String getResponsemesage() {
		return responsemesage;
	}

	public void setResponsemesage(String responsemesage) {
		this.responsemesage = responsemesage;
	}

	public String getMessagestatus() {
		return messagestatus;
	}

	public void setMessagestatus(String messagestatus) {
		this.messagestatus = messagestatus;
	}


	public void setDefautlNode(String defautlNode) {
		this.defautlNode = defautlNode;
	}

	public String getDefautlNode() {
		return defautlNode;
	}
	
}
