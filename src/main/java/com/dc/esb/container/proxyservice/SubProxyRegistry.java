/*
 * Registers every process stack that has a parent name as a dynamic proxy service in the
 * "subproxy" group of the default service manager. Stack names come from the map that
 * ProcessManager keeps.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.service.DefaultProxyService;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubProxyRegistry {

    public static void doRegistry(){
        try{
            Map<String, ProcessStack<com.dc.esb.proxyservice.process.Process>> stacks = ProcessManager.getStacks();
            // Names are gathered in a first pass and registered in a second, so the stack map is
            // not being iterated while services are registered.
            List<String> multicastSubServiceIds=new ArrayList<String>();
            Iterator<String> ii = stacks.keySet().iterator();
            while(ii.hasNext()){
                String key = ii.next();
                ProcessStack<com.dc.esb.proxyservice.process.Process> stack = stacks.get(key);
                if(stack.getParentName()!=null){
                    multicastSubServiceIds.add(key);
                }
            }
            LscServiceManager manager = (LscServiceManager) ServiceFactory.createDefaultServiceFactory().getServiceManager();
            // i advances only after a successful registration. A ManagementException is rethrown
            // as ConfigException, which leaves the loop, so the remaining names are not
            // registered.
            for(int i=0;i<multicastSubServiceIds.size();){
                IServiceCell cell = new ServiceCell();
                try {
                    cell.setServiceName(multicastSubServiceIds.get(i));
                    cell.setServiceProperty("impl", DefaultProxyService.class.getName());
                    cell.setServiceProperty("contribution", "dynamic");
                    cell.setServiceProperty("serviceType",ServiceType.PROXY);
                    cell.setServiceProperty("group", "subproxy");
                    manager.registerService(cell);
                    i++;
                } catch (ManagementException e) {
                    throw new ConfigException(e);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
