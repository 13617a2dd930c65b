/*
 * Pages the parameter list of one `Node` for the parameter sub-pages. The anonymous `DataService`
 * reads the list from the node through `getAll` and inserts new params at its head. The
 * `DataTable` fills itself through that service in `init` and sorts the result. `init` must run
 * before `addNew`, because `addNew` uses the list that `getAll` stored.
 */
package com.dc.esb.monitor.view.configMng.nodeMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;

import java.util.Collections;
import java.util.List;

public class NodeParams extends Pages {
	private Node node;

	/**
	 * Sets the page folder and the first page before `toFirstPage`, which navigates to it.
	 */
	public NodeParams(Node node) {
		this.node = node;
		pagesPath = "/WEB-INF/includes/esbconsole/configMng/nodeMng";
		firstPage = new Page(pagesPath + "/first.jspx");
		toFirstPage();
	}

	@Override
	public DataObject newObject() {
		Param param = new Param();
		param.setNewguy(true);
		return param;
	}

	@Override
	public DataObject getCurObject() {
		if (curObject == null)
			curObject = newObject();
		return curObject;
	}

	@Override
	public Page getAddPage() {
		if (addPage == null) {
			addPage = new Page(pagesPath + "/newpara.jspx");
		}
		return addPage;
	}

	@Override
	public DataService getDataService() {
		if (dataService == null) {
			dataService = new DataService() {
				List<Param> params;

				@Override
				public boolean update(DataObject newObject) {
					// Editing in place needs no service call, so update reports no change.
					return false;
				}

				@Override
				public boolean addNew(DataObject newObject) {
					// Inserts at index 0 of the list last fetched by `getAll`; a call before any
					// `getAll` would find `params` still null.
					params.add(0, (Param) newObject);
					return true;
				}

				@Override
				public void delete(List deleteList) {
					super.delete(deleteList);
				}

				@Override
				public List getAll() {
					params = NodeParams.this.node.getParams();
					return params;
				}
			};
		}
		return dataService;
	}

	@Override
	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				@Override
				protected void init() {
					super.init();
					data = NodeParams.this.getDataService().getAll();
					// The rows are sorted once when the table initialises; later additions go
					// where `addNew` puts them.
					Collections.sort(data);
				}
			};
		}
		return dataList;

	}
}
