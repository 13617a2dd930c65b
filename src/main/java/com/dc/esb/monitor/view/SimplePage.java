/*
 * Holds a page path, its previous and next page paths and an ICEfaces DataPaginator, all set
 * through constructors or setters without checks.
 */
package com.dc.esb.monitor.view;

import com.icesoft.faces.component.datapaginator.DataPaginator;

public class SimplePage {
	protected String pagePath ;

	protected String previousPage ;
	
	protected String nextPage ;

	/**
	 * No constructor sets this; it stays null until setDataPaginator is called.
	 */
	private DataPaginator dataPaginator;

	public SimplePage() {
		
	}
	
	public String getPagePath() {
		return pagePath;
	}

	public SimplePage(String pagePath, String previousPage, String nextPage) {
		super();
		this.pagePath = pagePath;
		this.previousPage = previousPage;
		this.nextPage = nextPage;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	/**
	 * Leaves previousPage and nextPage null.
	 */
	public SimplePage(String pagePath) {
		super();
		this.pagePath = pagePath;
	}

	public String getPreviousPage() {
		return previousPage;
	}

	public void setPreviousPage(String previousPage) {
		this.previousPage = previousPage;
	}

	public String getNextPage() {
		return nextPage;
	}

	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}

	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}
}
