/*
 * Applies property changes to the shared ESBConfig from an admin request, with the MXSD_ACTION
 * header choosing the body format. No header means a packed "properties" array of URL-encoded
 * name/value pairs, "add" means a JSON list of Param objects, and "delete" means a JSON list of
 * keys. Each branch saves the file with updateConfigWithComment, and the config is then reloaded
 * whatever the action was. On node type 1 with a non-empty mainDataIP, the health detector and the
 * Invoker pools are updated on background threads. The method returns FAILED only for a null or
 * empty body and SUCCESS otherwise.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.Invoker;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitorApp.client.MonitorServiceClient;
import com.dc.esb.project.bean.Param;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IHealthDetect;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;

/**
 * update ESB config properties
 * @see com.renribex.interfaces.esb.admin.ICompInvoker
 */

public class UpdatePropInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdatePropInvoker.class);
    private static final String ESBLOOP_DETECT_SWITCH = "esb.loop.detect";
    /**
     * Shared health detector singleton, which updateDetectorStatus starts or stops from its own
     * thread.
     */
    private IHealthDetect detect;
    public UpdatePropInvoker(){
        detect = HealthDetectImpl.getInstance();
    }

	public byte[] invoke(byte[] body, Properties headers)
                                                        throws AdminServiceException {
        // Rejects a null or empty body before the headers are read or the config is touched.
        if(body==null||body.length==0)return FAILED;
        String xtmlOptr = (String)headers.get("MXSD_ACTION");
        String params=null;
        try {
            // Only the JSON branches use this decoded text, and the header-less branch unpacks the
            // raw bytes instead. If decoding throws, params stays null.
            params=new String(body,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ESBConfig config = ESBConfig.getConfig();
        if(xtmlOptr==null){
            // node management's properties (NodeSvc.getRequestData): "properties", each name and value URL-encoded
            Array props=new NewConvertUtil().unpack(body).getArray("properties");
            // Names and values are URL-decoded before they are stored, so "a%3Db" is stored as
            // "a=b" and "x+y" as "x y".
            try {
                for(int i=0;i<props.size();i++)
                    config.setPoperValue(URLDecoder.decode(props.getStruct(i).getField("name").strValue(),"utf-8"),URLDecoder.decode(props.getStruct(i).getField("value").strValue(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Saves only after every pair has been set, so the file is written once per request.
            config.updateConfigWithComment();
        }
        else if(xtmlOptr.equalsIgnoreCase("add")){
            // Only each Param's key and value are applied to the config.
            List<Param> params1=new Gson().fromJson(params,new TypeToken<List<Param>>() {}.getType());
            for(Param p :params1){
                String key=p.getParamKey();
                String value=p.getParamValue();
                p.getParamDescription();
                config.setPoperValue(key,value);
            }
            config.updateConfigWithComment();
        }
        else if(xtmlOptr.equalsIgnoreCase("delete")){
            // Each string in the JSON array is a property key to remove.
            List<String> params1=new Gson().fromJson(params,new TypeToken<List<String>>() {}.getType());
            for(String p :params1){
                config.delPoperValue(p);
            }
            config.updateConfigWithComment();
        }

        // Reloads for every action, including an unrecognised one that changed nothing.
        config.upreload();
        try{
            int nodeType = ESBConfig.getConfig().getNodeType();
            // Any exception in this block, including one from reading mainDataIP, is only logged
            // and does not change the SUCCESS result.
            if((nodeType==1)&&(!ESBConfig.getConfig().getProperty("mainDataIP").equals(""))){
                updateDetectorStatus();
                // The restart flags are set before reInit on a separate thread, so invoke returns
                // without waiting for the pools to rebuild.
                new Thread(){
                    public void run(){
                        Invoker.setMainRestart(true);
                        Invoker.setSubRestart(true);
                        Invoker.reInit();
                    }
                }.start();
            }
        }catch(Exception e){
            if(log.isErrorEnabled()) {
            	log.error("Reload失败:",e);
            }
        }
        // The node type is read again outside the try, so the error-connection refresh still runs
        // when the block above failed.
        int nodeType = ESBConfig.getConfig().getNodeType();
        if (nodeType==1) {
        	MonitorServiceClient.instance().updateErrorConnection();
        }
		return SUCCESS;
	}

    /**
     * Runs on a new thread after the reload and reads esb.loop.detect. "true" (trimmed, any case)
     * starts the detector, any other value stops it, and a missing property leaves it as it is.
     */
    private void updateDetectorStatus(){
        new Thread(){
            @Override
            public void run(){
                ESBConfig config = ESBConfig.getConfig();
                String switchBool = config.getProperty(ESBLOOP_DETECT_SWITCH);
                if(switchBool != null){
                    //start
                    if(switchBool.trim().equalsIgnoreCase("true")){
                        detect.start();
                        if(log.isDebugEnabled()) log.debug("start health detect thread finish...");
                    }else{
                        //stop
                        if(detect != null){
                            detect.stop();
                            if(log.isDebugEnabled()) log.debug("stop health detect thread finish...");
                        }
                    }
                }
            }
        }.start();
    }
}
