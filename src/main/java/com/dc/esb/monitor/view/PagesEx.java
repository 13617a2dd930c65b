/*
 * Pages variant for paged DataBean lists shown with an ICEfaces DataPaginator, ten rows per page
 * unless changed. It keeps the query bean, the loaded beans and the selected ones. Edit is enabled
 * only for exactly one selection, and delete for at least one.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.List;

import javax.faces.event.ActionEvent;

public class PagesEx extends Pages{
	private DataPaginator dataPaginator;
	private int pageSize = 10;

	protected DataBean queryBean;
	protected DataBean dataBean;
    protected List<DataBean> dataBeans;
    protected List<DataBean> selectedDataBeans;

	public PagesEx() {
	}
	
	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	public DataBean getQueryBean() {
		return queryBean;
	}

	public List<DataBean> getDataBeans() {
		return dataBeans;
	}

	public boolean getEditDisabled() {
		// Needs selectedDataBeans set, because a null list throws NullPointerException here.
		return selectedDataBeans.size() != 1;
	}

	public boolean getDeleteDisabled() {
		return selectedDataBeans.size() == 0;
	}
	public void confirmDelete(ActionEvent ev) {
		// With nothing selected, confirmation does not start and no message is shown.
		if (selectedDataBeans != null && selectedDataBeans.size() > 0) {
			ConfirmBean.setExecutor(this);
		}
	}
}
