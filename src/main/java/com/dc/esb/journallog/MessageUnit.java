/*
 * Carries one journal log message: its flow step id, header properties, stamp strings, message and
 * buffer bytes, plus SQL parameters added later through setSql_params. Arrays and lists are stored
 * and returned as given, so a change made through a getter's result is seen by every holder.
 */
package com.dc.esb.journallog;

import java.util.List;
import java.util.Properties;

public class MessageUnit {

	private String flowStepId;
	private Properties props; 
	private List<String> stamps;
	private byte[] mesData;
	private byte[] bufData;
	
	/**
	 * Not set by the constructor; null until setSql_params is called.
	 */
	private List<PsPrepare> sql_params;
	
	public MessageUnit(String flowStepId, Properties props, List<String> stamps, byte[] mesData, byte[] bufData) {
		this.flowStepId = flowStepId;
		this.props = props;
		this.stamps = stamps;
		this.mesData = mesData;
		this.bufData = bufData;
	}

	public String getFlowStepId() {
		return flowStepId;
	}

	public void setFlowStepId(String flowStepId) {
		this.flowStepId = flowStepId;
	}

	public Properties getProps() {
		return props;
	}

	public void setProps(Properties props) {
		this.props = props;
	}

	public List<String> getStamps() {
		return stamps;
	}

	public void setStamps(List<String> stamps) {
		this.stamps = stamps;
	}

	public byte[] getMesData() {
		return mesData;
	}

	public void setMesData(byte[] mesData) {
		this.mesData = mesData;
	}

	public byte[] getBufData() {
		return bufData;
	}

	public void setBufData(byte[] bufData) {
		this.bufData = bufData;
	}

	public List<PsPrepare> getSql_params() {
		return sql_params;
	}

	public void setSql_params(List<PsPrepare> sqlParams) {
		sql_params = sqlParams;
	}

	/**
	 * Reads header values by JournalConstants keys; if the constructor got null properties, this
	 * and getFlatDate throw NullPointerException.
	 */
	public String getEsbFlowNo(){
		return props.getProperty(JournalConstants.UNIQUEFLOWNO);
	}
	
	/**
	 * Returns the same array as getMesData.
	 */
	public byte[] getMsgBody(){
		return mesData;
	}
	
	public String getFlatDate(){
		return props.getProperty(JournalConstants.FLATDATE);
	}
}
