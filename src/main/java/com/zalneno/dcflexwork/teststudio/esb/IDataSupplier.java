/*
 * Declares operations for listing services, beans and mappings, storing and fetching workflow DOM
 * strings by id, reading message metadata and sending messages. Ten of its methods declare
 * EsbException as their checked failure.
 */
package com.zalneno.dcflexwork.teststudio.esb;

import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IDataSupplier {
	public List getTrueFalse();
	public List getRegService()throws EsbException;
	/**
	 * Unlike the no-argument overload, this criteria-filtered form declares no checked exception.
	 */
	public List getRegService(HashMap criteria);
	public List getBeansFromTemplate()throws EsbException;
	public List getProcessBeans()throws EsbException;
	public Object getInitValue();
	public void setInitValue(Object obj);
	public void initTemplate(String dom);
	public String addWorkFlowDOM(String id ,String dom)throws EsbException;
	public String updateWorkFlowDOM(String id ,String dom)throws EsbException;
	public String getWorkFlowDOM(String id )throws EsbException;
	
	public IMetadataContainer getMessage(String id)throws EsbException;
	
	/**
	 * Declared void, so any result has to reach the caller through the supplied maps or other
	 * state.
	 */
	public void sendMessage(String id, Map map,Map template,Map out);
	
	public String getTransferedDOM();
	public String[] getCamelDOM(String pdid,String workflowdom);
	public boolean IsExsitServiceId(String serviceId)throws EsbException;
	public Object isExsitMetadataServiceId(String serviceId)throws EsbException;
	public List getAllMappingService()throws EsbException;
}
