package com.dc.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ESBSources {
    
    /**
     * Resolved once per instance from the install root when the singleton is built.
     */
    private String localParamsPath = ESBConfig.getConfig().getInstallRoot()+"/localParams.properties";
    
    private Properties localParams = new Properties();
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(ESBSources.class);
    
    private static ESBSources sources = null;
    
    /**
     * Lazily creates the single instance under the class lock; the file is read once and later
     * edits are not picked up.
     */
    public static ESBSources getInstance(){
        synchronized (ESBSources.class) {
            if(sources==null)
                sources = new ESBSources();
        }
        return sources;
    }
    
    private ESBSources(){
        loadStaticParams();
    }
    
    /**
     * A missing file only logs a warning and leaves the properties empty, so getLocalParam then
     * returns null for every key.
     */
    private void loadStaticParams(){
        File f = new File(this.localParamsPath);
        if(f.exists()){
            FileInputStream fis = null;  
            try {
                fis = new FileInputStream(f);
                localParams.load(fis);
                if(log.isDebugEnabled()){log.debug("加载本地静态参数: "+localParams);}
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(fis!=null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            if(log.isWarnEnabled()){log.warn("找不到本地静态参数配置文件:" + localParamsPath);}
        }
    }

    public String getLocalParam(String key){
        return localParams.getProperty(key);
    }
    
    /**
     * Returns the live Properties object, so changes made by callers are seen by every user of the
     * singleton.
     */
    public Properties getLocalParams(){
        return this.localParams;
    }
}
