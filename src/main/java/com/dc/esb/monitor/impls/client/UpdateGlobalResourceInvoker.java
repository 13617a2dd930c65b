/*
 * Asks the console for global resources. autoInvoke computes an MD5 fingerprint of each zip file
 * already in configs/globalResource under the deploy path. It then sends these with an
 * attachmentDownload command to the address in esb.console.vipAddr. autoRun does nothing and
 * returns null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.sarload.FileDownLoadUtils;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.verify.IFingerPrintVerify;
import com.dc.esb.container.verify.MD5FingerPrintVerify;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.json.JSONObject;

public class UpdateGlobalResourceInvoker extends AbstractAutoRunInvoker { 
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateGlobalResourceInvoker.class);
	
	private static final String rootPath = 
    		System.getProperty("com.dc.esb.deploy_path")
    		+ File.separatorChar + "configs" + File.separatorChar + "globalResource";


	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		
		return null;
	}

	@Override
	public void autoInvoke() {
	     ESBConfig config ;
	     String nodeName;
	     String vipAddr ;
	     config = ESBConfig.getConfig();        
	     nodeName = config.getProperty("identify.node");		
		 vipAddr = config.getProperty("esb.console.vipAddr");
	    // Without vipAddr nothing is sent; the failure is only logged.
	    if(vipAddr == null || vipAddr.trim().length() == 0){
	    	if(log.isErrorEnabled()){
	    		log.error("vipAddr为空，全局资源同步失败");
	    	}
	    }else{
			JSONObject reqBody = new JSONObject();
			String evaluateValue = "";
			File rootFile = new File(rootPath);
			// A missing directory is created, and attachVerify then stays an empty string, as it
			// also does when the directory holds no zip files.
			if(!rootFile.exists()){
			    rootFile.mkdirs();
				//第一次发送，也需要获取数据
			}else{
				//获取verify信息
				File[] list = rootFile.listFiles(new FilenameFilter(){
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".zip");
					}
				});
				if(list!=null && list.length>0){
					JSONObject objs = new JSONObject();
					// attachVerify becomes JSON object text that maps each zip file name to its
					// MD5FingerPrintVerify result.
					for(File file:list){
						IFingerPrintVerify verify = new MD5FingerPrintVerify();
						String result = verify.evaluate(file);
						objs.put(file.getName(), result);
					}
					evaluateValue = objs.toString();
				}
			}
			reqBody.put("attachVerify", evaluateValue);
			reqBody.put("node", nodeName);
			reqBody.put("globalResource", "true");
			// node carries identify.node and loop carries cluster.identify from the same
			// ESBConfig.
			reqBody.put("loop", ESBConfig.getConfig().getProperty("cluster.identify"));
			reqBody.put("invokeService", "attachmentDownload");
	
			// The reply is used here only for the debug log.
			byte[] result = FileDownLoadUtils.sendCommand(vipAddr, reqBody);
			if(log.isDebugEnabled()){
				try {
					log.debug("获取全局资源结果:" + new String(result,"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}	    	
	    }

		
	}

}
