package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataAddHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 添加服务接口实现
 */
public class MetadataAddHandler implements IMetadataAddHandler {
	
	/**
	 * Rethrows the connection failure unchanged so callers can map it to "conn_error".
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
	 * @see com.dc.esb.monitor.interfaces.metadata.IMetadataAddHandler#addSerivce(com.dc.esb.monitor.interfaces.metadata.IMetadataContainer)
	 */
	
	public IMetadata addSerivce(IMetadataContainer metadata) {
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
		PreparedStatement st = null;
		ResultSet rs = null;
		String sql = "";
		String serviceid = metadata.getProperty("serviceid");
		
		IMetadataQueryHandler query = new MetadataQueryHandler();
		// A "success" state from the query means the id is already stored, so the insert is
		// refused as a duplicate.
		IMetadataContainer result = query.queryService(serviceid);
		if(result.getProperty("state").equals("success")){
			state = "repetition_data";
			metadata1.setProperty("state", state);
			return metadata1;
		}
		XmlMetadata xMetadata = new XmlMetadata();
		String metadataXML = xMetadata.getXml(metadata);

		try {
			// Insert and blob write must commit together, so a failed write leaves no row holding
			// an empty blob.
			conn.setAutoCommit(false);
			// The row is created with an empty blob first; its content is written afterwards
			// through the locked row.
			sql = "insert into metadata (serviceid,metadata) values (?"
					+ ", empty_blob()" + ")";
			st = conn.prepareStatement(sql);
			st.setString(1, serviceid);

			st.executeUpdate();
			// 选择写入的Blob数据块
			st = conn.prepareStatement("select metadata from " + "metadata"
					+ " where serviceid=? for update");
			st.setString(1, serviceid);
			rs = st.executeQuery();

			// 更新游标指向的blob数据
			OutputStream inStream = null;
			if (rs.next()) {
				Blob inblob = rs.getBlob("metadata");
				inStream = inblob.setBinaryStream(0);

				// The XML is stored as UTF-8 bytes.
				byte[] in = metadataXML.getBytes("UTF-8");
				inblob.setBinaryStream(0);
				inStream.write(in, 0, in.length);
				inStream.flush();
				inStream.close();
			}
			conn.commit();

		} catch (SQLException e) {
			state = "add_error";
			metadata1.setProperty("state", state);
			return metadata1;
		} catch (UnsupportedEncodingException e) {
			state = "add_error";
			metadata1.setProperty("state", state);
			return metadata1;
		} catch (IOException e) {
			state = "add_error";
			metadata1.setProperty("state", state);
			return metadata1;
		}finally{
			// The connection is closed on every path; a close failure overrides the result with
			// "add_error".
			try{
			conn.close();
			}catch(SQLException e){
				state = "add_error";
				metadata1.setProperty("state", state);
				return metadata1;
			}
		}
		metadata1.setProperty("state", state);
		return metadata1;
	}
	
	/**
	 * Manual run: reads a local XML file into a container, prints it, then tries to store it.
	 */
	public static void main(String args[]) {
		File file = new File("e:/inservice.xml");
		XmlMetadata par = new XmlMetadata();
		try {
			new FileInputStream(file).read(new byte[(int) file.length()]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		IMetadataContainer met = new MetadataContainer();
		try {
			par.xmlToMetadata(new FileInputStream(file), met);		
			met.setProperty("serviceid", "01011000FINANCIAL");
			String aa = par.getXml(met);
			System.out.println(aa);
		} catch (Exception e) {
			e.printStackTrace();
		}

		IMetadataAddHandler add = new MetadataAddHandler();
		IMetadata me = add.addSerivce(met);
		System.out.println(me.getProperty("state"));
	}
}
