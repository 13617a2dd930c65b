package com.dc.esb.container.deployment.helper;

import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.service.ServiceType;

/**
 * 
 * To help to create service.
 *
 */
public class LscServiceHelper {
    /**
     * @param serviceid        The service id or the name of service.
     * @param impl             The full class name of implementation class.
     * @param interfase        The full class name of interface.
     * @param contribution     The service contribution name.
     * @param version          The service version.
     * @param stype            ServiceType.
     * @param classPath        If the service is dynamic loaded, the class path should not be null or ""
     * @param model            The service model.
     * @return The service cell.
     * @throws Exception       If the created service cell is not self-contained.
     */
    public  static IServiceCell createCell(String serviceid,String impl,
                                           String interfase,String contribution,String version,
                                           ServiceType stype,String classPath,String model) throws Exception {
        // A null argument leaves its property unset rather than storing null. The property keys
        // match those readConfig sets; "version" and "classpath" are set only here.
        IServiceCell cell = new ServiceCell();
        if(serviceid != null)
          cell.setServiceName(serviceid);
        if(impl != null)
          cell.setServiceProperty("impl", impl);
        if(interfase != null)
          cell.setServiceProperty("interface", interfase);
        if(contribution != null)
          cell.setServiceProperty("contribution", contribution);
        if(version != null)
          cell.setServiceProperty("version", version);
        if(stype != null)
          cell.setServiceProperty("serviceType", stype);
        if(classPath != null)
          cell.setServiceProperty("classpath", classPath);
        if(model != null)
          cell.setServiceProperty("model", model);
        // Completeness is decided by the cell's isSelfContained; a failing cell is never returned,
        // and a plain Exception is thrown instead.
        if(!cell.isSelfContained()){
          throw new  Exception("Service cell is not self-contained, create failed!");
        }
        return cell;
    }


}
