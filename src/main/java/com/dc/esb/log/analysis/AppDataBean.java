package com.dc.esb.log.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of log query results with its count.
 */
public class AppDataBean {
	private int count;
	/**
	 * Starts empty; count is set on its own and need not match the list's size.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public List<Map<String, String>> getDataList() {
		return dataList;
	}
	public void setDataList(List<Map<String, String>> dataList) {
		this.dataList = dataList;
	}
}
