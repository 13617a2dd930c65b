/*
 * Process-wide registry for lightweight services. It maps project names to service factories,
 * service IDs to service cells, and service IDs to project names. Changes to the maps run inside
 * blocks synchronized on the single instance. Starting or stopping a cell also notifies the
 * ServiceContainer, which the constructor fetches once.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.ConcurrentHashMap;

public class LscManagerContainer 
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(LscManagerContainer.class);
	private ConcurrentHashMap<String,LscServiceFactory> lscFactoryManager = 
		new ConcurrentHashMap<String,LscServiceFactory>();
	private static LscManagerContainer instance = null;
	private ConcurrentHashMap<String, IServiceCell> srvCell=new ConcurrentHashMap<String, IServiceCell>();
	private ConcurrentHashMap<String, String> srv2Project = new ConcurrentHashMap<String, String>();
	
	private ServiceContainer srvContainer = null;
	/**
	 * The outer null test skips the lock once the instance exists; the inner test keeps two
	 * threads that both saw null from each building one.
	 */
	public static LscManagerContainer getInstance() 
	{
        if (instance == null) 
        {
            synchronized (LscManagerContainer.class) 
            {
                if (instance == null) 
                	instance = new LscManagerContainer();
            }
        }
        return instance;
    }
	private LscManagerContainer()
	{
		srvContainer = ServiceContainer.getInstance();
	}
	
	public void addSrv2Project(String service, String project)
	{
		synchronized(this)
		{
			// A null, empty or whitespace-only project is stored as "default", so this method
			// never records a blank project name.
			if(project == null || project.trim().length() == 0)
				project = "default";
			srv2Project.put(service, project);
		}
	}
	
	public void removeProjectBySvc(String service)
	{
		synchronized(this)
		{
			srv2Project.remove(service);
		}
	}
	
	public String getProjectBySvc(String service)
	{
		synchronized(this)
		{
			return srv2Project.get(service);
		}
	}
	
	public void addServiceFactroy(String projectName,LscServiceFactory lscFactory)
	{
		synchronized(this)
		{
			// The first factory registered for a project wins; a later one is not stored and is
			// only noted at debug level.
			if(!lscFactoryManager.containsKey(projectName))
			{
				lscFactoryManager.put(projectName,lscFactory);
			}
			else
			{
				if(log.isDebugEnabled())
					log.debug("当前工程"+projectName+"对应的服务工厂已经存在！！");
			}
		}
	}
	public LscServiceFactory getServiceFactory(String projectName)
	{
		synchronized(this)
		{
			LscServiceFactory factory = lscFactoryManager.get(projectName);
			// On a miss the factory is created, given its project name and cached under the lock,
			// so concurrent callers share one instance; if creation throws ManagementException,
			// the trace is printed and null is returned uncached.
			if (factory == null) {
				try {
					factory = ServiceFactory.createProjectServiceFactory(projectName);
					factory.setProject(projectName);
					lscFactoryManager.put(projectName, factory);
				} catch (ManagementException e) {
					e.printStackTrace();
				}
			}
			return factory;
		}
	}
	public void removeServiceFactory(String projectName)
	{
		synchronized(this)
		{
			lscFactoryManager.remove(projectName);
		}
	}
	
	public void addSrvCell(String serviceid,IServiceCell cell) throws ServiceMaintainException
	{
		synchronized(this)
		{
			// A duplicate ID is rejected with ServiceMaintainException instead of replacing the
			// existing cell.
			if (srvCell.containsKey(serviceid)) {
				throw new ServiceMaintainException("当前服务" + serviceid
						+ "已经存在");
			}
			srvCell.put(serviceid, cell);
		}
	}
	
	public IServiceCell getSrvCell(String serviceid)
	{
		return srvCell.get(serviceid);
	}
	public void removeSrvCell(String serviceid)
	{
		synchronized(this)
		{
			srvCell.remove(serviceid);
		}
	}
	public void startSrvCell(String serviceid) throws ServiceMaintainException
	{
		synchronized(this)
		{
			IServiceCell cell = srvCell.get(serviceid);
			// The container is told before the cell itself is started; stopping follows the same
			// order.
			srvContainer.startService(serviceid);
			cell.start();
		}
	}
	public void stopSrvCell(String serviceid) throws ServiceMaintainException
	{
		synchronized(this)
		{
			IServiceCell cell = srvCell.get(serviceid);
			srvContainer.stopService(serviceid);
			cell.stop();
		}
	}
	
	public IServiceCell[] getAllServices()throws ManagementException
	{
		// Returns null rather than an empty array when nothing is registered; otherwise it returns
		// a snapshot array sized from the count just read.
		int size = srvCell.size();
		 if(size == 0){
			 return null;
		 }
		 else{
			 IServiceCell[] cells = new IServiceCell[size];
			 srvCell.values().toArray(cells);
			 return cells;
		 }
	}
}
