/*
 * Undeploys the units named in the message body from a project container or the default container.
 * invoke takes the domain manager from the factory for the MXSD_PROJECT header, through
 * getSvcFactoryByProject, or from the default factory. It unpacks the body and, for each name,
 * undeploys the contribution if the container holds it. Otherwise it removes a service of that
 * name from the same factory's service manager. Per-unit failures are only logged. FAILED is
 * returned only when no domain manager is found; otherwise SUCCESS is returned, including for a
 * null body.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class UndeployInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
		UndeployInvoker.class);

	/**
	 * Set at the start of each invoke call and read by undeploy, so undeploy relies on invoke
	 * having set it first.
	 */
	private LscDomainManager manager;

	public UndeployInvoker()
	{
	}

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException
	{
		String projectName=headers.getProperty("MXSD_PROJECT");
		try
		{
			// A null, empty or whitespace-only project name selects the default service factory.
			if(projectName!=null&&projectName.trim().length()>0){
				ServiceFactory factory = getSvcFactoryByProject(projectName);
				manager = (LscDomainManager) factory.getDomainManager();
			}else{
				manager = (LscDomainManager) ServiceFactory
					.createDefaultServiceFactory().getDomainManager();
			}
		
		} catch (ManagementException e1)
		{
			e1.printStackTrace();
			manager = null;
		}
		// manager is an instance field, so it is cleared when the lookup fails and a value left
		// over from an earlier call is not used here.
		if (manager == null)
		{
			if(log.isWarnEnabled()){
				log.warn("无法获取容器组件管理器");
			}
			return ICompInvoker.FAILED;
		}

		if (body != null)
		{
			// UndeploySvc packs the units as the array deploys, one contributionname each.
			List<String> list = new ArrayList<String>();
			// Each struct in the deploys array gives one name from its contributionname field,
			// kept in array order.
			Array deploys = new NewConvertUtil().unpack(body).getArray("deploys");
			for (int i = 0; i < deploys.size(); i++)
			{
				list.add(deploys.getStruct(i).getField("contributionname").strValue());
			}
			for (String cbName : list)
			{
				// The contribution names are read again for every unit, so each check sees the
				// container as it is at that moment. For container {A, C} and body [A, B], A is
				// undeployed and B is sent to removeService.
				Set<String> cbs = manager
					.getContributionNames();
				if (cbs != null && cbs.size() > 0)
				{
					
					if (cbs.contains(cbName))
					{

						// Exceptions from undeploy are caught here, so the remaining units are
						// still processed.
						try
						{
							if (!undeploy(cbName, null))
							{
								if(log.isWarnEnabled()){
									log.warn("卸载失败:"+cbName);
								}
								continue;
							}
							
							if(log.isInfoEnabled()){
								log.info("卸载成功:"+ cbName);
							}
						} catch (Exception e)
						{
							if(log.isErrorEnabled()){
								log.error(e, e);
							}
						}
					}else{
						
						
						// Holds "success" or the failure text, and the later check chooses the log
						// level from it.
						String s = "success";
						try
						{
							if(projectName!=null&&projectName.trim().length()>0){
								getSvcFactoryByProject(projectName).getServiceManager().removeService(cbName);
							}else{
								ServiceFactory.createDefaultServiceFactory().getServiceManager().removeService(cbName);
							}
						} catch (ManagementException e)
						{
							s = "Remove dynamic service failed, caused by: " + e.getMessage();
						}
						if(log.isInfoEnabled()){
							log.info("卸载动态组件[" + cbName + "]:" + s);						
						}
						
						if ("success".equalsIgnoreCase(s))
						{
							if(log.isInfoEnabled()){
								log.info("卸载成功:" + cbName);
							}
						} else
						{
							if(log.isWarnEnabled()){
								log.warn("卸载失败:" + cbName);
							}
						}
					}
				} else
				{
					if(log.isInfoEnabled()){
						log.info("无法卸载[" + cbName + "],原因:容器中不包含该单元");
					}
				}
			}
		}

		return ICompInvoker.SUCCESS;
	}

	
	/**
	 * Undeploys the contribution with the flag true; on an exception it logs the error and
	 * rethrows it to the caller's catch.
	 */
	private boolean undeploy(String deploy, String version) throws Exception
	{
		try
		{
			manager.undeploy(deploy, true);
		} catch (Exception e)
		{
			if(log.isErrorEnabled()){
				log.error(e, e);
			}
			throw e;
		}
		return true;
	}
	
	/**
	 * Returns the factory already registered for the project, or creates one, sets its project and
	 * registers it, so later calls for the same project reuse that factory.
	 */
	private ServiceFactory getSvcFactoryByProject(String projectName)
		throws ManagementException
	{
		LscServiceFactory factory = null;
		LscManagerContainer container = LscManagerContainer.getInstance();
		factory = container.getServiceFactory(projectName);
		if (factory == null)
		{
			factory = ServiceFactory
				.createProjectServiceFactory(projectName);
			factory.setProject(projectName);
			container.addServiceFactroy(projectName, factory);
		}
		return factory;
	}

	

}
