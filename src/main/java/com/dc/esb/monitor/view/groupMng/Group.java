/*
 * Represents a group of services as a Service subclass. The name constructor loads a GroupBean
 * through a GroupAdaptor from Util. It copies the bean's config into the inherited fields and
 * rebuilds the protocol adaptors by reversing each bind with the parser for its type. toGroupBean
 * goes the other way, from the fields back to a bean. The member services, their counts and the
 * group's own service object are fetched on demand, mostly through the cached adaptor.
 */
package com.dc.esb.monitor.view.groupMng;

import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.GroupConfig;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.GroupAdaptor;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.interfaces.esb.IAddress;

import java.util.ArrayList;
import java.util.List;

public class Group extends Service{

	protected GroupBean groupBean;
	/**
	 * The setters store these counts, but the getters compute them from the list or the adaptor
	 * and never read them back.
	 */
	protected int svc;
	protected int runningSvc;
	protected int stopedSvc;
	protected List<Service> svcList;
	

	protected DataTable svcTable;
	protected GroupAdaptor groupAdaptor;
	/**
	 * A Service built from the group name and location, typed OTHER.
	 */
	private Service gService;
	
	public Group() {
	
	}
	/**
	 * Service names come from getSvcList, which may query the adaptor on its first call.
	 */
	public GroupBean toGroupBean()
	{
		GroupBean gb = new GroupBean(getName(),getSvcNameList(), description);
		gb.setIn(routeInid);
		gb.setOut(routeOutid);
		// The config from the new bean is filled in, then set back on it.
		GroupConfig gc = gb.getConfig();

		gc.setAdapter(toDataAdapaterBean());
		gc.setProtocolAdapter(toProtocolAdapaterBean());
		gc.setDeliveryMode(publishMode);
		gc.setSessionCount(sessionCount);
		gc.setNodeid(nodeId);
		gb.setConfig(gc);
		gb.setNeedRouter(needRouter);
		return gb;
	}
	
	
	public Group(String name)
	{
		// The name is assigned before the adaptor is requested for this group.
		this.name = name;
		
		groupBean = getGroupAdaptor().getGroupBean();
		
		if(groupBean!=null)
		{
			
			GroupConfig config = groupBean.getConfig();
			if(config!=null)
			{
			
				setDescription(config.getDesc());
				
				setNodeId(config.getNodeid());
				setSessionCount(config.getSessionCount());
				
				setPublishMode(config.getDeliveryMode());
				
				IAddress in = config.getIn();
				if(in!=null)
					setRouteIn(in.getQueueName());
				IAddress out = config.getOut();
				if(out!=null)
					setRouteOut(out.getQueueName());
				setOutAdaptor(config.getAdapter().getDataAdapter());
				
				// These overwrite the description set from config.getDesc() above with the bean's
				// own.
				location = groupBean.getConfig().getLocation();
				description = groupBean.getDesc();
			}
			
			List<IProtocolBind> protocolBeans = config.getProtocolAdapter();
			
			// The list is reset, so it holds only this bean's protocols.
			super.setProtocolAdaptor(new ArrayList<>());
			
			for(IProtocolBind protocol : protocolBeans){
				// A bind that fails to reverse is printed and skipped, so the list can be shorter
				// than the bean's.
				try {
					super.getProtocolAdaptor().add(BindParserFactory.getInstance().getParser(protocol.getType()).reverse(protocol));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The route names are resolved from address IDs and replace the queue names taken from
			// config.
			routeIn = Util.getRouteInName(groupBean.getInAddressID());
			routeInid = groupBean.getInAddressID();
			routeOut = Util.getRouteOutName(groupBean.getOutAddressID());
			routeOutid = groupBean.getOutAddressID();
			adapterTemplate=groupBean.getConfig().getAdapterTemplate();
		}
	}
	
	/**
	 * Created once per instance and reused by the count and list getters.
	 */
	GroupAdaptor getGroupAdaptor() {
		if(groupAdaptor == null)
		{
			groupAdaptor = Util.getGroupAdaptor(this);
		}	
		return groupAdaptor;
	}
	
	public List<Service> getRequiredAdaptor()
	{
		// Defaults to a one-element list holding the group's own service.
		if(requiredAdaptor == null)
		{
			requiredAdaptor = new ArrayList<Service>(1);
			requiredAdaptor.add(getGService());
		}
		return requiredAdaptor;
	}
	public List<Service> getOutAdaptor() {
		if(outAdaptor == null)
		{
			setOutAdaptor(groupAdaptor.getOutAdaptor());
		}
		// For new groups, the group's own service is added once; the contains check stops repeat
		// calls from adding it again.
		if(isNewguy() && !outAdaptor.contains(getGService()) ) 
		outAdaptor.add(getGService()); 
		return outAdaptor;
	}

	
	public static List<Group> importNameList(List<String> nameList)
	{
		List<Group> l = new ArrayList<Group>(nameList.size());
		for (int i=0; i<nameList.size(); i++)
		{
			l.add(new Group(nameList.get(i)));
		}
		return l;
	}
	
	/**
	 * Each adaptor's name is looked up in ProtocolManager, keeping the list order.
	 */
	public List<IProtocolBind> toProtocolAdapaterBean(){
		List<IProtocolBind> r = new ArrayList<IProtocolBind>();
		for(int i=0;i<protocolAdaptor.size();i++)
			r.add(ProtocolManager.getInstance().getProtocol(protocolAdaptor.get(i).getName()));
		return r;
	}
	
	public int getSvc() {
		// Counts the list, not the stored svc field.
		return getSvcList().size();
	}

	public void setSvc(int svc) {
		this.svc = svc;
	}

	public int getRunningSvc() {
		
		   return getGroupAdaptor().getRunningSvc();
	}

	public void setRunningSvc(int runningSvc) {
		this.runningSvc = runningSvc;
	}

	public  int getStopedSvc() {
		
		return getGroupAdaptor().getStopedSvc();
	}

	public  void setStopedSvc(int stopedSvc) {
		this.stopedSvc = stopedSvc;
	}
	public List<Service> getSvcList() {
		// Cached after the first fetch; setSvcList replaces it.
		if(svcList == null)
		{
			svcList = this.getGroupAdaptor().getSvcList();
		}
		return svcList;
	}
	
	public List<String> getSvcNameList() {
		List<Service> svcs 	= getSvcList();
		List<String> names = new ArrayList<String>(svcs.size());
		for (int i=0; i<svcs.size(); i++)
		{
			names.add(svcs.get(i).getName() );
		}
		return names;
	}
	
	public void setSvcList(List<Service> svcList) {
		this.svcList = svcList;
	}

	public void setGroupBean(GroupBean groupBean) {
		this.groupBean = groupBean;
	}
	public DataTable getSvcTable() {
		// Built once from the service list; later list changes do not rebuild it.
		if (svcTable == null) {
			svcTable = new DataTable(getSvcList());
		}
		return svcTable;
	}
	
	public void setSvcTable(DataTable svcTable) {
		this.svcTable = svcTable;
	}
	/**
	 * Compares by name only, and two null names count as equal.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
            return true;
		if (!(obj instanceof Group))
            return false;  
		else if(name==null)
			return name == ((Group)obj).getName();
		return name.equals(((Group)obj).getName());
	}
	/**
	 * Reloads everything through the name constructor; only routeType is copied from this
	 * instance.
	 */
	public Group clone()
	{
		Group g = new Group(name);
		g.routeType = getRouteType();
		return g;
	}
	/**
	 * Created once; new groups get the current name on each call, and the adapter type is reset to
	 * OTHER every time.
	 */
	public Service getGService() {
		if(gService==null)
		{
			gService = new Service(name, "BASE", location);
		}
		if(isNewguy())
			gService.setName(name);
		gService.setAdapterType("OTHER");
		return gService;
	}
	
}
