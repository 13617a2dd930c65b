/*
 * Handles admin messages that manage service priority configuration. invoke sends a null body to
 * the base class and otherwise calls autoRun. autoRun picks an operation from the suffix of the
 * MXSD_ACTION_TYPE_FIELD header: adding or replacing settings for services and groups, deleting
 * them, querying, or adding and removing services inside a group. Branches that change settings
 * update the shared ServicePriorityConfig singleton in memory. They then start a ConfigSaver
 * thread to persist it without blocking the caller. getExtendsHeader marks requests built from the
 * base headers as QUERY.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.util.PriorityBeanUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PriorityManageInvoker extends AbstractAutoRunInvoker
{
    private final static MyLog log = MyLogHelper.getFactory().getLog(PriorityManageInvoker.class);
    
    public PriorityManageInvoker(){}
    
    @Override
    public Properties getExtendsHeader()
    {
        Properties head = super.getExtendsHeader();
        // The base class's headers are reused and tagged so the request is treated as a query.
        head.setProperty("MXSD_ACTION_TYPE_FIELD","QUERY");
        return head;
    }
    
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException
    {
        // Only a non-null body is handled here; otherwise the base class builds and sends the
        // request.
        if(body == null)
        {
            return super.invoke(body, headers);
        }
        return autoRun(body, headers);
    }

    public byte[] autoRun(byte[] body, Properties headers)
    {
        
        // A missing action header falls through to the warning and a null return.
        if(headers.getProperty("MXSD_ACTION_TYPE_FIELD") != null)
        {
            String type = headers.getProperty("MXSD_ACTION_TYPE_FIELD");
            // Matching is by suffix, so a value such as "X_ADD" selects the same branch.
            // "ADDSERVICE" ends with "SERVICE", not "ADD", so the earlier checks do not catch the
            // service-level actions.
            if(type.endsWith("ADD"))
            {
                return _updateTo(body, headers);
            }
            else if(type.endsWith("DELETE"))
            {
                return _delete(body, headers);
            }
            else if(type.endsWith("QUERY"))
            {
                return _query(body, headers);
            }
            else if(type.endsWith("ADDSERVICE"))
            {
                return addServiceToGroup(body);
            }
            else if(type.endsWith("DELETESERVICE"))
            {
                return removeServiceFromGroup(body);
            }
        }
        if(log.isWarnEnabled())
            log.warn("无法处理的请求[服务优先级]:"+headers);
        // Unrecognised action types return null rather than SUCCESS or FAILED.
        return null;
    }
    
    private byte[] removeServiceFromGroup(byte[] ret) 
    {
        if(ret != null ){
            //更新内存中的服务优先级信息
            ServicePriorityConfig configMan = ServicePriorityConfig.getInstance();
            // Each bean's serviceId is treated as a group name, and its services list names the
            // members to detach.
            List<ServicePriorityBean> list = PriorityBeanUtil._unpack(ret);
            for(ServicePriorityBean sb : list)
            {
                String groupName = sb.getServiceId();
                configMan.removeServiceFromGroup(groupName, sb.getServices());
            }
            // The saver starts even when the list is empty, as long as the body was non-null.
            new Thread(new ConfigSaver(configMan)).start();
        }else{
            if(log.isWarnEnabled()) 
                log.warn("管理监控服务器无响应");
        }
        return ICompInvoker.SUCCESS;
    }

    private byte[] addServiceToGroup(byte[] ret) 
    {
        if(ret != null ){
            //更新内存中的服务优先级信息
            ServicePriorityConfig configMan = ServicePriorityConfig.getInstance();
            List<ServicePriorityBean> list = PriorityBeanUtil._unpack(ret);
            for(ServicePriorityBean sb : list)
            {
                String groupName = sb.getServiceId();
                // Same shape as removal: each bean names a group and the services to attach to it.
                configMan.addServiceToGroup(groupName, sb.getServices());
            }
            new Thread(new ConfigSaver(configMan)).start();
        }else{
            if(log.isWarnEnabled()) 
                log.warn("管理监控服务器无响应");
        }
        return ICompInvoker.SUCCESS;
    }

    private byte[] _query(byte[] body, Properties headers) {
        // With no body, the stored location string becomes the request. It is sent to
        // "SystemAdminService" with the configured sleep time and the caller's headers. The reply
        // is applied through _updateTo, and this path returns null whatever happens; any failure
        // is only logged.
        if(body == null){
            try {
                body = ClientConfig.getInstance().getLocation().getBytes("utf-8");   //请求地址存储位置
                ConsumerClient client = ConsumerClient.getInstance();
                byte[] ret = client.send("SystemAdminService", body, ESBConfig.getConfig().getSleepTime(), headers);
                _updateTo(ret,headers);
            } catch (Exception e){
                if(log.isErrorEnabled())
                    log.error(e,e);
            }
            return null;
        }
        // A body that is already present is treated as the answer and applied directly.
        return _updateTo(body,headers);
    }

    private byte[] _updateTo(byte[] body, Properties headers)
    {
        if(body != null ){
            //更新内存中的服务优先级信息
            ServicePriorityConfig configMan = ServicePriorityConfig.getInstance();
            @SuppressWarnings("rawtypes")
            List list = PriorityBeanUtil.unpack(body);
            for(int i=0;i<list.size();i++)
            {
                Properties prop = new Properties();
                ServicePriorityBean sb = (ServicePriorityBean)list.get(i);
                prop.setProperty("groupname", sb.getServiceId());
                prop.setProperty("threadPoolSize", String.valueOf(sb.getThreadPoolSize()));
                prop.setProperty("messageBufferSize", String.valueOf(sb.getBufferSize()));
                // Mode 0 registers a single service under its own name. Mode 1 registers a group,
                // with a null services list replaced by an empty one.
                int mode = sb.getMode();
                switch (mode)
                {
                    case 0 : {
                        String serviceName = (sb).getServiceId();
                        configMan.addServiceInfo(serviceName, prop);
                        break;
                    }
                    case 1 : {
                        String groupName = (sb).getServiceId();
                        ArrayList<String> services = (sb).getServices();
                        configMan.addServiceGroupInfo(groupName, prop, 
                                services == null ? new ArrayList<String>() : services);
                        break;
                    }
                    default : {
                        log.error("unsupport priority mode!");
                        // An unsupported mode stops the loop and returns FAILED. Beans processed
                        // before it stay applied in memory, but no saver thread is started for
                        // them.
                        return ICompInvoker.FAILED;
                    }
                }
            }
            /*新开一个线程完成将优先级配置信息写入文件的操作，防止IO操作阻塞ESB-CLIENT的调度线程
            完成对优先级配置信息的持久化，以便ESB-CLIENT重启后可以把配置信息加载出来*/
            new Thread(new ConfigSaver(configMan)).start();
        }else{
            if (log.isWarnEnabled()) log.warn("管理监控服务器无响应");
        }
        return ICompInvoker.SUCCESS;
    }
    
    @SuppressWarnings("unchecked")
    private byte[] _delete(byte[] body, Properties headers)
    {
        
        List<ServicePriorityBean> priorityArray = PriorityBeanUtil.unpack(body);
        
        ServicePriorityConfig configMan = ServicePriorityConfig.getInstance();
        
        //mode为0的是服务，mode为1的是服务组
        if (priorityArray != null)
        {
            int size = priorityArray.size();
            for (int i = 0; i < size; i++)
            {
                ServicePriorityBean priConfig = priorityArray.get(i);
                String serviceName = priConfig.getServiceId();
                String mode = String.valueOf(priConfig.getMode());
                mode = (mode != null) && (mode.trim().length() > 0) ? mode.trim() : "-1";
                // Mode 0 removes a single service's settings and mode 1 removes a whole group; the
                // bean's serviceId names either one.
                switch (Integer.parseInt(mode))
                {
                    case 0 : {
                        configMan.removeServiceInfo(serviceName);
                        if (log.isDebugEnabled()) log.debug("delete priority config of service ["+ serviceName + "] successfully！");
                        break;
                    }
                    case 1 : {
                        configMan.removeServiceGroupInfo(serviceName);
                        if (log.isDebugEnabled()) log.debug("delete priority config of service group["+ serviceName + "] successfully！");
                        break;
                    }
                    default : {
                        log.error("unsupport priority mode!");
                        // Deletions before the bad entry remain in effect, and their saver threads
                        // have already started.
                        return ICompInvoker.FAILED;
                    }
                }
                // A saver thread starts after each deleted entry, so deleting three entries starts
                // three threads.
                new Thread(new ConfigSaver(configMan)).start();    //新开一个线程完成将优先级配置信息写入文件的操作，防止IO操作阻塞ESB-CLIENT的调度线程
            }
        }
        return ICompInvoker.SUCCESS;
    }
}
