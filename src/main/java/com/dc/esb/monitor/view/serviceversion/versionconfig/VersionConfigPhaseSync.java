/*
 * JSF phase listener that, after the invoke-application phase, rebuilds the ticked-row list of the
 * version configuration page from the rows' selected flags. It acts only when the version
 * configuration node is the selected one. It then looks up the VersionConfig bean by its BEANID
 * expression and calls CommonUpdate on its processor.
 */
package com.dc.esb.monitor.view.serviceversion.versionconfig;

import com.dc.esb.monitor.view.Util;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * <p>选中版本配置节点时，同步已勾选的记录</p>
 */

public class VersionConfigPhaseSync implements PhaseListener
{
	 private static final long serialVersionUID = -8243575511240618950L;
	 /**
	  * Holds only NODEID, so afterPhase returns early for every other node.
	  */
	 private String [] nodeIds = {VersionConfig.NODEID};
	 
	/* (non-Javadoc)
	 * @see javax.faces.event.PhaseListener#beforePhase(javax.faces.event.PhaseEvent)
	 */
	public void beforePhase(PhaseEvent event)
	{

		
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.event.PhaseListener#afterPhase(javax.faces.event.PhaseEvent)
	 */
	public void afterPhase(PhaseEvent event) 
	{
		// 如果当前点中的不是节点nodeId，则直接返回
		if (!Util.isSelectedNode(nodeIds)) 
		{
			return;
		}
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application application = facesContext.getApplication();
		if (application == null) 
		{
			return;
		}

		// Resolves #{versionConfig}, the bean named by BEANID.
		VersionConfig vcBean = (VersionConfig)application.createValueBinding("#{" + VersionConfig.BEANID + "}").getValue(facesContext);
		
		VersionConfigManageBean processor = vcBean.getFormProcessor();
		if (processor == null) 
		{
			return;
		}
		
		processor.CommonUpdate();
				 
	}
	
	public PhaseId getPhaseId()
	{
	    return PhaseId.INVOKE_APPLICATION;
	}
}
