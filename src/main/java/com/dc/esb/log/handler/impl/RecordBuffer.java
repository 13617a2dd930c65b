/*
 * Collects parsed record maps in insertion order, skipping nulls, until a fixed count marks the
 * batch as full.
 */
package com.dc.esb.log.handler.impl;

import java.util.ArrayList;
import java.util.Map;

public class RecordBuffer {
	private ArrayList<Map<String, Object>> recordList = null;

	public RecordBuffer() {
		recordList = new ArrayList<Map<String, Object>>();
	}

	public ArrayList<Map<String, Object>> getAllData() {
		return recordList;
	}

	public void addBuffer(Map<String, Object> record) {
		if (null != record) {
			recordList.add(record);
		}
	}

	public void clearBuffer() {
		recordList.clear();
	}

	/**
	 * Compares for equality, so only a size of exactly 10000 counts as full; a larger list returns
	 * false.
	 */
	public boolean isFull() {
		boolean flag = false;
		flag = (10000 == recordList.size());
		return flag;
	}
}
