package com.dc.esb.log.db.impls.config;

import com.dc.esb.log.db.interfaces.database.IPagination;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of query results.
 */
public class Pagination implements IPagination {
	private int pageNo;
	private int pageNum;
	private int pageSize;
	private int total;
	/**
	 * Starts empty and the numbers start at zero; nothing here keeps them consistent with each
	 * other.
	 */
	private List<DBObject> list = new ArrayList<DBObject>();

	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public List<DBObject> getList() {
		return list;
	}
	public void setList(List<DBObject> list) {
		this.list = list;
	}
	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
}
