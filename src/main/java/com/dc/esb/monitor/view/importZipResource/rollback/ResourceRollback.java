/*
 * Writes the resources about to be imported to implog.log under upload/rollbacklog below
 * com.dc.esb.deploy_path, and later records each resource's result there. validateResouce builds a
 * RollbackLogInfo from the ImportDataBean list and overwrites the file. catchResult reads the file
 * back, sets the result on matching entries and writes it again, so it depends on an earlier
 * validateResouce. The file holds one Gson JSON string written through Java object serialization,
 * and getInstance hands out one shared object.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResourceRollback {
	
	public static final MyLog logger = MyLogHelper.getFactory().getLog(ResourceRollback.class);
	String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")+File.separator+"middleware"
	+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"esbconsole"+File.separator+"upload"+File.separator+"rollbacklog";
	private static ResourceRollback instance;
	private ResourceRollback() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized ResourceRollback getInstance() {
		if(instance==null) {
			instance = new ResourceRollback();
		}
		return instance;
	}
	/**
	 * 检测资源是否合法以及操作类型
	 * 将校验结束后的资源对应的回滚日志写入到文件中
	 */
	public boolean validateResouce(List<ImportDataBean> addList) {
		// Adds one ResourceInfo per bean in list order, so an empty list writes a log with no
		// resources. Returns false only if building the list throws, since saveFile handles its
		// own errors.
		try {
			RollbackLogInfo info = new RollbackLogInfo();
			List<ResourceInfo> resource = new ArrayList<ResourceInfo>();
			info.setResource(resource);
			for(ImportDataBean bean:addList) {
				ResourceInfo r = new ResourceInfo(bean);
				r.setAction(getAction(bean));
				resource.add(r);
			}
			
			saveFile(info);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void catchResult(String result, ImportDataBean bean) {
		RollbackLogInfo r = readFile();
		if(r!=null) {
			// Matches on name alone, so every entry with that name gets the result whatever its
			// type.
			for(ResourceInfo info:r.getResource()) {
				if(info.getName().equals(bean.getResourceName())) {
					info.setResult(result);
				}
			}
		}
		saveFile(r);
	}
	
	
	/**
	 * Replaces the whole file each time. FileOutputStream does not create the rollbacklog folder,
	 * so that folder must already exist.
	 */
	private void saveFile(RollbackLogInfo info) {
		try {
			FileOutputStream fs = new FileOutputStream(SERVER_UPLOAD_LOCATION_FOLDER+File.separator+"implog.log");
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(new Gson().toJson(info));
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null if the file is missing or its content is not the String that saveFile writes.
	 */
	private RollbackLogInfo readFile() {
		try {
			FileInputStream fs1 = new FileInputStream(SERVER_UPLOAD_LOCATION_FOLDER+File.separator+"implog.log");
			ObjectInputStream ois = new ObjectInputStream(fs1);
			String s = (String)ois.readObject();
			return new Gson().fromJson(s, RollbackLogInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String getAction(ImportDataBean bean) {
		String action = "";
		try {
			ImplsLoad.getInstance();
			IParser parserImpl = ImplsLoad.getParserCompute(bean.getResourceType());
			IOperator operator = ImplsLoad.getImplsCompute(bean.getResourceType(), bean.getResourceCmd());
			if(parserImpl == null){
	            logger.error(bean.getResourceType()+" 的解析器为空");
	        }
	        if(operator == null){
	            logger.error(bean.getResourceType()+" 的解释引擎为空");
	        }
			parserImpl.parse(bean);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return action;
	}
	
}
