package com.dc.esb.rest.util;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The answer to a REST query: the number of rows and the rows (exposed: Message writes exposed fields only).
 */
public class Message4Query {

	/**
	 * Both fields are exposed so that Message, which writes exposed fields only, keeps them.
	 */
	@Expose
	private int total;

	@Expose
	private List<?> rows;

	public Message4Query(int total, List<?> rows) {
		this.total = total;
		this.rows = rows;
	}

	public int getTotal() {
		return total;
	}

	public List<?> getRows() {
		return rows;
	}
}
