/*
 * Sends a node's plugin jars in one response: the returned body is the jar contents joined end to
 * end, and four headers describe them. invoke reads the location from the request body and queries
 * getLocationJars through a new MyBatis session. For each jar it appends the name, file name, byte
 * length and version to parallel SP_CHAR-separated lists while writing the bytes into one stream.
 * The MXSD_FILELEN lengths, in the same order as the names, mark where each jar starts and ends
 * inside the body.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.JarExt;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class LoadJarsInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadJarsInvoker.class);

	/**
	 * The separator follows every entry, so each list ends with it; two jars give
	 * "a_1.jar&&&&b_2.jar&&&&".
	 */
	public static final String SP_CHAR = "&&&&";

	private static final String FIELD_FILENAMES = "MXSD_FILENAMES";
	private static final String FIELD_FILELEN = "MXSD_FILELEN";
	private static final String FIELD_CBNAMES = "MXSD_CBNAMES";
	private static final String FIELD_VERSIONS = "MXSD_VERSIONS";
	
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Opened before the try and closed in finally together with the stream.
		SqlSession session = DAOFactory.getInstance().newSqlSession();

		try {
			// The request body must be the location encoded as UTF-8.
			String location = new String(body, "utf8");
			// 查询该节点的插件信息
			List<JarExt> jars = session.selectList("getLocationJars", location);

			StringBuffer cbNames = new StringBuffer();
			StringBuffer fileNames = new StringBuffer();
			StringBuffer fileLen = new StringBuffer();
			StringBuffer versions = new StringBuffer();
			for (JarExt jar : jars) {
				cbNames.append(jar.getName() + SP_CHAR);
				
				//到文件系统中必须取去处理后的名称
				fileNames.append(jar.getName()+"_"+jar.getVersion()+".jar" + SP_CHAR);
				fileLen.append(jar.getContent().length + SP_CHAR);
				// A null or empty version is sent as 0. Any other version must parse as an
				// integer, so "007" is sent as 7.
				if(!("".equalsIgnoreCase(jar.getVersion())) && jar.getVersion()!=null){
					versions.append(Integer.parseInt(jar.getVersion()) + SP_CHAR);
				}else{
					versions.append("0" + SP_CHAR);
				}
				
				try {
					bos.write(jar.getContent());
					if (log.isInfoEnabled()) {
						log.info("add to Stream :" + jar.getName() + "");
					}

				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("write file content to Stream Error", e);
					}
				}
			}

			if (log.isInfoEnabled()) {
				log.info("LoadJars  fileContent len=" + bos.size());
			}

			// The descriptions travel back by writing into the caller's headers object, alongside
			// the returned bytes.
			headers.setProperty(FIELD_FILENAMES, fileNames.toString());
			headers.setProperty(FIELD_FILELEN, fileLen.toString());
			headers.setProperty(FIELD_CBNAMES, cbNames.toString());
			headers.setProperty(FIELD_VERSIONS, versions.toString());
			return bos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			// data is still null here, so an encoding failure returns null.
			return data;
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			if (session != null) {
				session.close();
			}
		}
	}

}
