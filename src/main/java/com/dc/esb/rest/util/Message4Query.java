package com.dc.esb.rest.util;

import java.util.List;

/**
 * The answer to a REST query: the number of rows and the rows.
 */
public class Message4Query {

	private int total;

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
