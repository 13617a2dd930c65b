package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.view.cluster.noticeresult.NotifyResultBean;


/**
 * One notify result row: what was sent to a location, what came back, and when. It is also read
 * through the paged list.
 */
public class NotifyResult implements IDaoObject {

	private String targetClient;
	private String sourceClient;
	private String id;
	private String command;
	private String location;
	private String responseHeader;
	private String responseMessage;
	private String sendHeader;
	/**
	 * The only field kept as raw bytes; it is not converted to text anywhere here.
	 */
	private byte[] sendMessage;
	private String summary;
	private String time;

	public String getTargetClient() {
		return targetClient;
	}

	public void setTargetClient(String targetClient) {
		this.targetClient = targetClient;
	}

	public String getSourceClient() {
		return sourceClient;
	}

	public void setSourceClient(String sourceClient) {
		this.sourceClient = sourceClient;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(String responseHeader) {
		this.responseHeader = responseHeader;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getSendHeader() {
		return sendHeader;
	}

	public void setSendHeader(String sendHeader) {
		this.sendHeader = sendHeader;
	}

	public byte[] getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(byte[] sendMessage) {
		this.sendMessage = sendMessage;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	/** The count of rows that the paged list (IbatisPaginatorList) reads from its count query. */
	private int MXSD_TEMPVAR_RESULTSIZE;

	public int getMXSD_TEMPVAR_RESULTSIZE() {
		return MXSD_TEMPVAR_RESULTSIZE;
	}

	public void setMXSD_TEMPVAR_RESULTSIZE(int size) {
		MXSD_TEMPVAR_RESULTSIZE = size;
	}

	/**
	 * Copies every field except the row count. The sendMessage array is shared with the bean, not
	 * copied.
	 */
	public NotifyResultBean toNotifyResultBean() {
		NotifyResultBean bean = new NotifyResultBean();
		bean.setID(id);
		bean.setCommand(command);
		bean.setLocation(location);
		bean.setResponseHeader(responseHeader);
		bean.setResponseMessage(responseMessage);
		bean.setSendHeader(sendHeader);
		bean.setSendMessage(sendMessage);
		bean.setSourceClient(sourceClient);
		bean.setSummary(summary);
		bean.setTargetClient(targetClient);
		bean.setTime(time);
		return bean;
	}
}
