/*
 * Pairs a column name with the list of conditions applied to that column in a query.
 */
package com.dc.esb.log.db.interfaces.database;

import com.dc.esb.log.db.impls.database.IConditions;

import java.util.List;

public interface IContionBean {

	public String getColname();
	public void setColname(String colname);
    public List<IConditions> getCondis();
	public void setCondis(List<IConditions> condis);
	    
}
