/*
 * IContionBean implementation holding a column name and its IConditions list. Both constructors
 * are private, so instances are created only inside this class, and the list reference is stored
 * exactly as passed.
 */
package com.dc.esb.log.db.impls.database;

import com.dc.esb.log.db.interfaces.database.IContionBean;

import java.util.List;

public class IDBContionBeanImpl implements IContionBean {

	private String colname;
	private List<IConditions> condis;

	private IDBContionBeanImpl(String colname) {
		this.colname = colname;
	}
	@Override
	public String getColname() {
		return colname;
	}
	
	private IDBContionBeanImpl (String colname,List<IConditions> condis) {
		this.colname = colname;
		this.condis = condis;
	}
	@Override
	public List<IConditions> getCondis() {
		return condis;
	}
	@Override
	public void setColname(String colname) {
		this.colname = colname;
		
	}
	@Override
	public void setCondis(List<IConditions> condis) {
		this.condis = condis;
		
	}

}
