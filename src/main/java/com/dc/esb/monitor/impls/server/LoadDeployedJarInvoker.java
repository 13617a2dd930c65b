/*
 * Sends every BUSS and BASE contribution deployed at a location back to the node. The file
 * contents are concatenated into one body, and their metadata goes into six headers as lists in
 * which each entry ends with the separator and entries line up by position. MXSD_FILELEN lets the
 * receiver cut the body back into files. Entries with null content or an empty path are skipped,
 * and an unexpected exception makes the method return null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.JarExt;
import com.dc.esb.monitor.impls.util.ContributionUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadDeployedJarInvoker implements
		ICompInvoker {
	private static final MyLog log = MyLogHelper
			.getFactory().getLog(LoadJarsInvoker.class);

	/**
	 * Terminator after every list entry: two files give "a.jar&&&&b.jar&&&&".
	 */
	public static final String SP_CHAR = "&&&&";

	private static final String FIELD_FILENAMES = "MXSD_FILENAMES";
	private static final String FIELD_FILELEN = "MXSD_FILELEN";
	private static final String FIELD_CBNAMES = "MXSD_CBNAMES";
	private static final String FIELD_CBTYPES = "MXSD_CBTYPES";
	private static final String FIELD_VERSIONS = "MXSD_VERSIONS";
	private static final String FIELD_PROJECTNAME = "MXSD_PROJECTNAME";


	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			String location = new String(body, "utf8");
			
			StringBuffer cbNames = new StringBuffer();
			StringBuffer cbTypes = new StringBuffer();
			StringBuffer fileNames = new StringBuffer();
			StringBuffer fileLen = new StringBuffer();
			StringBuffer versions = new StringBuffer();
			StringBuffer projectName = new StringBuffer();

			List<JarExt> bussJars = new ArrayList<JarExt>();
			// If the BASE query fails, the BUSS entries already collected are still sent.
			try{
				bussJars.addAll(ContributionUtil.getContribsByLocation(
						"BUSS", location));
				bussJars.addAll(ContributionUtil.getContribsByLocation(
						"BASE", location));
			}catch(Exception e){
				log.error("从数据库load部署组件失败",e);
			}
			
			for (JarExt jar : bussJars) {
				byte[] file = jar.getContent();
				if (file == null) {
					log.debug("部署文件内容为null，处理下一个部署组件文件");
					continue;
				}
				//如果文件路径为空跳过处理下一个jar包
				if (jar.getFilePath() == null || jar.getFilePath().equals("")) {
					log.debug("部署文件路径为null，处理下一个部署组件文件");
					continue;
				}
				
				try {
					// Lengths follow the write order: files of 120 and 30 bytes give
					// "120&&&&30&&&&" and a 150-byte body whose first 120 bytes belong to the
					// first file.
					fileLen.append(file.length + SP_CHAR);
					bos.write(file);
					log.debug("add to Stream :" + jar.getName()
							+ "; length:" + file.length);
				} catch (IOException e) {
				}

				cbNames.append(jar.getName() + SP_CHAR);
				cbTypes.append(jar.getContributionType() + SP_CHAR);
				// Only the last path component is sent, not the stored path.
				String fileName = new File(jar.getFilePath()).getName();
				fileNames.append(fileName + SP_CHAR);
				// A null or empty version becomes "0". Otherwise it is parsed as an int, so "07"
				// is sent as "7", and a non-numeric version throws into the outer catch, which
				// returns null.
				if(!"".equalsIgnoreCase(jar.getVersion())&&jar.getVersion()!=null){
					versions.append(Integer.parseInt(jar.getVersion()) + SP_CHAR);
				}else{
					versions.append("0" + SP_CHAR);
				}
				// A null project id appends a single space, so the node takes the unit as one of no project.
				projectName.append((jar.getProjectid()==null?" ":jar.getProjectid()) + SP_CHAR);
					log.debug("部署jar包"+jar.getName()+"对应的工程名为："+jar.getProjectid());
			}
			log.debug("LoadJars  fileContent len=" + bos.size());
			// The metadata goes back through the caller's Properties object, so headers must be
			// non-null and its values are replaced.
			headers.setProperty(FIELD_FILENAMES, fileNames.toString());
			headers.setProperty(FIELD_FILELEN, fileLen.toString());
			headers.setProperty(FIELD_CBNAMES, cbNames.toString());
			headers.setProperty(FIELD_CBTYPES, cbTypes.toString());
			headers.setProperty(FIELD_VERSIONS, versions.toString());
			headers.setProperty(FIELD_PROJECTNAME, projectName.toString());
			data = bos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} catch (Exception e) {
			log.error(e,e);
		} finally {
			try {
				if (bos != null){
					bos.close();
				}
			} catch (IOException e) {
				log.error(e,e);
			}
		}
		return data;
	}
	
	/**
	 * Prints the last path component of a fixed path, the same File.getName call used for
	 * MXSD_FILENAMES.
	 */
	public static  void main(String[] args){
		File file = new File("D:/new_container_test/tptp.xml");
		System.out.println(file.getName());
	}
}
