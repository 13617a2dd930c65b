/*
 * Edits conf/rta-config.xml according to the MXSD_OPERATION header and a JSON body. The file is
 * parsed with dom4j, or a new document with an rta-config root is created if the file is absent.
 * ElementOperationUtils then adds or deletes elements, and the document is saved back to the same
 * path. An empty or null body returns SUCCESS without touching the file.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.monitor.ElementOperationUtils;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateMonitorTargetInvoker implements ICompInvoker {

	private String configPath = ESBConfig.getConfig()
			.getInstallRoot()
			+ File.separatorChar + "conf";

	private MyLog log = MyLogHelper.getFactory().getLog(UpdateMonitorTargetInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		if(body!=null&&body.length!=0){
		SAXReader reader = new SAXReader();
		String operation = headers.getProperty("MXSD_OPERATION");
		
		File rtaConf = new File(configPath, "rta-config.xml");
		Document doc = null;
		// If parsing fails, the error is only printed and doc stays null for the steps that
		// follow.
		if(rtaConf.exists()){
			try {
				doc = reader.read(new BufferedInputStream(new FileInputStream(rtaConf)));
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			// Creates the conf directory when it is missing, so that the save below can create the
			// file there.
			File parentFile = rtaConf.getParentFile();
			if(!parentFile.exists()){
				parentFile.mkdirs();
			}
			doc = DocumentHelper.createDocument();
			doc.addElement("rta-config");
		}
		try {
			// "add" and "update" both pass the whole body to addElement; "delete" expects a JSON
			// array of objects and removes the element named by each "name". Any other operation
			// saves the document unchanged, and a missing header throws and returns FAILED.
			if(operation.equalsIgnoreCase("add")){
				ElementOperationUtils.addElement(body,doc);
			}else if(operation.equalsIgnoreCase("delete")){
				JSONArray array = new JSONArray(new String(body,"utf-8"));
				int arraySize=array.length();
				for(int i=0;i<arraySize;i++ ){
					JSONObject obj = array.getJSONObject(i);
					String alarm = obj.getString("name");
					ElementOperationUtils.delElement(alarm,doc);
				}
			} else if (operation.equalsIgnoreCase("update")) {
				ElementOperationUtils.addElement(body,doc);
			}
			// The document is saved after every recognised operation, to the same path that was
			// read.
			ElementOperationUtils.save(doc, configPath + File.separatorChar + "rta-config" + ".xml");
		} catch (Exception e) {
			e.printStackTrace();
			if(log.isErrorEnabled()){
				log.error("告警指标报文格式有误");
			}
			// Any exception, including a malformed JSON body, logs a message about the alarm
			// format and returns FAILED.
			return ICompInvoker.FAILED;
		}
		return SUCCESS;
		}else{
			if(log.isDebugEnabled()){
				log.debug("告警指标内容为空!!!");
			}
			return SUCCESS;
		}
	}
	
}
