/*
 * Keeps pass-through service routes in the client configuration and their JMS listeners in step
 * with what the admin service sends. With no body, invoke sends an admin request with the local
 * location to SystemAdminService and passes the reply to autoRun. With a body and headers, invoke
 * passes the pushed update straight to autoRun. autoRun unpacks the message, turns each
 * processList entry's listdata rows into string maps, and builds a service address from each map
 * with readData. It then applies that address through add (for add and update) or delete; both
 * change ServiceConfigManager and the shared ClientConfig service list, then start a
 * ClientConfigSaver thread over that list.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ClientServiceConfig;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.DualAsynClientImpl;
import com.renribex.impls.esb.client.MessageReceiverFactory;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.impls.esb.client.invokers.ListenersUpdated;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PTServiceInvoker extends AbstractAutoRunInvoker{
    private static final MyLog log = MyLogHelper.getFactory().getLog(PTServiceInvoker.class);
    /**
     * Shared client from DualAsynClientImpl.getInstance(); startSvcListener registers each started
     * receiver with it. The field stays null if getInstance throws in the constructor.
     */
    private DualAsynClientImpl impl;
    
    /**
     * Turns off alwaysWait and retry and sets the maximum retry count to 1 before fetching the
     * shared client.
     */
    public PTServiceInvoker()
    {
        super.setAlwaysWait(false);
        super.setMaxRetryCount(1);
        super.setRetry(false);
        try {
            impl = DualAsynClientImpl.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * A null body means the routes must be requested from the admin service. A non-null body with
	 * non-null headers is an update to apply directly. A non-null body with null headers matches
	 * neither branch and returns null.
	 */
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		if(body==null)
		{
			// The command becomes the MXSD_ADMIN_SUB_TYPE header below, so a missing command is
			// rejected before anything is sent.
			if(getCommand()==null)
			{
				if(log.isErrorEnabled()) log.error("未为自运行命令处理器指定命令");
				throw new IllegalArgumentException("未为自运行命令处理器指定命令");
			}
			ConsumerClient client = ConsumerClient.getInstance();
			byte[] msg = null;
			
			try
			{
			    if(body==null)
			    {
			        // The request payload is this container's location from ClientConfig, encoded
			        // as UTF-8.
			        msg = ClientConfig.getInstance().getLocation().getBytes("utf-8");
			    }
			    else
			    {
			        msg = body;
			    }
			    
				Properties appHeaders = null;
				// Caller headers are modified in place when given; otherwise a fresh Properties
				// carries the admin headers.
				if(headers==null)
				{
					appHeaders = new Properties();
				}
				else
				{
					appHeaders = headers;
				}
				
				// These headers mark the message as a non-clustered admin request addressed to
				// adminSrv, with the command as its sub-type.
				appHeaders.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
				appHeaders.setProperty("MXSD_DISTINCT_TO","adminSrv");
				appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY","false");
				appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE",this.command);
				appHeaders.setProperty("MXSD_ADMIN_MESSAGE_REQUEST","true");
				byte[] ret = null;
				
				
				this.setOrigProp(appHeaders);
				Properties prop = this.getOrigProp();
				// Targets SystemAdminService in the cluster named by the cluster.identify
				// property, passing the configured sleep time; a null result is logged and returns
				// null.
				ret = client.send(ESBConfig.getConfig().getProperty("cluster.identify"),"SystemAdminService",
						msg,ESBConfig.getConfig().getSleepTime(),prop);
				
				// The retry count is decremented for this send and then set to cacheCount before
				// the result is handled.
				this.maxRetryCount--;
				headers = prop;
				this.setMaxRetryCount(cacheCount);
				if(ret==null)
				{
					if(log.isWarnEnabled()) log.warn("["+this.getCommand()+"]返回结果为空");
					return null;
				}
				
				return this.autoRun(ret,headers);
			}
			catch(Exception e)
			{
				// Any failure in sending or in autoRun is logged and rethrown as
				// AdminServiceException carrying the command name.
				if(log.isErrorEnabled()) log.error("自运行命令处理器执行出错:["+getCommand()+"]"+e,e);
				throw new AdminServiceException("自运行命令处理器执行出错:["+getCommand()+"]"+e);
			}
			
		}
		else if (body != null && headers != null) {
			if (log.isInfoEnabled()) {
				log.info("[" + this.getCommand() + "]" + "PTService Update");
			}
			// Pushed updates skip the send and are applied with the caller's headers.
			return this.autoRun(body, headers);
		}
		return null;
	}
	
	/**
	 * Applies route changes from a packed CompositeData message in which each processList entry
	 * carries a processType and a listdata array of rows. A message without processList applies
	 * nothing. When the pass completes without an exception it returns "success" as UTF-8, even if
	 * some entries were skipped.
	 */
	public byte[] autoRun(byte[] body, Properties headers) {
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(body);
		Array dataArray = cd.getArray("processList");
		if (dataArray!=null) {
			int processSize=dataArray.size();
			for (int i=0;i<processSize;i++) {
				CompositeData processItem = dataArray.getStruct(i);
				Field processTypeField = processItem.getField("processType");
				// An entry without processType is logged and skipped; later entries in processList
				// are still processed.
				if (processTypeField==null) {
					if (log.isWarnEnabled()) {
						log.warn("未指明处理类型,无法决定如何处理这段报文:"+dataArray);
					}
					continue;
				} else {
					String pt=processTypeField.strValue();
					List<Map<String, String>> list = listData(processItem.getArray("listdata"));
					// listData never returns null, so an absent or empty listdata just makes this
					// entry do nothing.
					if(list!=null && list.size()!= 0)
					{
						// Types match case-insensitively. Add and update take the same path
						// because add drops any existing entry of that name before adding. Any
						// other type is ignored.
						if (pt.equalsIgnoreCase("add")) {
							if(log.isInfoEnabled()){
								log.info("添加穿透服务路由");
							}
							for(Map<String, String> item : list)
							{
								IServiceAddress serviceAddress = readData(item);
                                add(serviceAddress);
							}	
						}
						if (pt.equalsIgnoreCase("update")) {
							if(log.isInfoEnabled()){
								log.info("修改穿透服务路由");
							}
							for(Map<String, String> item : list)
							{
								IServiceAddress serviceAddress = readData(item);
                                add(serviceAddress);
							}	
						}
						if(pt.equalsIgnoreCase("delete")){
							for(Map<String, String> item : list)
							{
								IServiceAddress serviceAddress = readData(item);
								delete(serviceAddress);
								if(log.isInfoEnabled()){
									log.info("删除穿透服务路由");
								}
							}	 
						 
						 
						}
					}
				}
				
				
			}
		}
		
		
		try {
			return "success".getBytes("utf8");
		} catch (Exception e) {
			log.error(e, e);
		}
		
		return null;
	}
	
	/**
	 * Removes the route under its composed service name from ServiceConfigManager and from the
	 * ClientConfig service list. The finally block starts a saver thread whenever ClientConfig was
	 * obtained, even when a caught I/O or parse exception ended the removal early.
	 */
	private void delete(IServiceAddress serviceAddress) {
	    
	    IClientConfig conf = null;
        try
        {
            conf = ClientConfig.getInstance();
            ServiceConfigManager.getInstance().removeService(serviceAddress.getServiceName());
            conf.getServices().removeService(serviceAddress.getServiceName());
        }
        catch(IOException e)
        {
            if(log.isErrorEnabled()) log.error(e,e);
            return;
        }
        catch(SAXException e)
        {
            if(log.isErrorEnabled()) log.error(e,e);
            return;
        }
        catch(ParserConfigurationException e)
        {
            if(log.isErrorEnabled()) log.error(e,e);
            return;
        }
        finally{
            if(conf!=null)
            {
                new Thread(new ClientConfigSaver(conf.getServices())).start();
            }
        }
        
    }

    /**
     * Stores a route and restarts its listener when needed. updateSvcCfg returns a change type.
     * For -2 the old entry is removed and nothing is added back. A listener is started only when
     * the inbound address has at least one session and isJmsLSNRChange accepts the change type.
     */
    private void add(IServiceAddress serviceAddr){
	    
	    try
	    {
    	    IClientConfig conf = ClientConfig.getInstance();
    	    
    	    String serviceName = serviceAddr.getServiceName();
            
            ClientServiceConfig svcCfg = new ClientServiceConfig();
            svcCfg.setServiceName(serviceName);
            svcCfg.setAddress(serviceAddr);
    	    
    	    int changeType = ServiceConfigManager.getInstance().updateSvcCfg(serviceName,svcCfg);
    	    //修改服务实际的监听器现状和SessionCount
            try
            {
                IAddress service_in = serviceAddr.getInAddress();
                
                // Any existing entry under this name is dropped before the new address is added,
                // so update never leaves two entries.
                conf.getServices().getAllService().remove(serviceName);
                
                if(changeType!=-2)
                {
                    conf.getServices().addService(serviceName,serviceAddr);
                }
                
                //SessionCount二次确认
                if(service_in.getSessionCount()<1)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("更新服务穿透配置："+serviceName+" SSC:"+service_in.getSessionCount());
                    }
                }
                else
                {
                    //当SessionCount大于零才去判断监听器状态
                    if(!ServiceConfigManager.isJmsLSNRChange(changeType))
                    {
                        if(log.isDebugEnabled())
                        {
                            log.debug("监听器未发生变化,或SessionCount为0："+serviceName);
                        }
                        
                    }
                    else
                    {
                        String distinctFrom = null;
                        distinctFrom = conf.getLocation();
                        
                        // Wraps the location as a JMS message selector; for example, location
                        // NODE1 gives MXSD_DISTINCT_TO='NODE1', so only messages addressed to this
                        // container are received.
                        distinctFrom = "MXSD_DISTINCT_TO='"+distinctFrom+"'";
                        
                        if(log.isDebugEnabled())
                        {
                            log.debug("更新穿透监听器："+serviceName+":"+distinctFrom);
                        }
                       
                        
                        startSvcListener(serviceName,service_in,distinctFrom);
                    }
                }
            }
            catch(Exception e1)
            {
                // Listener and list errors are logged here so the configuration is still saved
                // below.
                if(log.isErrorEnabled())
                {
                    log.error(e1,e1);                   
                }
            }
    	    
    	    // Saving runs on its own thread, so add returns without waiting for it.
    	    new Thread(new ClientConfigSaver(conf.getServices())).start();
	    
	    }
	    catch(Exception e)
	    {
	        // Failures getting ClientConfig or updating ServiceConfigManager land here and skip
	        // the save.
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Creates, initialises, starts and registers a receiver for the inbound address. If the usewas
	 * property is true, no receiver is made and only the debug line is written.
	 */
	private void startSvcListener(String serviceName,IAddress inbox,String selector) throws AdminServiceException
    {
        ConsumerClient listener = ConsumerClient.getInstance();
        
        ListenersUpdated.getInstance();
       
        if(ESBConfig.getConfig().getProperty("usewas") ==null
        		|| !"true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas")))
        {
        	IMessageReceiver receiver = null;
        	try {
            	receiver = MessageReceiverFactory.instance(inbox);
            } catch (JMSException e1) {
            	e1.printStackTrace();
            	throw new AdminServiceException("cannot update service ["+serviceName+"]");
            }
            // Location-dependent inboxes feed the consumer listener filtered by the selector;
            // other inboxes feed the provider listener with an empty selector.
            if(inbox.isLocationDepend())
            {
            	receiver.init(listener.getConsumerListener(),inbox,selector);
            }
            else
            {
            	receiver.init(listener.getProviderListener(), inbox, "");
            }
            
            try {
	            receiver.start();
            } catch (Exception e1) {
	            throw new AdminServiceException(e1);
            }
            
            // The receiver is registered only after a successful start, so a failed start leaves
            // the shared client untouched.
            impl.addRecevier(serviceName, receiver);
        }
        if(log.isDebugEnabled()){
            log.debug("client listener for service "+serviceName+" started!");
        }
    }

    /**
     * Builds a ServiceAddress from one listdata row. The name is composed only when channelid
     * differs from channellocation. For example, serviceid S1, channelid C1 and channellocation C2
     * give S1+C1 where the local location equals servicelocation, and C1+S1 elsewhere.
     */
    private IServiceAddress readData(Map<String, String> item) {
		
		String serviceName = item.get("serviceid");
		String channelId = item.get("channelid");
		String svcLocation = item.get("servicelocation");
		String channelLocation = item.get("channellocation");
		
		boolean isOutContainer = false;
		try {
			if (ClientConfig.getInstance().getLocation().equals(svcLocation)) {
				// 说明当前容器是out容器
				if (!channelId.equals(channelLocation)) {
					// 得到的服务的名字为serviceName + "+" + channelId, 去拼配置
					serviceName = serviceName + "+" + channelId;
				}
				isOutContainer = true;
			} else {
				// 说明当前容器是in容器
				if (!channelId.equals(channelLocation)) {
					// 得到的服务的名字为channelId + "+" + serviceName, 去拼配置
					serviceName = channelId + "+" + serviceName;
				}
			}
			if (log.isInfoEnabled()) {
				log.info("穿透服务名:" + serviceName);
			}
		} catch (IOException e) {
			// If ClientConfig cannot be read, the name stays the plain serviceid and the addresses
			// are not swapped below.
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		Properties inPorps = new Properties();
		// Properties.setProperty throws NullPointerException on a null value, so each in- and out-
		// key plus deliverymode and sessioncount must be present in the row.
		inPorps.setProperty("QueueName", item.get("in-queuename"));// quequename
		inPorps.setProperty("QueueConnectionFactory", item.get("in-cf"));// 队列
		inPorps.setProperty("JNDIContextFactory", item.get("in-jndicontext"));//InitialContextFactory
		inPorps.setProperty("ProviderURL", item.get("in-providerurl")); //providerurl
		inPorps.setProperty("LocationDepend", item.get("in-locationdepend"));
		inPorps.setProperty("DeliveryMode", item.get("deliverymode"));
		inPorps.setProperty("SessionCount", item.get("sessioncount"));
		inPorps.setProperty("ServiceName",serviceName);
		// A provider URL with a logical-to-physical mapping is replaced by the physical URL;
		// unmapped URLs stay as given.
		String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(inPorps.getProperty("ProviderURL"));
	    if(phsicUrl !=null)
	    {
	    	log.debug("apply to address mapping : " + inPorps.getProperty("ProviderURL") + "--->" + phsicUrl);
	    	inPorps.setProperty("ProviderURL",phsicUrl);
	    }
		Address inaddress = new Address(inPorps);
		
		Properties outProps = new Properties();
		outProps.setProperty("QueueName", item.get("out-queuename"));
		outProps.setProperty("QueueConnectionFactory", item.get("out-cf"));
		outProps.setProperty("JNDIContextFactory", item.get("out-jndicontext"));
		outProps.setProperty("ProviderURL", item.get("out-providerurl"));
		outProps.setProperty("LocationDepend", item.get("out-locationdepend"));
		outProps.setProperty("DeliveryMode", item.get("deliverymode"));
		outProps.setProperty("SessionCount", item.get("sessioncount"));
		outProps.setProperty("ServiceName",serviceName);
		String phsicUrlO = LogicAddressMappingManager.getInstance().getPhsicAddress(outProps.getProperty("ProviderURL"));
	    if(phsicUrlO !=null)
	    {
	    	log.debug("apply to address mapping : " + outProps.getProperty("ProviderURL") + "--->" + phsicUrlO);
	    	outProps.setProperty("ProviderURL",phsicUrlO);
	    }
		Address outaddress = new Address(outProps);

		ServiceAddress svcAddr = new ServiceAddress();
		
		svcAddr.setServiceName(serviceName);
		// On a container that is not the service's location, the row's out address becomes this
		// side's inbound address and vice versa.
		if (isOutContainer)
		{
			
		    svcAddr.setInAddress(inaddress);
			svcAddr.setOutAddress(outaddress);
		}
		else
		{
		    svcAddr.setInAddress(outaddress);
		    svcAddr.setOutAddress(inaddress);
		}
		return svcAddr;
	}
	

	/**
	 * Turns each struct in the array into a map of field name to string value. A struct with no
	 * fields or a null iterator adds no map. Null or empty input gives an empty list.
	 */
	private List<Map<String, String>> listData(Array array) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (array != null && array.size() > 0) {
			int size = array.size();
			for (int i = 0; size > i; i++) {
				CompositeData cd = array.getStruct(i);
				Iterator it = cd.iterator();
				if (it != null) {
					Map<String, String> map = null;

					while (it.hasNext()) {
						if (map == null) {
							map = new HashMap<String, String>();
						}
						Object obj = it.next();
						String fieldName = String.valueOf(obj);
						Field field = cd.getField(fieldName);
						String value = field.strValue();
						map.put(fieldName, value);
					}
					if (map != null) {
						list.add(map);

					}

				}
			}
		}
		return list;
	}

}
