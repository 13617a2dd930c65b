/*
 * Holds one database operation log record for the monitor view, plus the date range used to query
 * such records. The Date setters keep the text time fields in step: setting startDate or endDate
 * also writes operTime or endOperTime as formatted text, so callers that fill dates need not set
 * the strings. The operation user is normalised so that both null and the literal text "null" read
 * back as an empty string. There are two identifier pairs: getOperId/setOperId use the ID field
 * from the parent class, while getId/setId use the id field declared here.
 */
package com.dc.esb.monitor.view.dblog;

import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DBLogBean extends DataObject implements IDaoObject {
	
	 @Expose
	    private String operTable;
	    @Expose
	    private String operUser;
	    @Expose
	    private String operType;
	    @Expose
	    private String operTime;
	    @Expose
	    private String operSql;   
	    @Expose
	    private String operParam;
	    
		private String endOperTime;
	  
	    private Date startDate;
	    
	    private Date endDate;
	    
	    protected int MXSD_TEMPVAR_RESULTSIZE;
	 
	protected String id;

	/**
	 * @return the operTable
	 */
	public String getOperTable() {
		return operTable;
	}

	/**
	 * @param operTable the operTable to set
	 */
	public void setOperTable(String operTable) {
		this.operTable = operTable;
	}

	/**
	 * @return the operUser
	 */
	public String getOperUser() {
		// A real null and the text "null" both come back as "", so a view shows a blank rather
		// than the word null.
		if(operUser== null || "null".equals(operUser))
			return "";
		return operUser;
	}

	/**
	 * @param operUser the operUser to set
	 */
	public void setOperUser(String operUser) {
		// The same rule applies on write, so after this setter the field holds "" instead of null.
		if(operUser== null || "null".equals(operUser))
			this.operUser = "";
		else
			this.operUser = operUser;
	}

	/**
	 * @return the operType
	 */
	public String getOperType() {
		return operType;
	}

	/**
	 * @param operType the operType to set
	 */
	public void setOperType(String operType) {
		this.operType = operType;
	}

	/**
	 * @return the operTime
	 */
	public String getOperTime() {
		return operTime;
	}

	/**
	 * @param operTime the operTime to set
	 */
	public void setOperTime(String operTime) {
		this.operTime = operTime;
	}

	/**
	 * @return the operSql
	 */
	public String getOperSql() {
		return operSql;
	}

	/**
	 * @param operSql the operSql to set
	 */
	public void setOperSql(String operSql) {
		this.operSql = operSql;
	}

	/**
	 * @return the operParam
	 */
	public String getOperParam() {
		return operParam;
	}

	/**
	 * @param operParam the operParam to set
	 */
	public void setOperParam(String operParam) {
		this.operParam = operParam;
	}

	/**
	 * @return the endOperTime
	 */
	public String getEndOperTime() {
		return endOperTime;
	}

	/**
	 * @param endOperTime the endOperTime to set
	 */
	public void setEndOperTime(String endOperTime) {
		this.endOperTime = endOperTime;
	}
	
	
	public String getOperId() {
		return ID;
	}

	public void setOperId(String operId) {
		this.ID = operId;
	}

	/**
	 * This is the JVM default zone, the same zone the SimpleDateFormat in the date setters formats
	 * in.
	 */
	public TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		// A null date is stored but leaves operTime untouched, so an earlier text value survives.
		if(this.startDate != null){
			// The pattern gives zero-padded 24-hour text with the date part first, e.g. five past
			// nine in the morning ends in "09:05:00".
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.setOperTime(sf.format(startDate));
		}
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
		// Same rule as setStartDate: a null date leaves endOperTime as it was.
		if(this.endDate != null){
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.setEndOperTime(sf.format(endDate));
		}
	}
	@Override
	public void setMXSD_TEMPVAR_RESULTSIZE(int MXSD_TEMPVAR_RESULTSIZE) {
		this.MXSD_TEMPVAR_RESULTSIZE = MXSD_TEMPVAR_RESULTSIZE;
	}

	@Override
	public int getMXSD_TEMPVAR_RESULTSIZE() {
		return MXSD_TEMPVAR_RESULTSIZE;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
