/*
 * Loads the list of monitored parameter names from a monitor_parameter.xml file and keeps one
 * instance per deployment kind. getInstance lazily creates a shared instance, and the constructor
 * runs init. init resolves the install root, picks the file for the requested type, and collects
 * the name attribute of every parameter element. The list is read once per instance unless init is
 * called again.
 */
package com.dc.esb.container.parametermonitor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class CollectMonitorParameter {

    private static final MyLog log=MyLogHelper.getFactory().getLog(CollectMonitorParameter.class);
            
    /**
     * Instance for a single-system deployment, read from the install root's own conf directory.
     */
    private static CollectMonitorParameter instance = null;
    
    private static CollectMonitorParameter instance_in = null;
    /**
     * Shared by every type other than "default" and "in", so it holds the names of whichever such
     * type was requested first.
     */
    private static CollectMonitorParameter instance_out = null;
    
    /**
     * Raw list of String names, replaced as a whole at the end of init.
     */
    private List parameterList = new ArrayList();
    
    private CollectMonitorParameter(String type){
        init(type);
    }
    
    public List getParameterList(){
    	return parameterList;
    }
    
    
    /**
     * Each of the three slots is filled under the class lock, and only if it is still null after
     * the lock is taken.
     */
    public static CollectMonitorParameter getInstance(String type) {
    	if("default".equals(type)){
            if (instance == null) {
                synchronized (CollectMonitorParameter.class) {
                    if (instance == null) {
                        instance = new CollectMonitorParameter(type);
                    }
                }
            }
            return instance;
    	}else if("in".equals(type)){
    		 if (instance_in == null) {
                 synchronized (CollectMonitorParameter.class) {
                     if(instance_in == null){
                    	 instance_in =new CollectMonitorParameter(type);
                     }
     
                 }
             }
             return instance_in;
    	}else{
    		 if (instance_out == null) {
                 synchronized (CollectMonitorParameter.class) {
                     if(instance_out == null){
                    	 instance_out =new CollectMonitorParameter(type);
                     }
     
                 }
             }
             return instance_out;
    	}
       
    }
    
    /**
     * Can be called again to reload; the new list replaces the old one.
     */
    public void init(String type) {
		String instroot = ESBConfig.getConfig().getInstallRoot() ;
        // Only a root that starts with "." is resolved against the working directory, so
        // "./in_conf" becomes an absolute path.
        if(!isAbsolutePath(instroot)){
        	instroot = new File(instroot).getAbsolutePath();
        }
        if(instroot == null){
            try {
                throw new Exception("can not find com.dc.install_path");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileInputStream fin = null;
        // Filled locally and assigned at the end, so a missing or malformed file leaves an empty
        // list instead of the previous one.
        List<String> parameterList = new ArrayList<String>();
        try {
        	if("default".equals(type)){//单系统部署，简单处理
        		fin =  new FileInputStream(new File(instroot+File.separator+"conf","monitor_parameter.xml"));
        	}else{//多系统部署
        		// For type "in" with install root R, this reads
        		// R/../in_conf/conf/monitor_parameter.xml, a sibling of the current install
        		// directory.
        		fin =  new FileInputStream(new File(instroot+File.separator+".."+File.separator+type+"_conf"+File.separator+"conf","monitor_parameter.xml"));
        	}
            Document doc = new SAXReader().read(fin);
            doc.getRootElement();
            // Names are kept in document order, and duplicates are kept too.
            List<Node> list = doc.selectNodes("/monitor_parameter/parameter");
            for (Node node : list) {
                String name = node.selectSingleNode("@name").getText();
                parameterList.add(name);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }         
        this.parameterList = parameterList;
    }
    
    private static boolean isAbsolutePath(String url){
    	/*
    	 * 以"."开头的视为相对路径；null或空串按绝对路径处理
    	 */
    	if(url == null || url.length()<1){
    		return true;
    	}else if(url.startsWith(".")){
    		return false;
    	}else{
    		return true;
    	}
    }
}
