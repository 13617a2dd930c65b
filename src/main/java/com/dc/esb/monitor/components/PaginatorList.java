package com.dc.esb.monitor.components;

import java.util.ArrayList;

/**
 * A list that is read page by page. It holds the paging state (page size, page count, current
 * page and index, the total result size and how long the last load took); subclasses load the
 * rows, and get(index) is the index across all results.
 */
public class PaginatorList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 10; zero or a negative size makes every page empty.
	 */
	protected int pageSize = 10;

	protected int pageCount;

	protected int resultSize;

	protected int currentIndex;

	/**
	 * Pages count from 1.
	 */
	protected int currentPage = 1;

	protected long cost;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getResultSize() {
		return resultSize;
	}

	public void setResultSize(int resultSize) {
		this.resultSize = resultSize;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public long getCost() {
		return cost;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	/**
	 * The rows of page i, counted from 1, read through get so that a subclass loads them.
	 */
	public ArrayList<E> getPage(int i) {
		ArrayList<E> page = new ArrayList<E>();
		// Page 3 with size 10 starts at index 20 and covers 20 to 29; i must be 1 or more, or get
		// receives a negative index.
		int start = (i - 1) * pageSize;
		// Stops at size(), so the last page may be short and a page past the end is empty.
		for (int index = start; index < start + pageSize && index < size(); index++) {
			page.add(get(index));
		}
		return page;
	}
}
