/*
 * Takes this node out of management. It sets esb.management to "false" in ESBConfig, also sets
 * monitor.strategy to "false" on node type 1, saves the configuration and then cleans up according
 * to node type. Type 1 may reinitialise the Invoker pool on a background thread. Types 1 and 2
 * undeploy the project, and type 2 first empties the common_conf directory. Type 4 clears the
 * router's service table, saves the services on a new thread and closes the router senders. An
 * exception outside the reload block returns FAILED. deleteService and undeploy form a separate
 * public path that undeploys contributions from the default domain and from every project domain.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.UndeployProject;
import com.dc.esb.container.protocol.health.impl.ProtocolControlCenter;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.Invoker;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.router.RouterManager;
import com.renribex.impls.esb.router.RouterProxy;
import com.renribex.impls.esb.router.RouterQueueListener;
import com.renribex.impls.esb.router.SRSaver;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class UnRegisterLoopInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
		UnRegisterLoopInvoker.class);

		
	/**
	 * Built once from the com.dc.esb.deploy_path system property plus configs/common_conf.
	 */
	private static final String rootPath = System.getProperty("com.dc.esb.deploy_path")+File.separatorChar+"configs"+File.separatorChar+"common_conf";

	public UnRegisterLoopInvoker()
	{
	}

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException
	{
		try
		{
			ESBConfig config = ESBConfig.getConfig();
			
			int nodeType = config.getNodeType();
			// Both property changes are made in memory before the single updateConfigWithComment
			// call saves them together.
			config.setPoperValue("esb.management", "false");
			if(nodeType==1)
			{
				config.setPoperValue("monitor.strategy", "false");				
			}
			config.updateConfigWithComment();

		
		
			// The reload has its own catch, so a failure while checking mainDataIP is only logged
			// and the unregister continues. An empty mainDataIP skips the reload. Because reInit
			// runs on a new thread, invoke does not wait for it, and its errors never reach this
			// method.
			try{
			if(ESBConfig.getConfig().getNodeType() == 1){
				if(!ESBConfig.getConfig().getProperty("mainDataIP").equals("")){
					new Thread(){
						public void run() {
							Invoker.setMainRestart(true);
							Invoker.setSubRestart(true);
							Invoker.reInit();
						};
					}.start();
				}
			  }
			} catch(Exception e1){
				if(log.isErrorEnabled()){
					log.error("Reload失败:",e1);
				}
			  }

			
			if (2 == nodeType)
			{
				// On type 2, the shared config files are removed before the project is undeployed.
				deleteFiles();
			}
			
			if (2 == nodeType || 1 == nodeType)
			{
				new UndeployProject().undeploy();
			}
			
			if (4 == nodeType)
			{
				// The map returned by RouterManager is cleared in place. SRSaver is then started
				// on a new thread with RouterProxy's services, so invoke does not wait for the
				// save.
				Map<String,Vector<IServiceConfig>> services = RouterManager.getInstance().getServices();
				
				services.clear();
				
				new Thread(new SRSaver(RouterProxy.getServices())).start();
				
				closeRouterConnect();
			}
			log.debug("UnRegisterLoopInvoker 执行完毕！");
		} 
		catch (Exception e)
		{
			log.error("UnRegisterLoopInvoker 实行失败！", e);
			return ICompInvoker.FAILED;
		}

		return ICompInvoker.SUCCESS;
	}
	
	/**
	 * Works only on the first router listener. Its sender map is locked while every sender is
	 * closed and the map is cleared, so other code locking the same map never sees a half-closed
	 * set. Any failure is logged and not rethrown.
	 */
	private void closeRouterConnect()
	{		
		try
		{
			Vector listeners = RouterManager.getInstance().getListeners();
					
			if(listeners.isEmpty())
			{
				log.warn("路由监听为空");
				return ;
			}
			RouterQueueListener listener = (RouterQueueListener) listeners.get(0) ;
			Map<String, IMessageSender> senders = listener.getSenders();
			synchronized(senders)
			{					
				Set<Map.Entry<String, IMessageSender>> entrys = senders.entrySet();
				for(Map.Entry<String,IMessageSender>  entry : entrys)
				{
					IMessageSender sender = entry.getValue();
					sender.close();
				}	
				
				senders.clear();
			}				 
		
		} 
		catch (Exception e)
		{
			log.error("停止路由长连接失败",e);
		}
	}
	
	/**
	 * Deletes each direct child of rootPath with FileUtil.deleteAll and keeps the directory
	 * itself; a missing directory makes listFiles return null, and nothing is deleted.
	 */
	private void deleteFiles() 
	{
		 File file = new File(rootPath) ;
		 
		 File[] listFiles = file.listFiles() ;
		 
		 if(listFiles!=null && listFiles.length>0)
		 {
			 for(File _file: listFiles)
			 {
				FileUtil.deleteAll(_file);
			 }
		 }
		 
	}
	
	/**
	 * Undeploys contributions from the default domain manager first, then from the domain manager
	 * of each project returned by ProtocolControlCenter.collectProject. A ManagementException
	 * stops the loop and propagates to the caller.
	 */
	public void deleteService() throws ManagementException
	{
		if (log.isDebugEnabled())
		{
			log.debug("开始卸载服务......");
		}
		List<String> list;
		LscDomainManager domainManager = (LscDomainManager) ServiceFactory
				.createDefaultServiceFactory().getDomainManager();
		undeploy(domainManager);
			
		list = ProtocolControlCenter.collectProject();
			
		for (String project : list)
		{
			domainManager = (LscDomainManager) LscManagerContainer
					.getInstance().getServiceFactory(project)
					.getDomainManager();
			undeploy(domainManager);
		}
	}
	
	private void undeploy(LscDomainManager domainManager)
		throws ManagementException
	{
		// The names are copied into a list first, so the loop walks a snapshot instead of the set
		// returned by getContributionNames.
		Set<String> set = domainManager.getContributionNames();
		List<String> list = new ArrayList<String>();
		Iterator<String> it = set.iterator();
		while (it.hasNext())
		{
			list.add(it.next());
		}

		for (String name : list)
		{
			// 不能卸载系统组件
			if (name.equalsIgnoreCase("sys"))
			{
				continue;
			}
			// "dynamic" (any case) is undeployed with false and then reloaded from local storage;
			// every other name except "sys" is undeployed with true and not reloaded.
			if (name.equalsIgnoreCase("dynamic"))
			{
				domainManager.undeploy(name, false);
				domainManager.reloadDynamicFromLocal();
			} else
			{
				domainManager.undeploy(name, true);
			}
		}
	}
	
	private void stopAllProtorcol()
	{
		try
		{
			ProtocolControlCenter.stopProtocols();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
