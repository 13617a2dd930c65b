/*
 * Holds one SQL statement together with an ordered list of PsParameter values that callers add,
 * read, remove and clear by index as in a list. Because it is Serializable, the statement and its
 * parameters can travel as one object.
 */
package com.dc.esb.journallog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PsPrepare implements Serializable {

	private static final long serialVersionUID = 3471932420650599368L;

	private List<PsParameter> params = new ArrayList<PsParameter>();

	private String sql;

	public PsPrepare(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public int size() {
		return params.size();
	}

	public void add(PsParameter param) {
		params.add(param);
	}

	public PsParameter get(int index) {
		return params.get(index);
	}

	public PsParameter remove(int index) {
		return params.remove(index);
	}

	public void clear() {
		params.clear();
	}
}
