package com.dc.esb.storeforward.mould;

import com.dc.esb.monitor.view.CommonValidator;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Timestamp;

/**
 * Serializable store-and-forward message record. The content may be held as a Blob, as a byte
 * array, or both, and the two are set separately.
 */
public class Orimessage implements Serializable {
	
	/**
	 * The fixed serialVersionUID keeps serialized instances readable only while the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String mesPrcocessid;

	private Blob content;

	private String subjectid;

	private String pubjourid;

	private String publisher;
	
	private String esbjourid;

	private String serviceid;

	private String rollbacksericeid;

	private String subscribers;

	private int transinterval;

	private int maxtranscounts;

	private Timestamp savetime;
	
	private String location;

	/**
	 * The defaults "DISABLE" and "STORED" hold only for the no-argument constructor. The full
	 * constructor overwrites them, even with null.
	 */
	private String callbackstatus = "DISABLE";

	private String messagestatus = "STORED";
	
	// 消息内容，以byte[]形式存储
	private byte[] contentArr;
	
	// 进入时间
    private long enterTime;

	public Orimessage() {
	}

	/**
	 * This constructor leaves contentArr null and enterTime 0.
	 */
	public Orimessage(String id, String mesPrcocessid, Blob content, String subjectid,
			String pubjourid, String publisher, String esbjourid, String serviceid, 
			String rollbacksericeid, String subscribers, int transinterval,
			int maxtranscounts, Timestamp savetime, String location, String callbackstatus, 
			String messagestatus) {
		super();
		this.id = id;
		this.mesPrcocessid = mesPrcocessid;
		this.content = content;
		this.subjectid = subjectid;
		this.pubjourid = pubjourid;
		this.publisher = publisher;
		this.esbjourid = esbjourid;
		this.serviceid = serviceid;
		this.rollbacksericeid = rollbacksericeid;
		this.subscribers = subscribers;
		this.transinterval = transinterval;
		this.maxtranscounts = maxtranscounts;
		this.savetime = savetime;
		this.location = location;
		this.callbackstatus = callbackstatus;
        this.messagestatus = messagestatus;
	}
    
    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }
    
    public long getEnterTime() {
        return this.enterTime;
    }

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the mesPrcocessid
	 */
	public String getMesPrcocessid() {
		return mesPrcocessid;
	}

	/**
	 * @param mesPrcocessid
	 *            the mesPrcocessid to set
	 */
	public void setMesPrcocessid(String mesPrcocessid) {
		this.mesPrcocessid = mesPrcocessid;
	}
	
	/**
	 * @return the content
	 */
	public Blob getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(Blob content) {
		this.content = content;
	}

	/**
	 * @return the subjectid
	 */
	public String getSubjectid() {
		return subjectid;
	}

	/**
	 * @param subjectid
	 *            the subjectid to set
	 */
	public void setSubjectid(String subjectid) {
		this.subjectid = subjectid;
	}

	/**
	 * @return the pubjourid
	 */
	public String getPubjourid() {
		return pubjourid;
	}

	/**
	 * @param pubjourid
	 *            the pubjourid to set
	 */
	public void setPubjourid(String pubjourid) {
		this.pubjourid = pubjourid;
	}

	/**
	 * @return the publisher
	 */
	public String getPublisher() {
		return publisher;
	}

	/**
	 * @param publisher
	 *            the publisher to set
	 */
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * @return the serviceid
	 */
	public String getServiceid() {
		return serviceid;
	}

	/**
	 * @param serviceid
	 *            the serviceid to set
	 */
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	/**
	 * @return the rollbacksericeid
	 */
	public String getRollbacksericeid() {
		return rollbacksericeid;
	}

	/**
	 * @param rollbacksericeid
	 *            the rollbacksericeid to set
	 */
	public void setRollbacksericeid(String rollbacksericeid) {
		this.rollbacksericeid = rollbacksericeid;
	}

	/**
	 * @return the subscribers
	 */
	public String getSubscribers() {
		return subscribers;
	}

	/**
	 * @param subscribers
	 *            the subscribers to set
	 */
	public void setSubscribers(String subscribers) {
		this.subscribers = subscribers;
	}

	/**
	 * @return the transinterval
	 */
	public int getTransinterval() {
		return transinterval;
	}

	/**
	 * @param transinterval
	 *            the transinterval to set
	 */
	public void setTransinterval(int transinterval) {
		this.transinterval = transinterval;
	}

	/**
	 * @return the maxtranscounts
	 */
	public int getMaxtranscounts() {
		return maxtranscounts;
	}

	/**
	 * @param maxtranscounts
	 *            the maxtranscounts to set
	 */
	public void setMaxtranscounts(int maxtranscounts) {
		this.maxtranscounts = maxtranscounts;
	}

	/**
	 * @return the savetime
	 */
	public Timestamp getSavetime() {
		return savetime;
	}

	/**
	 * @param savetime
	 *            the savetime to set
	 */
	public void setSavetime(Timestamp savetime) {
		this.savetime = savetime;
	}

	/**
	 * @return the callbackstatus
	 */
	public String getCallbackstatus() {
		return callbackstatus;
	}

	/**
	 * @param callbackstatus
	 *            the callbackstatus to set
	 */
	public void setCallbackstatus(String callbackstatus) {
		// A value that CommonValidator.isNull reports as null is ignored, so the previous status,
		// such as the "DISABLE" default, is kept.
		if(!CommonValidator.isNull(callbackstatus)){
			this.callbackstatus = callbackstatus;
		}
	}

	/**
	 * @return the messagestatus
	 */
	public String getMessagestatus() {
		return messagestatus;
	}

	/**
	 * @param messagestatus
	 *            the messagestatus to set
	 */
	public void setMessagestatus(String messagestatus) {
		// Unlike setCallbackstatus, this stores any value, including null.
		this.messagestatus = messagestatus;
	}

	public String getEsbjourid() {
		return esbjourid;
	}

	public void setEsbjourid(String esbjourid) {
		this.esbjourid = esbjourid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * The output leaves out id, content, contentArr, savetime and enterTime, so large content is
	 * never rendered.
	 */
	public String toString(){
		 StringBuffer str= new StringBuffer();
		 str.append("mesPrcocessid:" + mesPrcocessid + "\n");
		 str.append("subjectid:" + subjectid + "\n");
		 str.append("pubjourid:" + pubjourid + "\n");
		 str.append("publisher:" + publisher + "\n");
		 str.append("esbjourid" + esbjourid + "\n");
		 str.append("serviceid:" + serviceid + "\n");
		 str.append("rollbacksericeid:" + rollbacksericeid + "\n");
		 str.append("subscribers:" + subscribers + "\n");
		 str.append("transinterval:" + transinterval + "\n");
		 str.append("maxtranscounts:" + maxtranscounts + "\n");
		 str.append("location:" + location + "\n");
		 str.append("callbackstatus:" + callbackstatus + "\n");
		 str.append("messagestatus:" + messagestatus + "\n");
		return str.toString();
	}

	/**
	 * 设置消息内容
	 * @param contentArr 消息内容到byte[]
	 */
	public void setContentArr(byte[] contentArr) {
		// The array reference is stored as given, so later changes by the caller show through
		// getContentArr.
		this.contentArr = contentArr;
	}

	/**
	 * 获取消息内容，以byte[]形式返回
	 * @return 消息内容
	 */
	public byte[] getContentArr() {
		return contentArr;
	}

}
