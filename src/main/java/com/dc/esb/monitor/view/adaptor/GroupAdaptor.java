/*
 * Wraps a Group view object and loads its GroupBean from GroupBeanUtil by group name. Groups
 * flagged as newguy are never looked up. On top of the bean, it offers the group's service list,
 * counts of started and stopped services after a refresh, and the data adapter list from the
 * group's config.
 */
package com.dc.esb.monitor.view.adaptor;

import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

public class GroupAdaptor
{
	protected Group g;
	protected GroupBean groupBean;
   
	protected List<Service> gsvcList;
	
	protected List<Service> gAdaptorList;
	
	public GroupAdaptor(Group g) {
		this.g = g;
		
		// A failed lookup is only logged, so groupBean stays null and getGroupBean tries again on
		// the next call.
		try {
			if (g.getName() != null) {
				groupBean = getGroupBean();
			}

		} catch (Exception e) {
			Util.logger.error("init group information error,ignore 忽略:"
							+ e.getMessage());
		}
	}

	public List<Service> getOutAdaptor() {
		// Cached after the first call; reads the groupBean field directly, so the bean must
		// already be loaded.
		if (gAdaptorList == null) {
			DataAdapterBean dab = this.groupBean.getConfig().getAdapter();
			
			gAdaptorList = dab.getDataAdapter();		
		}
		return gAdaptorList;
	}

	public List<Service> getSvcList(){
		List svcList = null;
		
		// Returns a new empty list for new groups, for a missing bean, or when import yields null.
		if (!g.isNewguy() && this.getGroupBean() != null){			
			svcList =  Service.importServiceNameList(this.getGroupBean().getServices());
		}
		
		if (svcList == null)
			svcList = new ArrayList<Service>();
		
		return svcList;
	}
	
	public int getRunningSvc(){
		if(this.getGroupBean()==null ) {
			return 0;
		}
		try {
			// Refreshes before counting so the figure is current; any exception gives 0.
			this.getGroupBean().refresh();
			return this.getGroupBean().getStartedService().size();
		} 
		catch (Exception e) 
		{
			Pages.logger.error("GroupBean.getRunningSvc :", e);
			return 0;
		}
	}
	
	public int getStopedSvc(){
		if(this.getGroupBean()==null ) {
			return 0;
		}
		try {
			this.getGroupBean().refresh();
			return this.getGroupBean().getStopedService().size();
		} 
		catch (Exception e) 
		{
			Pages.logger.error("GroupBean.getStartedService :", e);
			return 0;
		}
	}	
	
	public GroupBean getGroupBean() {
		if (groupBean == null && !g.isNewguy())
		{
			groupBean = GroupBeanUtil.getGroup(g.getName());
		}
		
		return groupBean;
	}

}
