/*
 * Updates host mappings from a UTF-8 JSON body parsed into a PropertiesModel. With MXSD_OP
 * "update" each key/value pair is set, with "delete" each is removed, and HostMappingManager then
 * updates its configuration file. A body without a keyValue list returns SUCCESS with no changes.
 * Any exception, including a missing MXSD_OP header, returns FAILED.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.hostmapping.HostMappingManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.model.PropertiesModel;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.util.Properties;

public class UpdateHostMappingConfigInvoker implements ICompInvoker{
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateHostMappingConfigInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
        if(log.isDebugEnabled()){
        	log.debug("正在更新Host映射");
        }
	    HostMappingManager manager = HostMappingManager.getInstance();
        try {
        	String keyValue =  new String(body,"utf-8");
        	PropertiesModel propModel = new PropertiesModel();
            Gson gson = new Gson();
            propModel = gson.fromJson(keyValue,PropertiesModel.class);
            if(propModel.getKeyValue() == null){
            	if(log.isWarnEnabled()){
            		log.warn("收到的报文内容为空，不进行Host映射更新，收到报文为" + keyValue);
            	}
            	return ICompInvoker.SUCCESS;
            }
            int size = propModel.getKeyValue().size();
            if(headers.getProperty("MXSD_OP").equalsIgnoreCase("update")){
       
		            // Pairs are applied in list order, so a later pair with the same key is set
		            // after an earlier one.
		            for(int i=0;i<size;i++){
		        	   String name = propModel.getKeyValue().get(i).getKey();
		        	   String  value = propModel.getKeyValue().get(i).getValue();
		        	   manager.setPoperValue(name,value);
		           }
            }else if(headers.getProperty("MXSD_OP").equalsIgnoreCase("delete")){
	             for(int i=0;i<size;i++){
	 	        	   String name = propModel.getKeyValue().get(i).getKey();
	 	        	   String  value = propModel.getKeyValue().get(i).getValue();
	 	        	   manager.movePoperValue(name,value);
	 	           }
            }
            
                  
        	   // Called even when the op matched neither branch or the list was empty.
        	   manager.updateConfigFile();
               
	       } catch (Exception e) {
	           e.printStackTrace();
	           return ICompInvoker.FAILED;
	       }
	       return ICompInvoker.SUCCESS;
		
	}

}
