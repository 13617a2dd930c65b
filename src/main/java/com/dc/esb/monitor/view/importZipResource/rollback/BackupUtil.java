/*
 * Keeps the latest stored file for the current node in a current_backup folder, copying what was
 * there into his_backup first. The paths come from the com.dc.esb.deploy_path system property. The
 * static pair stops at the backup folder, while the instance pair adds
 * FacesUtils.getCurrentNode(), read once when the object is built. backupFile is synchronized on
 * the instance, so two instances can run it at once.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.util.FacesUtils;

import framework.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class BackupUtil {
	 private static MyLog log = MyLogHelper.getFactory().getLog(
	            BackupUtil.class);
	 	public static String INITIAL_VERSION = "initial_version";
	 	public static String HIS_BACKUP = System.getProperty("com.dc.esb.deploy_path")+File.separator+"middleware"
		+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"esbconsole"+File.separator+"his_backup"+File.separator;
	 	public static String CURRENT_BACKUP = System.getProperty("com.dc.esb.deploy_path")+File.separator+"middleware"
		+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"esbconsole"+File.separator+"current_backup"+File.separator;
	    public String HIS_BACKUP_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")+File.separator+"middleware"
		+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"esbconsole"+File.separator+"his_backup"+File.separator+FacesUtils.getCurrentNode();
	    public String CURRENT_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")+File.separator+"middleware"
		+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"esbconsole"+File.separator+"current_backup"+File.separator+FacesUtils.getCurrentNode();

	    
		/**
		 * Stored copies are renamed to the time in milliseconds, then mark_i, the bracketed
		 * projectid and the file name. For example, a.zip at time 100 becomes 100mark_i[p1]a.zip.
		 * IOExceptions are printed, not thrown, and the result is always true.
		 */
		public synchronized boolean backupFile(File newFile, String projectid) {
			File folder = new File(CURRENT_LOCATION_FOLDER);
	        if (folder.exists() == false) {
	            folder.mkdirs();
	        }
	        
	        // list() returns null when the path is not a readable directory. The null case and the
	        // empty case both go to the branch that stores the new file with no history copy.
	        if(folder.list()!=null && folder.list().length!=0){
	        	
	        	File his_folder = new File(HIS_BACKUP_LOCATION_FOLDER);
	        	  if (his_folder.exists() == false) {
	        		  his_folder.mkdirs();
		        }
	        	
	    		// folder.list() is read once when the loop starts, so the array stays fixed even
	    		// though the body deletes and recreates the folder.
	    		for (String srcCurrentFileName : folder.list()) {
	    			if(srcCurrentFileName.endsWith(".zip")){
	    				
		    			try {
		    				File oldCurrentFile = new File(CURRENT_LOCATION_FOLDER + File.separator + srcCurrentFileName); 
		    				FileUtil.copy(oldCurrentFile,his_folder);
		    				// Removes the folder and everything in it, then recreates it empty for
		    				// the new copy.
		    				deleteFile(folder);
		    				if(folder.exists()==false){
		    					folder.mkdirs();
		    				}
		    				FileUtil.copy(newFile, folder);
		    				new File(CURRENT_LOCATION_FOLDER + File.separator +newFile.getName())
		    				.renameTo(new File(CURRENT_LOCATION_FOLDER + File.separator+(new Date()).getTime()+"mark_i"+"["+projectid+"]"+ newFile.getName()));
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
	    			}

	    		}
	        }else{
	        	try {
    				FileUtil.copy(newFile, folder);
    				new File(CURRENT_LOCATION_FOLDER + File.separator + newFile.getName())
    				.renameTo(new File(CURRENT_LOCATION_FOLDER + File.separator +(new Date()).getTime()+"mark_i"+"["+projectid+"]"+ newFile.getName()));
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
	        }
			return true;
		}
	 
		/**
		 * Deletes depth-first because File.delete fails on a directory that still has entries. A
		 * missing path only logs at debug level.
		 */
		public void deleteFile(File file) {
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				file.delete();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("所删除的文件不存在！" + '\n');
				}
			}
		}

}
