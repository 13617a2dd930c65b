/*
 * Registers the adapter flows in a project's resources with the shared adaptor flow configuration.
 * registerDatapter first keeps only flows whose location matches this node, where node type 2
 * means OUT and any other type means IN. For each remaining flow it updates the journal
 * classification mapping and builds one raft per service, in service order, with a forcedExec
 * attribute. It also collects properties from the flow and service attributes and registers the
 * flow with its validation. The configuration is saved once after all flows are processed.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorAttrConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.adaptor.frame.JournalClassifyFlowConfig;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.FlowResource;
import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.SelfParam;
import com.dc.esb.project.bean.Service;
import com.renribex.impls.esb.ESBConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AdapterFlowSarParser implements ISarParser{
    private static MyLog log = MyLogHelper.getFactory().getLog(AdapterFlowSarParser.class);  
    @Override
    public void parse(Resources resource, ProjectReader reader){

        if(log.isDebugEnabled()){
            log.debug("start load adapterFlow resources...");
        }
        
        List<FlowResource> flowResources = resource.getOpt().getFlowResources();
        // A null or empty flow list only logs and registers nothing.
        if(flowResources!=null&&!flowResources.isEmpty()){
        	registerDatapter(flowResources);
        } else {
            if(log.isDebugEnabled()){
                log.debug("adapterFlow resources not found, load has skiped...");
            }
        }
    }

	public void registerDatapter(List<FlowResource> list) {
		int nodeType = ESBConfig.getConfig().getNodeType();
		Location currentLocation = Location.IN;
		if(nodeType == 2){
			currentLocation = Location.OUT;
		}
		AdaptorFlowConfig adaConfig = AdaptorFlowConfig.getInstance();
        String name = null;
        Properties param = null;
        IAdaptorFlowRaft[] adapters = null;
        // Flows for the other location are removed from the passed list itself, so holders of that
        // list afterwards see only this node's flows; each flow must have a non-null location.
        Iterator<FlowResource> iterator = list.iterator();
        while(iterator.hasNext()){
        	FlowResource flowResource = iterator.next();
        	Location location = flowResource.getLocation();
			if(!location.equals(currentLocation)){
        		iterator.remove();
        	}
        }
        for(FlowResource flowResource :list){
            name = flowResource.getResourceName();
            String type = flowResource.getFlowType();
            flowResource.getIdentifyRuleID();
			String journalClassify = flowResource.getJouralname();
			JournalClassifyFlowConfig journalClassifyConfig = JournalClassifyFlowConfig.getInstance();
			// "".endsWith(x) is true only for an empty x, so a non-empty journal name updates the
			// mapping, while null or empty removes the flow's mapping.
			if (journalClassify != null && !"".endsWith(journalClassify)) {
				journalClassifyConfig.updtateMap(name, journalClassify);
			} else {
				journalClassifyConfig.deleteMap(name);
			}
			List<Service> svcList = flowResource.getServices();
            log.debug("增加新的适配器:["+type+"]"+name);
            
            // A flow without services is registered with an empty raft array rather than null.
            adapters = new IAdaptorFlowRaft[0];
            if(svcList.size()>0){
                adapters = new IAdaptorFlowRaft[svcList.size()];
                int j=0;
                for(Service service:svcList){
                    service.getServiceAttr();
                    IAdaptorFlowRaft temp = AdaptorFactory.newRaft();
                    temp.setName(service.getServiceName());
                    if(service.getForcedExec()){
                    	temp.setAttribute("forcedExec", true);
                    }else{
                    	temp.setAttribute("forcedExec", false);
                    }
                    adapters[j] = temp;
                    j++;
                }
            }
            
            List<SelfParam> flowAttrsList = flowResource.getFlowAttrs();
            param = new Properties();
            
            if(flowAttrsList.size()>0){
                for(SelfParam selfParam:flowAttrsList){
                    String namekey = selfParam.getSelfParamKey();
                    String value = selfParam.getSelfParamValue();
                    String domain = selfParam.getSelfParamDescription();
                    if(namekey != null&&!"".equals(namekey.trim())){
                    	// Flow attributes are keyed as description~key, so description in with key
                    	// timeout is stored under in~timeout; blank keys are skipped.
                    	param.put(domain+"~"+namekey, value);
                    }
                }
            }
            
            if(svcList.size()>0){
            	for(Service service:svcList){
            		List<SelfParam> svcAttrs = service.getSvcAttr();
                	if(svcAttrs.size()>0){
                		String serviceName = service.getServiceName();
                		for(SelfParam svc:svcAttrs){
                			String namekey = svc.getSelfParamKey();
                			String value = svc.getSelfParamValue();
                			if(namekey != null&&!"".equals(namekey.trim())){
                				// Service attributes are keyed as serviceName~key, and the three
                				// identify keys also copy their value to serviceName~rule, so svcA
                				// with ServiceIdentify=r1 also sets svcA~rule=r1; if several are
                				// present, the last one read wins.
                				param.put(serviceName+"~"+namekey, value);
                				if( namekey.equals("ServiceIdentify")
                						||namekey.equals("SystemIdentify")
                						||namekey.equals("StoreForwardServiceIdentifyService")) {
                					param.put(serviceName+"~"+"rule", value);
                				}
                			}
                		}
                	}
            	}
            }
            
            try {
                // A ConfigException for one flow is logged, and the loop moves on to the next
                // flow.
                adaConfig.registerFlow(name, adapters, 
                		AdaptorAttrConfig.getInstance().getValidation(name),  param);
            } catch (ConfigException e) {
                e.printStackTrace();
                if(log.isErrorEnabled()){
                    log.error("配置适配流程失败",e);
                }
            }
        }
        // The save runs once after the loop, even when some flows failed to register.
        adaConfig.save();
	}
}
