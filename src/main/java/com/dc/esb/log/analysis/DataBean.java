package com.dc.esb.log.analysis;

import java.util.ArrayList;
import java.util.List;


/**
 * One page of log query results with its count.
 */
public class DataBean {
	private int count;
	/**
	 * count is set on its own and need not equal dataList's size.
	 */
	private List<String> dataList = new ArrayList<String>();

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public List<String> getDataList() {
		return dataList;
	}
	public void setDataList(List<String> dataList) {
		this.dataList = dataList;
	}
}
