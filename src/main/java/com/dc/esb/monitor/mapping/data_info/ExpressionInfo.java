/*
 * Holds a named expression tied to a single activity, or to a from/to pair of activities, as a
 * serializable value object. The no-argument constructor leaves every field null for the setters
 * to fill in.
 */
package com.dc.esb.monitor.mapping.data_info;

import java.io.Serializable;

public class ExpressionInfo implements Serializable{
	private String name;
	private String activityID;
	private String fromID; //用于标识From
	private String toID;   //用于标识To
	private String expr;
	public ExpressionInfo(String name, String activityID, String expr){
		this.name = name;
		this.activityID = activityID;
		this.expr = expr;
	}
	/**
	 * activityID is set to fromID here so code that reads only activityID still finds the source.
	 * The setters change the two fields independently afterwards.
	 */
	public ExpressionInfo(String name, String fromID, String toID, String expr) {
		this.name = name;
		this.activityID = fromID;
		this.fromID = fromID;
		this.toID = toID;
		this.expr = expr;
	}
	
	public ExpressionInfo(){
		
	}

	public String getFromID() {
		return fromID;
	}
	public String getToID() {
		return toID;
	}
	public String getExpr() {
		return expr;
	}
	public String getActivityID() {
		return activityID;
	}
	public String getName(){
		return name;
	}
	public void setExpr(String strexpr){
		expr = strexpr;
	}
	public void setActivityID(String actid){
		activityID = actid;
	}
	public void setFromID(String fromid) {
		fromID = fromid;
	}
	
	/**
	 *  方法: setToID 
	 *  功能: 设置toID 
	 *  参数: @param toID to活动的id 
	 *  结果: 无
	 */ 
	public void setToID(String toID) {
		this.toID = toID;
	}
	public void setName(String name){
		this.name = name;
	}
	
}
