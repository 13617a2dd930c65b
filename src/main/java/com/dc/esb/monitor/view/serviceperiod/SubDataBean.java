/*
 * One period-expression row: a period type, the expression, and an enabled flag kept in step with
 * the expression. setExpression trims its input and treats null as empty. It then sets isEnabled
 * to "0" for an empty expression and "1" otherwise, overwriting any value set earlier through
 * setIsEnabled.
 */
package com.dc.esb.monitor.view.serviceperiod;

import com.google.gson.annotations.Expose;

/**
 *	该类用表达式添加用
 */
public class SubDataBean {
	@Expose
	private String periodType = "";//1有效时间段,2 有效天,3 有效周,4 有效月,5 有效年，表达式情况
	@Expose
	private String isEnabled = "";// 表达式为空时为0，否则为1
	@Expose
	private String expression = "";//表达式本身

	public SubDataBean() {
		
	}
	
	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType.trim();
	}

	public String getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(String isEnabled) {
		if(isEnabled==null) isEnabled = "";
		this.isEnabled = isEnabled.trim();
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {		
		if(expression==null) expression = "";
		this.expression = expression.trim();
		if("".equals(this.expression)){
			this.isEnabled = "0";
		}else{
			this.isEnabled = "1";
		}
	}

}
