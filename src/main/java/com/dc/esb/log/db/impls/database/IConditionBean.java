/*
 * Mutable holder pairing a column name with its list of IConditions; nothing is checked, so either
 * field may be null.
 */
package com.dc.esb.log.db.impls.database;

import java.util.List;

public class IConditionBean {
	//列名
	String colname;
	List<IConditions> condis;
	
	public String getColname() {
		return colname;
	}
	public void setColname(String colname) {
		this.colname = colname;
	}
	public List<IConditions> getCondis() {
		return condis;
	}
	public void setCondis(List<IConditions> condis) {
		this.condis = condis;
	}
	

}
