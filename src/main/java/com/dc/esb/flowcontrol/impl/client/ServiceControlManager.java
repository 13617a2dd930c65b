/*
 * Holds per-channel service access rules: channelMap maps a consumer channel to a map from
 * provider system id, or the key "default", to a list of ServiceContrBean entries, each with a
 * service id and an enable flag. In standalone mode the singleton constructor loads
 * conf/service_call_relation.xml into channelMap through addChannelControl, and saveFile writes
 * the map back as call_relation elements. validate checks a service against the channel's entry
 * for one system, and validateDefault checks it against the "default" entry. The defaultAccess
 * property decides whether an unconfigured channel is admitted or refused. A rule whose enable is
 * "true" blocks the service. A second table, serviceMap, collects ids per service through
 * addServiceControl and removeServiceControl, which expand a channel into the ids that
 * ServiceSystemManager maps it to.
 */
package com.dc.esb.flowcontrol.impl.client;

import com.dc.esb.monitor.impls.beans.ServiceContrBean;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ServiceControlManager  {
    private static ServiceControlManager manager ;
    /**
     * Maps a service id to a list of ids. Adds do not check for repeats, so an id can appear more
     * than once.
     */
    private Map<String, List<String>> serviceMap = new HashMap<String, List<String>>();
    private  Map<String, Map<String,List<ServiceContrBean>>> channelMap = new HashMap<String, Map<String,List<ServiceContrBean>>>();
    private static String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" +File.separator + "service_call_relation.xml";
    private ServiceControlManager() {
        // unset, esb.management is "true" (managed), as the other loaders read it
        if(ESBConfig.getConfig().getProperty("esb.management", "true").equals("false")){//单机有效
            localConfig();
        }
    }

    /**
     * Creates the service's list on first use. If ServiceSystemManager knows the channel, each of
     * its mapped ids is appended; otherwise the channel id itself is. Example: channel C mapped to
     * [L1, L2] appends L1 and L2, and an unmapped channel D appends D.
     */
    public  synchronized boolean addServiceControl(String serviceId, String channelId) {
        if (serviceMap.get(serviceId) == null) {
            serviceMap.put(serviceId, new ArrayList<String>());
        }
        ServiceSystemManager manager = ServiceSystemManager.getInstance();
        if (manager.getChannelSystem().containsKey(channelId)) {
            List logicId = manager.getChannelSystem().get(channelId);
            for (int i = 0; i < logicId.size(); i++) {
                String id = (String) logicId.get(i);
                serviceMap.get(serviceId).add(id);
            }
        } else {
            serviceMap.get(serviceId).add(channelId);
        }
        return true;
    }

    /**
     * Changes made through the returned map reach the on-disk file only through saveFile.
     */
    public Map<String, Map<String,List<ServiceContrBean>>> getChannelMap() {
        return channelMap;
    }
    
      /**
       * As in the other managers, the file is recreated and then fully rewritten from channelMap.
       */
      public  synchronized void saveFile() throws IOException {
          File file = new File(path);
          if(!file.exists()){
              file.createNewFile() ;
          }else{
              file.delete() ;
              file.createNewFile() ;
          }
          Document doc = this.formatDocument() ;
          OutputFormat format=new OutputFormat("	", true);
          format.setSuppressDeclaration(false);
          format.setEncoding("utf-8");
          XMLWriter xmlWriter=new XMLWriter(new FileOutputStream(file),format);
        xmlWriter.write(doc) ;
        xmlWriter.close() ;
    }
    
    /**
     * 格式化document数据
     */
    @SuppressWarnings("unchecked")
    private Document formatDocument(){
        Document docu=DocumentHelper.createDocument() ;
        Element  root=DocumentHelper.createElement("service_call_relation");
        docu.setRootElement(root) ;
        if(channelMap!=null && channelMap.size()>0){
            for(Map.Entry<String, Map<String,List<ServiceContrBean>>> entries:channelMap.entrySet()){
                String channelid=entries.getKey() ;
                Map<String,List<ServiceContrBean>> value = entries.getValue() ;
                if(value!=null && value.size()>0){
                    for(Map.Entry<String,List<ServiceContrBean>> entrie:value.entrySet()){
                        String serviceSys=entrie.getKey();
                        List<ServiceContrBean>  value2=entrie.getValue();
                        if(value2!=null && value2.size()>0){
                            for(ServiceContrBean bean:value2){
                                // One element per bean: consumer is the channel, provider the
                                // system key, serviceid the bean's id and flag its enable value.
                                // These names match localConfig, so the file reloads as written.
                                // Channels or systems with empty lists produce no element and are
                                // gone after a reload.
                                root.addElement("call_relation").addAttribute("consumer", channelid).addAttribute("serviceid",bean.getServiceid() ).addAttribute("provider", serviceSys).addAttribute("flag", bean.getEnable());
                            }
                        }
                    }
                }
            }
        }
        return docu ;
    }

    /**
     * Public, so it can be called again. It adds on top of the current rules; ids that already
     * exist are skipped by addChannelControl, so a flag changed in the file does not reach an
     * entry already in memory.
     */
    @SuppressWarnings("unchecked")
    public void localConfig() {
        Document doc;
        File file = new File(path);
        InputStream in = null;
        if(file.exists()){
        try {
            doc = DocumentHelper.createDocument();
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            in = new FileInputStream(file);
             doc = reader.read(in) ;
            
            Element root = doc.getRootElement() ;
            // Each call_relation needs consumer, serviceid, provider and flag. A missing attribute
            // throws inside the loop; the exception is printed, and rules read before it remain.
            List<Element> call_relation = root.elements("call_relation") ;
            if(call_relation!=null && call_relation.size()>0){
                for(Element ele:call_relation){
                    Attribute consumer = ele.attribute("consumer") ;
                    Attribute serviceid = ele.attribute("serviceid") ;
                    Attribute provider = ele.attribute("provider") ;
                    Attribute flag = ele.attribute("flag") ;
                    this.addChannelControl(serviceid.getValue(),consumer.getValue(), provider.getValue(), flag.getValue()) ;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(in!=null){
                try {
                    in.close() ;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        }
    }
    public static synchronized ServiceControlManager getInstance() {
        if (manager == null) {
            manager = new ServiceControlManager();
        }
        return manager;
    }
    /**
     * Adds one service rule under a channel and system. If the service id is already listed there,
     * nothing changes, not even enable; updateChannelControl changes the flag. It always returns
     * true.
     */
    public  synchronized boolean addChannelControl(String serviceId, String channelId,String serviceSystem,String enable) {
        if(channelMap.get(channelId)==null){
            Map<String,List<ServiceContrBean>> map = new HashMap<String,List<ServiceContrBean>>();
            List<ServiceContrBean> list = new ArrayList<ServiceContrBean>() ;
            ServiceContrBean servicebean=new ServiceContrBean();
            servicebean.setEnable(enable);
            servicebean.setServiceid(serviceId);
            list.add(servicebean);
            map.put(serviceSystem, list) ;
            channelMap.put(channelId, map) ;
        }else{
            Map<String,List<ServiceContrBean>> map=channelMap.get(channelId);//改渠道以前的设置
            List<ServiceContrBean> list=map.get(serviceSystem);//查询该渠道下serviceSystem的服务
            if(list==null){
                list=new ArrayList<ServiceContrBean>();
            }
            boolean flag=false;
            for(ServiceContrBean bean:list){
                if(serviceId.equals(bean.getServiceid())){//已经存在该服务
                    flag=true;
                }
            }
            if(!flag){
                ServiceContrBean serviceBean = new ServiceContrBean() ;
                serviceBean.setEnable(enable) ;
                serviceBean.setServiceid(serviceId) ;
                list.add(serviceBean);
                // The put is needed when the list was newly created above, because only then is it
                // not yet held in the map.
                map.put(serviceSystem, list) ;
                channelMap.put(channelId, map) ;
            }
        }
        return true;
    }
    /**
     * Finds beans by channel, system and service id and sets their enable flag. If the system has
     * no list, nothing changes.
     */
    public  synchronized boolean updateChannelControl(String serviceId, String channelId,String serviceSystem,String enable) {//更新时按主键（三者）查找更新
        Map<String,List<ServiceContrBean>> map=channelMap.get(channelId);
        List<ServiceContrBean> list=map.get(serviceSystem);
        if(list!=null && list.size()>0){
            for(ServiceContrBean servieBean:list){
                if(servieBean.getServiceid().equals(serviceId)){
                    servieBean.setEnable(enable);
                    servieBean.setServiceid(serviceId);
                }
            }
        }
        return true;
    }
    /**
     * Removes the first bean with the given service id from the channel's list for that system.
     * The list stays in the map even when it becomes empty.
     */
    public synchronized boolean removeChannelControl(String channelid,String serviceid, String serviceSystem) {
        if(channelMap.containsKey(channelid)){//渠道是否存在
            if(channelMap.get(channelid)==null){//移除此渠道
                channelMap.remove(channelid);
            }else{
                Map<String, List<ServiceContrBean>> map=channelMap.get(channelid);//该渠道的设置
                if(map.get(serviceSystem)!=null){
                    boolean flag=false;
                    List<ServiceContrBean> list=map.get(serviceSystem);
                   for(ServiceContrBean bean:list){
                       if(bean.getServiceid().equals(serviceid)){
                           list.remove(bean);
                           flag=true;
                           // Stopping right after the removal means the loop never continues over
                           // the list it has just changed.
                           break;
                       }
                   }
                }else{//其下无该服务系统设置
                    map.remove(serviceSystem) ;
                }
            }
        }
        return true;
    }
    /**
     * Undoes addServiceControl using the same expansion of the channel. List.remove drops one
     * occurrence, so an id added twice keeps one copy.
     */
    public  synchronized boolean removeServiceControl(String serviceId, String channelId) {
        ServiceSystemManager manager = ServiceSystemManager.getInstance();
        if (manager.getChannelSystem().containsKey(channelId)) {
            List logicId = manager.getChannelSystem().get(channelId);
            for (int i = 0; i < logicId.size(); i++) {
                String id = (String) logicId.get(i);
                serviceMap.get(serviceId).remove(id);
            }
        }
        else
            serviceMap.get(serviceId).remove(channelId);
        return true;
    }
    /**
     * Same decision as validate, but always against the "default" system key; systemid is not
     * read. The first bean with a matching id decides: enable "true" refuses and any other value
     * admits.
     */
    public synchronized boolean validateDefault(String serviceId, String channelId ,String systemid) {
        // When defaultAccess is unset it counts as "true", which admits any channel, system or
        // service that has no rule.
        String defaultAccess = ESBConfig.getConfig().getProperty("defaultAccess") == null ? "true" : ESBConfig.getConfig().getProperty("defaultAccess");
        /**
         * 判断是否启用默认控制功能
         */
        if ("true".equals(defaultAccess)) {
            if(channelMap.get(channelId)==null){//表里面不存在该渠道信息
                return true;
            }
            Map<String,List<ServiceContrBean>> map=channelMap.get(channelId);
            List<ServiceContrBean>list=map.get("default");//获取默认设置
            if(list==null){
                return true;
            }else{//存在此渠道的控制信息
                for(ServiceContrBean bean:list){//默认渠道下的服务列表
                    if(bean.getServiceid().equals(serviceId)){
                        if(bean.getEnable().equals("true")){
                            return false;
                        }else{
                            return true;
                        }
                    }
                }
          
            }
            return true;
    
        } else {
            // In closed mode a channel with no entry, or with no "default" list, is refused.
            if(channelMap.get(channelId) == null){
                return false;//为配置，直接过滤
            }
            if (channelMap.get(channelId).get("default") == null) {// 未配置该渠道控制信息
                return false;
            } else {
                List<ServiceContrBean> list = channelMap.get(channelId).get("default") ;
                for(ServiceContrBean bean:list){
                    if(bean.getServiceid().equals(serviceId)){
                        if(bean.getEnable().equals("true")){
                            return false;
                        }else{
                            return true;
                        }
                    }
                }
                // With no matching bean, a non-empty default list refuses and an empty one admits.
                // Example: default list [S1 enabled "false"] admits S1 and refuses S2.
                if(!list.isEmpty()){
                    return false;
                }
          
             return true;

            }
        }
    }
    /**
     * Checks serviceId against the channel's list for systemid. In open mode only a matching bean
     * with enable "true" refuses.
     */
    public synchronized boolean validate(String serviceId, String channelId ,String systemid) {
        String defaultAccess = ESBConfig.getConfig().getProperty("defaultAccess") == null ? "true" : ESBConfig.getConfig().getProperty("defaultAccess");
       
        /**
         * 判断是否启用默认控制功能
         */
        if ("true".equals(defaultAccess)) {
            if(channelMap.get(channelId)==null){//表里面不存在该渠道信息
                return true;
            }
            Map<String,List<ServiceContrBean>> map=channelMap.get(channelId);
            List<ServiceContrBean>list=map.get(systemid);//获取 此渠道下的服务系统设置
            if(list==null){
                return true;
            }else{
                for(ServiceContrBean bean:list){//服务系统下的服务列表
                    if(bean.getServiceid().equals(serviceId)){
                        if(bean.getEnable().equals("true")){
                            return false;
                        }else{
                            return true;
                        }
                    }
                }
          
            }
            return true;

        } else {
            // In closed mode the channel needs a list for this system and a matching bean whose
            // enable is not "true". With no matching bean the caller is refused even when the list
            // is empty, unlike validateDefault.
            if(channelMap.get(channelId) == null){
                return false;//为配置，直接过滤
            }
            if (channelMap.get(channelId).get(systemid) == null) {// 未配置该渠道控制信息
                return false;
            } else {
                List<ServiceContrBean> list = channelMap.get(channelId).get(systemid);
                for(ServiceContrBean bean:list){
                    if(bean.getServiceid().equals(serviceId)){
                        if(bean.getEnable().equals("true")){
                            return false;
                        }else{
                            return true;
                        }
                    }
                }
          
             return false;

            }
        }
    }

}
