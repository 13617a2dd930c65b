/*
 * Deletes every metadata row of a service and reports the outcome as a "state" property on a new
 * Metadata object instead of throwing. deleteService first opens a connection, then uses
 * MetadataQueryHandler.queryService to check that the service exists, and only then runs the
 * delete. The state ends as success, conn_error, no_del_result or del_error.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataDeleteHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 删除服务接口实现
 */
public class MetadataDeleteHandler implements IMetadataDeleteHandler {
	/**
	 * Any DBException from DBConnection is passed straight through to the caller.
	 */
	private Connection getConn() throws DBException {
		Connection conn = null;

		try {
			conn = DBConnection.getConnection();
		} catch (DBException e) {
			throw e;
		}	
		return conn;
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.monitor.interfaces.metadata.IMetadataDeleteHandler#deleteService(java.lang.String)
	 */	
	public IMetadata deleteService(String serviceid) {
		IMetadata metadata1 = new Metadata();
		String state = "success";
		Connection conn = null;
		try {		
			conn = getConn();
		} catch (DBException e1) {
			state = "conn_error";
			metadata1.setProperty("state", state);
			return metadata1;
		}
		
		IMetadataQueryHandler query = new MetadataQueryHandler();
		IMetadataContainer result = query.queryService(serviceid);
		// A missing service ends the call here. The connection opened above must be closed on this
		// path because the finally block below does not cover it.
		if(result.getProperty("state").equals("no_result")){
			state = "no_del_result";
			metadata1.setProperty("state", state);
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return metadata1;	
		}
		PreparedStatement st = null;
		String sql = "delete from metadata where serviceid =?" ;
		try {
			st = conn.prepareStatement(sql);
			st.setString(1, serviceid);
			st.executeUpdate();
			// Statement and connection are closed in the finally block on every path.
		} catch (SQLException e) {
			state = "del_error";
			metadata1.setProperty("state", state);
			e.printStackTrace();
			return metadata1;
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when executeUpdate did not throw. Its row count is ignored, so zero
		// matching rows still counts as success.
		metadata1.setProperty("state", state);
		return metadata1;
	}
	
	/**
	 * Runs one delete for a sample service id and prints the resulting state.
	 */
	public static void main(String args[]){
		IMetadataDeleteHandler delete=new MetadataDeleteHandler();
		IMetadata aa=delete.deleteService("11011000FINANCIAL");
		System.out.println(aa.getProperty("state"));
	}
}
