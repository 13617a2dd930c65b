/*
 * Applies batches of LocalFlowCtrl entries to the TokenManager of the shared token server
 * container, then persists the changed configuration. Add, update and delete each come in two
 * forms. The plain form persists through ParameterUpdateInvoker.save() and the Local form through
 * saveLocal(). The add and update forms pass the client's token callback time to the manager.
 * Building the singleton first creates the client config and the flow control server manager, then
 * seeds the container from a backup file under the install root. Every operation returns
 * "success"; a null list changes nothing, and an exception from the manager reaches the caller
 * before the save step runs.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenManager;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.TokenServerContainerInit;
import com.dc.esb.flowcontrol.impl.client.TokenClientConfig;
import com.dc.esb.flowcontrol.impl.invoker.ParameterUpdateInvoker;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.FlowControlServerManager;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class LocalFlowCtrlManager
{
    static MyLog logger = MyLogHelper.getFactory().getLog(LocalFlowCtrlManager.class);
    
    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, not one whose constructor is still running.
     */
    private volatile static LocalFlowCtrlManager instance = null;

    /**
     * Double-checked locking: the unlocked test skips synchronization once the instance exists,
     * and the second test inside the class lock stops two threads that both saw null from each
     * building a manager and each loading the backup file.
     */
    public static LocalFlowCtrlManager getInstance()
    {
        if (instance == null)
        {
            synchronized (LocalFlowCtrlManager.class)
            {
                if (instance == null)
                {
                    instance = new LocalFlowCtrlManager();
                }
            }
        }
        return instance;
    }

    
    /**
     * The results of the two getters are discarded; they are called so that those singletons exist
     * before loadFromLocal initializes the token container from disk.
     */
    private LocalFlowCtrlManager()
    {
        TokenClientConfig.getConfig();
        FlowControlServerManager.getInstance();
        loadFromLocal();
    }

    /**
     * 添加令牌信息
     * @param tokens 
     */
	public String addTokens(List<LocalFlowCtrl> tokens)
    {
        // The result is fixed and never reports a per-entry outcome. The container and manager are
        // looked up before the null check, so that lookup runs even for a null list.
        String result = "success";
        
        MultiDimensionalTokenContainer container = TokenServerContainerFactory
                .getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager(); 

        if(tokens == null)
        {
            return result;
        }
        
        if (logger.isDebugEnabled())
        {
            for(LocalFlowCtrl item : tokens)
            {
                logger.debug("[" + item + "]");       
            }
        }
        
        // Read once per call and passed with every entry, so all entries in one batch get the same
        // callback time.
        long tokenCallbackTime = TokenClientConfig.getConfig().getTokenCallbackTime();
        for(LocalFlowCtrl item : tokens)
        {
            manager.addTokens(item, tokenCallbackTime);
        }
        // Persisted once, after every entry is added; if manager.addTokens throws partway, entries
        // already added stay in memory but nothing is saved.
        ParameterUpdateInvoker.save();
 
        return result;
    }
	
	
	/**
	 * Same sequence as addTokens, but entries go through the manager's addLocalTokens and the
	 * result is persisted with saveLocal().
	 */
	public String addLocalTokens(List<LocalFlowCtrl> tokens)
	{
        String result = "success";
        
        MultiDimensionalTokenContainer container = TokenServerContainerFactory
                .getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager(); 

        if(tokens == null)
        {
            return result;
        }
        
        if (logger.isDebugEnabled())
        {
            for(LocalFlowCtrl item : tokens)
            {
                logger.debug("[" + item + "]");       
            }
        }
        
        long tokenCallbackTime = TokenClientConfig.getConfig().getTokenCallbackTime();
        for(LocalFlowCtrl item : tokens)
        {
            manager.addLocalTokens(item, tokenCallbackTime);
        }
        ParameterUpdateInvoker.saveLocal();
 
        return result;
   }

    /**
     * 更新令牌
     * @param tokens
     * @return 更新结果
     */
	public String updateTokens(List<LocalFlowCtrl> tokens)
    {
        // Each entry is applied with manager.addTokens, the same call addTokens uses, and saved
        // with save(); the callback time is read before the null check.
        String result = "success";
        long tokenCallbackTime = TokenClientConfig.getConfig().getTokenCallbackTime();;
        
        MultiDimensionalTokenContainer container = TokenServerContainerFactory
                .getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager();

        if(tokens == null)
        {
            return result;
        }
        
        if (logger.isDebugEnabled())
        {
            for(LocalFlowCtrl item : tokens)
            {
                logger.debug("[" + item + "]");       
            }
        }
        
        for(LocalFlowCtrl item : tokens)
        {
            manager.addTokens(item, tokenCallbackTime);
        }
        
        ParameterUpdateInvoker.save();
        
        return result;
    }
	
	
	/**
	 * Local counterpart of updateTokens: entries go through manager.updateLocalTokens and are
	 * persisted with saveLocal().
	 */
	public String updateLocalTokens(List<LocalFlowCtrl> tokens)
    {
        String result = "success";
        long tokenCallbackTime = TokenClientConfig.getConfig().getTokenCallbackTime();;
        
        MultiDimensionalTokenContainer container = TokenServerContainerFactory
                .getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager();

        if(tokens == null)
        {
            return result;
        }
        
        if (logger.isDebugEnabled())
        {
            for(LocalFlowCtrl item : tokens)
            {
                logger.debug("[" + item + "]");       
            }
        }
        
        for(LocalFlowCtrl item : tokens)
        {
            manager.updateLocalTokens(item, tokenCallbackTime);
        }
        
        ParameterUpdateInvoker.saveLocal();
        
        return result;
    }


    /**
     * 删除令牌
     * @param tokens
     * @return 删除结果
     */
	public String deleteTokens(List<LocalFlowCtrl> tokens)
    {
        // Only each entry's dimension and keyword are used to pick what to remove; its other
        // fields are ignored.
        String result = "success";
        
        MultiDimensionalTokenContainer container = TokenServerContainerFactory
                .getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager();

        if(tokens == null)
        {
            return result;
        }
        
        if (logger.isDebugEnabled())
        {
            for(LocalFlowCtrl item : tokens)
            {
                logger.debug("[" + item + "]");       
            }
        }
        
        for(LocalFlowCtrl item : tokens)
        {
            manager.deleteTokens(item.getDimension(), item.getKeyword());
        }
        
        ParameterUpdateInvoker.save();

        return result;
    }
	
	
	/**
	 * Removes by dimension and keyword through the manager's deleteLocalTokens, then persists with
	 * saveLocal().
	 */
	public String deleteLocalTokens(List<LocalFlowCtrl> tokens)
	{
        String result = "success";
        
        MultiDimensionalTokenContainer container = TokenServerContainerFactory
                .getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager();

        if(tokens == null)
        {
            return result;
        }
        
        if (logger.isDebugEnabled())
        {
            for(LocalFlowCtrl item : tokens)
            {
                logger.debug("[" + item + "]");       
            }
        }
        
        for(LocalFlowCtrl item : tokens)
        {
            manager.deleteLocalTokens(item.getDimension(), item.getKeyword());
        }
        
        ParameterUpdateInvoker.saveLocal();
        
        return result;
 	}
	
	
	/**
	 * Reads <installRoot>/conf/flowcontrol/autobak/flowctrl_conf.xml and leaves the container as
	 * it is when that file does not exist. TokenClientConfig parses the file into Properties, and
	 * the container is initialized with those properties plus the callback time and period from
	 * the server config.
	 */
	public void loadFromLocal()
	{
		File fCfg = new File(ESBConfig.getConfig().getInstallRoot()+
    			File.separator+"conf"+
    			File.separator+"flowcontrol"+
    			File.separator+"autobak","flowctrl_conf.xml");
		
	    if (!fCfg.exists())
	    {
	           return;
	    }
	    
	    FileInputStream in = null;
	    try
	    {
	            in = new FileInputStream(fCfg);
	    
			Properties replyProps = TokenClientConfig.loadFlowControlConf(in);
			
			TokenServerConfig conf = (TokenServerConfig)TokenServerConfig.getConfig();
			
		    TokenServerContainerInit.initTokenServerContainer(replyProps, 
		    		conf.getTokenCallbackTime(), 
		    		conf.getTokenCallbackPeriod());

	    } 
	    
	    catch (Exception e)
	    {	
           // Any failure, including a read or parse error or a failing cast of the server config,
           // is only printed, so construction of the singleton still completes.
           e.printStackTrace();
	    }
	    
	    finally
	    {
	        if (in != null)
	        {
	             try
	             {
	              // Closed in finally so the stream is released whether or not initialization
	              // succeeded.
	              in.close();
	             } 
	             catch (IOException e)
	             {
	                e.printStackTrace();
	             }
	        }
	    }
	}
}
