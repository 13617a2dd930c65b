/*
 * Saves a received hibernate.cfg.xml for one data source under
 * installRoot/projects/<project>/dbresource/<dataSource>. The project and data source names come
 * from the MXSD_PROJECT and MXSD_DATASOURCENAME headers. The target directory must resolve inside
 * the projects root before anything is created or written, and missing directories are created.
 * The body bytes are written unchanged over any existing file.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class UpdateDBResourceInvoker implements ICompInvoker{
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateDBResourceInvoker.class);
	
	private static final String fileName = "hibernate.cfg.xml";
	
	private static final String DBRESOURCE = "dbresource";
	
	/**
	 * Instance field evaluated at construction, so ESBConfig must already be available when the
	 * invoker is created.
	 */
	private String rootPath =  ESBConfig.getConfig( ).getInstallRoot() + File.separatorChar + "projects";

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String projectName = headers.getProperty("MXSD_PROJECT");
		String dataSourceName = headers.getProperty("MXSD_DATASOURCENAME");
		if(body!=null && body.length >= 0){
			if(log.isDebugEnabled()){
				log.debug("开始解压数据源文件");
			}
			unpack(body,projectName,dataSourceName);
			if(log.isDebugEnabled()){
				log.debug("解压数据源文件完成");
			}
		}
		// A rejected path only logs inside unpack, so SUCCESS is still returned; only a write
		// failure escapes as a RuntimeException.
		return ICompInvoker.SUCCESS;
	}
	
	private void unpack(byte[] body ,String projectName,String dataSourceName){
		String destDir = rootPath + File.separatorChar + projectName + File.separatorChar
							+ DBRESOURCE + File.separatorChar + dataSourceName;
		if(body!=null && body.length >=0){
			File destFilePath = new File(destDir);
			// Example: a project name of "../other" canonicalizes to a sibling of projects and is
			// rejected before mkdirs runs.
			if(!isInsideDir(new File(rootPath), destFilePath)){
				if(log.isErrorEnabled()){
					log.error("工程："+projectName+",数据源名称是:"+dataSourceName+"保存路径不在工程目录下");
				}
				return;
			}
			if(!destFilePath.exists()){
				destFilePath.mkdirs();
			}
			File destFile = new File(destDir,fileName);
			FileOutputStream fOut = null;
			try{
				fOut = new FileOutputStream(destFile);
				fOut.write(body);
				if(log.isDebugEnabled()){
					log.debug("工程："+projectName+",数据源名称是:"+dataSourceName+"保存到"+destFile.getAbsolutePath()+"成功");
				}
			}catch(Exception e){
				// Write failures are logged and rethrown so invoke does not return SUCCESS.
				if(log.isErrorEnabled()){
					log.error("工程："+projectName+",数据源名称是:"+dataSourceName+"保存到"+destFile.getAbsolutePath()+"失败",e);
				}
				throw new RuntimeException("保存到"+destFile.getAbsolutePath()+"失败", e);
			}finally{
				if(fOut != null){
					try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static boolean isInsideDir(File baseDir, File target){
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Adding the separator stops a sibling such as projectsX from passing a plain prefix
			// test, and it requires the target to lie strictly below the base. Canonical paths
			// resolve ".." first, and an IOException counts as outside.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
