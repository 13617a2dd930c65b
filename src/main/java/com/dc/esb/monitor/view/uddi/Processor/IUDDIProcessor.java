/*
 * Declares the operations a UDDI registry client gives the monitor view: listing, reading, saving
 * and deleting businesses and their services by key. Save and delete methods report their outcome
 * as a String instead of throwing.
 */
package com.dc.esb.monitor.view.uddi.Processor;

import com.dc.esb.monitor.view.uddi.Processor.databean.BusinessBean;
import com.dc.esb.monitor.view.uddi.Processor.databean.ServiceBean;

import java.util.List;

public interface IUDDIProcessor {
	List<String>  getBusinessInfoNames();
	List<BusinessBean>  getBusinessInfos();
	BusinessBean   getBusinessInfo(String key);
	String         saveBusinessInfo(BusinessBean businessBean);
	String         deleteBusinessInfo(String key);
	List<ServiceBean>  getServiceInfos();
	List<ServiceBean>  getServiceInfos(String businessKey);
	ServiceBean   getServiceInfo(String key);
	String         saveServiceInfo(String businessKey, ServiceBean service);
	String         deleteServiceInfo(String key);
}
