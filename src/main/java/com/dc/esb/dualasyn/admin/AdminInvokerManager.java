/*
 * Component that starts a listener for management commands when the ESB configuration enables
 * management, then marks the shared management component ready. The constructor reads the
 * esb.management flag once. start checks that flag, creates the service handler named in the
 * configuration by reflection, hands it to the admin client singleton with the configured
 * location, and then calls autoRun. stop only logs.
 */
package com.dc.esb.dualasyn.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.component.ComponentException;
import com.dc.esb.dualasyn.component.IComponent;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

public class AdminInvokerManager implements IComponent{
    
    private static MyLog log  =  MyLogHelper.getFactory().getLog(AdminInvokerManager.class);
    
    private boolean isStarted = false;
    
    private String esb_management = "";
    
    private Properties pro = new Properties();
    
    public AdminInvokerManager(){
        //初始化，并从esb系统配置文件中获取是否启动管理模块的标示
        String _esb_management = ESBConfig.getConfig().getProperty("esb.management");
        // A missing or blank value becomes "false"; start later compares the value to "true"
        // ignoring case, so any other text also leaves management off.
        esb_management = (_esb_management == null || _esb_management.trim().length() == 0)?"false":_esb_management;
        if(log.isInfoEnabled()){
			log.info("attribute named [esb.management] is->" + esb_management); //$NON-NLS-1$
		}
    }
    
    private void autoRun(){
        if(log.isInfoEnabled()){
        	log.info("开始启动管理监控命令处理器！");
		}
        
        IManageComponent manager = ManagerFactory.getManager();
        //启动管理监控命令处理器
        manager.setReady(true);
        if(log.isInfoEnabled()){
        	log.info("启动管理监控命令处理器结束！");
		}
    }

    public Properties getAttributes() {
        return pro;
    }

    public void setAttributes(Properties attrs) {
        pro = attrs;
    }

    public void start() throws ComponentException {
        if( !isStarted){
            synchronized(this)
            {
                //如果未启动，并设置了启动标示，则开始启动管理组件
                if( !isStarted && esb_management.equalsIgnoreCase("true")){
                    try{
                        //启动管理客户端，监听消息
                        startAdminClient();
                        //管理监控命令自动处理
                        autoRun();
                        // Set only after both steps succeed; if startAdminClient throws, autoRun
                        // is skipped, the error is logged, and a later start call tries again.
                        isStarted = true;
                    }catch(AdminException e){
                    	e.printStackTrace();
                        log.error("start adminInvokerManager failed.", e);
                    }
                }
            }
        }
    }

    private void startAdminClient()throws AdminException {
        
        if(log.isInfoEnabled()){
        	log.info("开始启动管理命令监听！");
		}
        
        String invokerclass = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
        // Falls back to the built-in provider handler when the property is missing or blank; the
        // class needs a public no-argument constructor for newInstance.
        invokerclass = (invokerclass == null || invokerclass.trim().length() == 0)?"com.renribex.impls.esb.client.ProviderServiceHanderImpl":invokerclass;
        if(log.isDebugEnabled()){
        	log.debug("invokerclass is " + "["+invokerclass+"]");
		}

        IServiceHandler handler = null;
        try{
        	handler = (IServiceHandler)Class.forName(invokerclass).newInstance();
        }catch(Exception e){
        	e.printStackTrace();
        	throw new AdminException("create service handler [" + invokerclass + "] failed, admin listener not started.", e);
        }
        String location = ESBConfig.getConfig().getProperty("com.renribex.dual.client.location");
        if(log.isDebugEnabled()){
        	log.debug("location of dualClient is " + "["+location+"]");
		}
        //启动监听-监听发往location的消息
        AdminClientImpl.getInstance().startListener(handler, location);
        if(log.isInfoEnabled()){
        	log.info("启动管理命令监听结束！");
		}
    }
    

    public void stop() throws ComponentException {
        if( isStarted){
            synchronized(this)
            {
                // isStarted is left true here, so start does nothing after stop.
                if(isStarted && log.isInfoEnabled()){
                	log.info("停止管理组件成功！");
        		}
            }
        }
    }

}
