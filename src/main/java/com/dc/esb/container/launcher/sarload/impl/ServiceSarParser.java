/*
 * Loads a project's service resources into the protocol-mapping and base-property registries,
 * according to whether this node is IN or OUT. parse picks the mapping manager and stores it in
 * the mm field: the per-project manager when the resource options name a project, otherwise the
 * global instance. The two update methods use that field, so they can only run after parse has set
 * it. Base services go to BasePropertiesManager. Business and proxy services on an OUT node, and
 * channel services on an IN node, have their old mapping deleted and a new one registered from a
 * '|'-separated protocol list.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.monitor.impls.BasePropertiesManager;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.ResourcesOpt;
import com.dc.esb.project.bean.SelfParam;
import com.dc.esb.project.bean.ServiceResource;
import com.renribex.impls.esb.ESBConfig;

import java.util.List;
import java.util.Properties;

/**
 * @desc  平台服务资源载入
 *
 */
public class ServiceSarParser implements ISarParser{
	private static MyLog log =  MyLogHelper.getFactory().getLog(ServiceSarParser.class);
	/**
	 * Set on each parse call and read by updateChannelProtocol and updateServiceProtocol.
	 */
	ProtocolMappingManager mm = null;
	
	@Override
	public void parse(Resources resource,ProjectReader reader){
		
		if(log.isDebugEnabled())log.debug("start load service resources...");
		
		// Node type 2 means OUT; every other value is treated as IN.
		int nodeType = ESBConfig.getConfig().getNodeType();
		Location currentLocation = Location.IN;
		if(nodeType == 2) {
			currentLocation = Location.OUT;
		}
        ResourcesOpt opt = resource.getOpt();
        String projectname = opt.getProject();
        if (projectname != null) {
        	mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectname);
        	mm.setProject(projectname);
        } else {
        	mm = ProtocolMappingManager.getInstance();
        }
		List<ServiceResource> services = opt.getServiceResources();
		
		if( services==null || services.size()==0){
		      if(log.isDebugEnabled())log.debug("adapterFlow resources not found, load has skiped...");
	    }else{
	    	for(ServiceResource service : services) {
	    		// A base service is loaded only when its location matches this node or is ALL. A
	    		// base service with any other location falls to the else branch, where its type
	    		// matches none of the cases, so it is ignored.
	    		if(service.getServiceType().equals("base") && (currentLocation.equals(service.getLocation()) || Location.ALL.equals(service.getLocation()))) {
	    			addBaseService(service);
	    		} else {
	    			if (currentLocation.equals(Location.OUT)) {
	    				if(service.getServiceType().equals("business") || service.getServiceType().equals("proxy")) {
	    					try {
	    						// Deleting first clears any mapping left under this resource name
	    						// before it is registered again. A ConfigException from either
	    						// call is printed and the loop goes on with the next service.
	    						mm.deleteServiceMapping(service.getResourceName());
	                    		updateServiceProtocol(service);
	    					} catch (ConfigException e) {
	    						e.printStackTrace();
	    					}
                    	} 
	    			} else {
		    			if(service.getServiceType().equals("channel")) {
		    				try {
		    					mm.deleteChannelMapping(service.getResourceName());
		                		updateChannelProtocol(service);
		    				} catch (ConfigException e) {
		    					e.printStackTrace();
		    				}
		            		
		                }
	    			}
	    		}
	    	}
	    }
	}
	
	/**
	 * Copies each self-parameter key/value pair into a Properties object and registers it under
	 * the resource name. With no parameters, an empty Properties object is still registered.
	 */
	private void addBaseService(ServiceResource service) {
		Properties prop = new Properties();
		List<SelfParam> list = service.getSelfParams();
		if(list != null && list.size() > 0) {
			for(SelfParam param : list) {
				prop.put(param.getSelfParamKey(), param.getSelfParamValue());
			}
		}
		BasePropertiesManager.getInstance().addBase(service.getResourceName(), prop);
    }
	
	/**
     * 更新渠道协议绑定关系.
     */
    private void updateChannelProtocol(ServiceResource service) throws ConfigException {
    	String[] protocols = null;
    	int index = 0;
    	String reqPid = null;
    	String respPid = null;
    	if(service.getServiceProtocol() != null) {
    		protocols = service.getServiceProtocol().split("\\|");
    		if(protocols != null && protocols.length > 0) {
	    		// The first entry sets both ids and each later entry overwrites only the response
	    		// id. So "P1|P2|P3" gives request P1 and response P3, while "P1" gives P1 for
	    		// both. A null protocol string leaves both ids null.
	    		for(String protocol: protocols) {
	    			if(index==0){
	    				reqPid = protocol;	
	    				respPid = protocol;
	    			}else{
	    				respPid = protocol;
	    			}
	    			index++;
	    		}
    		}

    	}
    	
    	mm.registerChannelMapping(service.getResourceName(), reqPid, respPid, service.getServiceAdapterFlow());
        log.debug("更新渠道协议绑定完成:["+service.getResourceName()+"]->reqUri["+reqPid +"]");
        log.debug("更新渠道协议绑定完成:["+service.getResourceName()+"]->respUri["+respPid+"]");
    }
    
	private void updateServiceProtocol(ServiceResource service){
		String[] protocols = null;
    	int index = 0;
    	String reqPid = null;
    	String respPid = null;
    	if(service.getServiceProtocol() != null) {
    		protocols = service.getServiceProtocol().split("\\|");
    		if(protocols != null && protocols.length > 0) {
    			// Here the response id is set only from the second entry on. "P1|P2" gives request
    			// P1 and response P2, but "P1" gives request P1 and a null response. With three
    			// entries, the last one becomes the response.
    			for(String protocol: protocols) {
    				if(index==0){
    					reqPid = protocol;	
    				}else{
    					respPid = protocol;
    				}
    				index++;
    			}
    		}
    	}
    	mm.registerServiceMapping(service.getResourceName(), reqPid, respPid, service.getServiceAdapterFlow());
    	log.debug("更新服务协议绑定完成:["+service.getResourceName()+"]->reqUri["+reqPid +"]");
    	log.debug("更新服务协议绑定完成:["+service.getResourceName()+"]->respUri["+respPid+"]");
	}
}
