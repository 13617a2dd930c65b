/*
 * Runs a fixed query as a scrollable, read-only JDBC result set on the connection of a session
 * taken from DAOFactory. The result set is cached and wrapped in a ResultSetList of 50 rows per
 * page.
 */
package com.dc.esb.monitor.components;

import com.dc.esb.monitor.dao.DAOFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.session.SqlSession;

public class PAddressMng{
	
	private ResultSet rs=null;
			
	/**
	 * The session is obtained when the object is built; the connection it provides backs the
	 * result set.
	 */
	private SqlSession session = DAOFactory.getInstance().getSqlSession(); 
				
	private ResultSetList dbList;

	public ResultSet getResultSet(){	
		if(rs!=null)
			return rs;
		try{
			// Scroll-insensitive mode is needed because ResultSetList moves the cursor with last,
			// beforeFirst and absolute.
			PreparedStatement sql = getSession().getConnection().prepareStatement("select * from testdata",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			rs = sql.executeQuery();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;																	
	}

	public void setSession(SqlSession session) {
		this.session = session;
	}

	public SqlSession getSession() {
		return session;
	}
	
	public int getRowCount(){
		if(rs!=null)
			try {
				// Reports the statement's fetch size, not a counted row total; gives -1 when no
				// result set exists or the call fails.
				return rs.getStatement().getFetchSize();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		return -1;
	}

	public ResultSetList getDbList() {
		if(dbList==null){
			dbList = new ResultSetList();
			// The page size is set before the result set because setResultSet derives the page
			// count from it.
			dbList.setPageSize(50);
			dbList.setResultSet(getResultSet());
		}
		return dbList;
	}

	public void setDbList(ResultSetList dbList) {
		this.dbList = dbList;
	}
}
