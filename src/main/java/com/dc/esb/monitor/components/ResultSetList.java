/*
 * Presents a scrollable JDBC ResultSet as a list of maps from column name to value. setResultSet
 * counts the rows by jumping to the last row and derives the page count. Each get moves the cursor
 * to the requested row and builds a new map for it.
 */
package com.dc.esb.monitor.components;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResultSetList extends PaginatorList<Map<String,Object>>{

	private static final long serialVersionUID = 1L;
	
	private ResultSet resultSet;
	
	private String cid;

	public void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
		if(resultSet!=null){
			try {
				//设置总记录数
				resultSet.last();
				// On the last row getRow equals the row count; beforeFirst then rewinds the cursor
				// for later reads.
				this.setResultSize(resultSet.getRow());
				resultSet.beforeFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			//设置页数
			if(this.pageSize>0){
				// Rounds up: 101 rows at size 50 gives 2 pages plus 1 for the remainder, 3 in all.
				this.pageCount = this.pageSize<=0?1:this.resultSize/ this.pageSize;
				if (this.resultSize % this.pageSize > 0) {
					pageCount++;
				}
			}else{
				// A non-positive page size is replaced by 1 with a single page.
				this.pageSize = 1;
				this.pageCount = 1;
			}
		}
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCid() {
		return cid;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> get(int index) {
		
		if(index<0){
			super.setCurrentIndex(0); 
		}
		// When the index lies more than one page past currentIndex, the window moves forward by
		// exactly one page.
		if(index>super.getCurrentIndex()+super.getPageSize() && index<super.getResultSize()){
			super.setCurrentIndex(super.getCurrentIndex()+super.getPageSize()); 
		}
		try {
			// JDBC rows are numbered from 1, so list index 0 is row 1.
			resultSet.absolute(index+1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try{
			int j = resultSet.getMetaData().getColumnCount();
			
			Map<String, Object> item = new HashMap<String, Object>();
			for (int i = 1; i<=j; i++) {
				// Values are read through the Constants.SQLMap type map, keyed by the metadata
				// column name.
				item.put(resultSet.getMetaData().getColumnName(i), 
								resultSet.getObject(i,Constants.SQLMap));
			}
			
			return item;
		}catch (SQLException e) {
			e.printStackTrace();
			// On a read failure the inherited list's element at that index is returned instead.
			return super.get(index);
		}
	}	
	
	@SuppressWarnings("unchecked")
	@Override
    public ArrayList<Map<String,Object>> getPage(int i){
		return super.getPage(i);
	}
	
}
