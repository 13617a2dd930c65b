package com.dc.esb.log.db.impls.database;

import java.util.List;

/**
 * One condition on a column: a comparison expression ($gte, $lte, $ne, $search, $in ..., or null for
 * plain equality) and its values.
 */
public class IConditions {
	String exp;
	/**
	 * Both fields are package-visible and start null; for plain equality exp stays null.
	 */
	List<Object> values;

	public String getExp() {
		return exp;
	}
	public void setExp(String exp) {
		this.exp = exp;
	}
	public List<Object> getValues() {
		return values;
	}
	public void setValues(List<Object> values) {
		this.values = values;
	}
}
