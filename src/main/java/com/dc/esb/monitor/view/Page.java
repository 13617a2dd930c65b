package com.dc.esb.monitor.view;

/**
 * One screen of a paged view: the path of its view, and the pages before and after it, so that
 * Pages can walk back and forth along the chain.
 */
public class Page {

	protected String pagePath;

	/**
	 * Null when this is the first page; nextPage is null on the last.
	 */
	protected Page previousPage;

	protected Page nextPage;

	public Page(String pagePath) {
		this.pagePath = pagePath;
	}

	public Page(String pagePath, Page previousPage, Page nextPage) {
		this.pagePath = pagePath;
		this.previousPage = previousPage;
		this.nextPage = nextPage;
	}

	/**
	 * The pages before and after are given by their paths; a null path gives no page.
	 */
	public Page(String pagePath, String previousPage, String nextPage) {
		// The neighbour pages built here are bare. Their own previous and next pages are null, so
		// the chain stops one step away.
		this(pagePath, previousPage == null ? null : new Page(previousPage),
				nextPage == null ? null : new Page(nextPage));
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public Page getPreviousPage() {
		return previousPage;
	}

	public void setPreviousPage(Page previousPage) {
		this.previousPage = previousPage;
	}

	public Page getNextPage() {
		return nextPage;
	}

	public void setNextPage(Page nextPage) {
		this.nextPage = nextPage;
	}
}
