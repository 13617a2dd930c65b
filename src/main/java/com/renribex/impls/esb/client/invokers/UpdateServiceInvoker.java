/*
 * Handles an admin notice that a service's inbound address has changed. The body is parsed as
 * properties, and its ProviderURL may be rewritten. The resulting Address is stored on the
 * matching service entry of the client configuration. A message receiver is then built for that
 * address, bound to either the consumer or the provider listener, started, and registered with the
 * dual asynchronous client under the service name. invoke fills conf, listener and impl before
 * startSvcListener reads them, so startSvcListener depends on being reached through invoke.
 */
package com.renribex.impls.esb.client.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.DualAsynClientImpl;
import com.renribex.impls.esb.client.MessageReceiverFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IDualAsynClient;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;

public class UpdateServiceInvoker implements ICompInvoker
{

    /**
     * These three fields are overwritten on every invoke call and then read by startSvcListener in
     * the same call.
     */
    private IClientConfig conf;
    
    private IDualAsynClient impl;
    
    private ConsumerClient  listener;
    
    private MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceInvoker.class);
    /**
     * Implement it if you want to do some things when a service update to this runtime
     * @param body the service address for runtime location, in properties format
     * @param headers the server may send some addition info
     * @return the return value this method is highly related to the actual service, 
     *                 so it is not used now.
     */
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException
    {
      
        // If ClientConfig.getInstance throws, the exception is only printed and processing goes on
        // with whatever conf held before.
        try
        {
            conf = ClientConfig.getInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        listener = ConsumerClient.getInstance();
        
        // The consumer client gets the current config before its listeners are handed to the
        // receiver in startSvcListener.
        listener.setConfig(conf);
        impl = DualAsynClientImpl.getInstance();
        
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        Properties addrPro = new Properties();
        // A read failure is logged and rethrown as AdminServiceException before any service entry
        // or listener is touched.
        try
        {
            addrPro.load(in);
        }
        catch (IOException e)
        {
            log.error("Load address properties error");
            throw new AdminServiceException(e);
        }
        // The "servicename" entry from the body (as NodeSvc and ServiceCfgSvc send it) selects the
        // service entry; a missing key yields null and the lookup below finds nothing.
        String serviceName = (String)addrPro.get("servicename");
        if(log.isDebugEnabled())
        {
            log.debug("update service " + serviceName);
        }
        
        //如果开启了地址映射功能，根据逻辑地址获取物理地址
        String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(addrPro
            .getProperty("ProviderURL"));
        // A null result leaves ProviderURL exactly as sent in the body, while a non-null one
        // replaces it.
        if (phsicUrl != null)
        {
            log.debug("apply to address mapping : "
                         + addrPro.getProperty("ProviderURL") + "--->" + phsicUrl);
            addrPro.setProperty("ProviderURL", phsicUrl);
        }
        // The "usewas" setting, compared to "true" ignoring case (so "TRUE" also matches),
        // replaces ProviderURL with the LocationHolder URL. This runs after the mapping step, so
        // it overrides any mapped address.
        if( ESBConfig.getConfig().getProperty("usewas") != null &&
            "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas")) )
    	{
    		//根据当前的IP串，生成理想的缺省providerURL
    		addrPro.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
        }
        // The Address is built only after both rewrites, so it carries the final ProviderURL.
        IAddress service_in = new Address(addrPro);
        
       IServiceAddress serviceInfo = conf.getServices().getIServiceAddress(serviceName);

       // An unknown service name is only logged: the listener below is still started and SUCCESS
       // is still returned.
       if( serviceInfo != null )
       {
           serviceInfo.setInAddress(service_in);
       }
       else
       {
           log.error("service information of service "+ serviceName + " doesn't exist in location " + conf.getLocation());
       }

        // The empty selector is used only for receivers that are not location dependent;
        // location-dependent ones get the distinctTo selector instead.
        String selector = "";
        startSvcListener(serviceName, service_in, selector);
        
        return ICompInvoker.SUCCESS;
    }
    private void startSvcListener(String serviceName, IAddress inbox, String selector) throws AdminServiceException
    {
        String distinctTo=null;
        distinctTo = this.conf.getLocation();
        // For example, location L1 gives the selector MXSD_DISTINCT_TO='L1', so only messages
        // whose MXSD_DISTINCT_TO property equals this location are received.
        distinctTo = "MXSD_DISTINCT_TO='"+ distinctTo +"'";
        
        IMessageReceiver receiver = null;
        // If the factory fails, the JMSException is printed and replaced by an
        // AdminServiceException naming the service, and nothing is registered.
        try{
            receiver = MessageReceiverFactory.instance(inbox);
        }
        catch(JMSException e1){
            e1.printStackTrace();
            throw new AdminServiceException("cannot update service ["+serviceName+"]");
        }
        // Location-dependent inboxes go to the consumer listener filtered by location, and all
        // others go to the provider listener with the given selector.
        if (inbox.isLocationDepend())
        {
            receiver.init(listener.getConsumerListener(), inbox, distinctTo);
        }
        else
        {
            receiver.init(listener.getProviderListener(), inbox, selector);
        }
        // Registration at the end happens only after start succeeds, so a receiver that failed to
        // start is never added.
        try
        {
            receiver.start();
        }
        catch (Exception e)
        {
            throw new AdminServiceException(e);
        }
        impl.addRecevier(serviceName,receiver);
        if (log.isDebugEnabled())
        {
            log.debug("client listener for service " + serviceName + " started!");
        }
    }
}
