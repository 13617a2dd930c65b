/*
 * Holds one page of query results: its documents, page number and size, the total count, and a
 * separate pageNum value.
 */
package com.dc.esb.log.db.interfaces.database;

import com.mongodb.DBObject;

import java.util.List;

public interface IPagination {
	public int getPageNo();
	public int getTotal();
	public void setTotal(int total);
	public void setPageNo(int pageNo);
	public int getPageSize();
	public void setPageSize(int pageSize);	
	public List<DBObject> getList();
	public void setList(List<DBObject> list);
	void setPageNum(int pageNum);
	public int getPageNum();
}
