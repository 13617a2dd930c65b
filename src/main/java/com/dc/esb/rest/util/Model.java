package com.dc.esb.rest.util;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of a paged query as the console's tables read it: the total row count and the rows of
 * the page. Message writes it as it stands ({"total":..,"rows":[..]}).
 */
public class Model {

	/**
	 * Exposed for the same reason as in Message4Query; rows is a raw list.
	 */
	@Expose
	private int total;

	@Expose
	private List rows;

	public Model(int total, List rows) {
		this.total = total;
		this.rows = rows;
	}

	public int getTotal() {
		return total;
	}

	public List getRows() {
		return rows;
	}
}
