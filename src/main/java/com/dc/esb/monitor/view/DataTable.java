/*
 * Backs a paged JSF table of DataObject rows. data is set directly or loaded once from the
 * DataService on the first getData, and later calls select, look up and reorder rows in that same
 * list.
 */
package com.dc.esb.monitor.view;

import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class DataTable {

	protected DataService dataService;

	protected List data;

	protected String condition;

	protected DataPaginator dataPaginator;

	public DataTable(List data) {
		this.data = data;
	}

	protected int pageSize = 10;

	/**
	 * init is an empty hook called from this constructor; an override runs before the subclass's
	 * own field initializers.
	 */
	public DataTable() {
		init();
	}

	public void clearSelect() {
		for (Object o : data) {
			((DataObject) o).setCheck(false);
		}
	}

	protected void init() {
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List getData() {
		// Loads only while data is null, so setDataService must come first; after that the same
		// list is returned until setData replaces it.
		if (data == null) {
			data = dataService.getAll();
		}
		return data;
	}

	public List getData(boolean check) {
		if (data == null) {
			data = dataService.getAll();
		}
		for (int i = 0; i < data.size(); i++) {
			DataObject d = (DataObject) data.get(i);
			d.setCheck(check);
		}
		return data;
	}

	public void setDataService(DataService dataService) {
		this.dataService = dataService;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setData(List rawList) {
		data = rawList;
	}

	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}

	/**
	 * Reads data directly, like the lookups below, and does not trigger the lazy load.
	 */
	public List<DataObject> getSelectedItem() {
		List<DataObject> temp = new ArrayList<DataObject>();
		for (int i = 0; i < data.size(); i++) {
			DataObject g = (DataObject) data.get(i);
			if (g.isCheck())
				temp.add(g);
		}
		return temp;
	}

	public DataObject getObjectById(String id) {
		for (int i = 0; i < data.size(); i++) {
			DataObject s = (DataObject) data.get(i);
			// id must be non-null; rows with a null id never match.
			if (id.equals(s.getId()))
				return s;
		}
		return null;
	}
	
	public DataObject getObjectByName(String name) {
		for (int i = 0; i < data.size(); i++) {
			DataObject s = (DataObject) data.get(i);
			if (name.equals(s.getName()))
				return s;
		}
		return null;
	}

	// 将名称包含过滤条件的记录移到列表前部
	public void filter(ActionEvent ev) {
		if (condition == null || "".equals(condition)) {
			return;
		}
		int cursor = 0;
		for (int i = 0; i < data.size(); i++) {
			DataObject svc = (DataObject) data.get(i);
			if (svc.getName().toLowerCase().indexOf(condition.toLowerCase()) != -1) {
				// Removing at i and reinserting at cursor (never past i) shifts only earlier rows,
				// so the next row stays at i + 1 and matches keep their order: x, ab1, y, ab2 with
				// condition "AB" become ab1, ab2, x, y.
				data.add(cursor, data.remove(i));
				cursor++;
			}
		}
	}

}
