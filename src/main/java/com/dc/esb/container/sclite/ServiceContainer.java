/*
 * Holds named service instances, each built by reflection from a registered class name and class
 * path, and drives their start and stop lifecycle. Registration records the class name, class path
 * and project id in side maps keyed by service name, then reloadService builds a loader through
 * ClassLoaderFactory, calls the class's no-arg constructor and stores the result in components.
 * Lifecycle methods lock on the container and look services up in components. Stopping a service
 * also drops the proxy engine kept under its name. One shared instance comes from getInstance,
 * which may build a configured subclass instead.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.IMaintainableContainer;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.classloader.BusinessClassLoader;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;
import com.dc.esb.container.service.ProxyConsumerClientService;
import com.dc.esb.proxyservice.explainengine.impl.ProxyEngineFactory;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceContainer implements IMaintainableContainer {
	/**
	 * Service name to live instance; only reloadService adds entries here, the other maps only
	 * feed it.
	 */
	private HashMap<String, IService> components = new HashMap<String, IService>();
	private HashMap<String, String> clsNames = new HashMap<String, String>();
	private HashMap<String, String> clsPathes = new HashMap<String, String>();
	/**
	 * Service name to project id, read by the one-argument reloadService to pick the project class
	 * loader again.
	 */
	private HashMap<String, String> clsPro = new HashMap<String, String>();

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed
	 * container to other threads.
	 */
	private static volatile ServiceContainer container = null;

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceContainer.class);

	public static ServiceContainer getInstance() {
		if (container == null)
			synchronized (ServiceContainer.class) {
				if (container == null)
					container = _init();
			}
		return container;
	}

	private static ServiceContainer _init() {
		// A non-blank ServiceContainer.impl property names a subclass, loaded through the context
		// class loader, that needs an accessible no-arg constructor; a missing or blank value
		// gives the plain container.
		String impl = ESBConfig.getConfig().getProperty(
				"ServiceContainer.impl");
		if (impl == null || impl.trim().length() < 1)
			return new ServiceContainer();
		else
			impl = impl.trim();

		try {
			@SuppressWarnings("rawtypes")
			Class clazz = Thread.currentThread().getContextClassLoader()
					.loadClass(impl);
			if (log.isInfoEnabled())
				log.info("Load Service container:" + impl);
			return (ServiceContainer) clazz.newInstance();
		} catch (Throwable e) {
			if (log.isErrorEnabled())
				log.error("Unabled to load ServiceContainer implements:" + impl, e);
			return new ServiceContainer();
		}
	}

	/**
	 * Protected so configured subclasses can be instantiated while other callers go through
	 * getInstance.
	 */
	protected ServiceContainer() {
	}

	public void refreshConfig(InputStream in) throws ServiceMaintainException {
	}

	public void registerService(String name, String classPath, String className)
			throws ServiceMaintainException {
		registerService(null, name, classPath, className);
	}

	/**
	 * The maps are filled before reloadService because it reads the class name and class path back
	 * from them; a null class path is stored as an empty string.
	 */
	public void registerService(String projectId, String name, String classPath, String className)
	throws ServiceMaintainException {
	synchronized (this) {
		LscManagerContainer.getInstance().addSrv2Project(name, projectId);
		clsNames.put(name, className);
		clsPathes.put(name, classPath == null? "": classPath);
		clsPro.put(name, projectId);
		reloadService(projectId, name);
	}
}

	public boolean hasService(String service) {
		synchronized (this) {
			return components.containsKey(service);
		}
	}

	/**
	 * Stops the service first; if stopping throws, the trace is printed and nothing is removed.
	 */
	public void removeService(String name) {
		try {
			stopService(name);
		} catch (ServiceMaintainException e) {
			e.printStackTrace();
			return;
		}
		synchronized (this) {
		    LscManagerContainer.getInstance().removeProjectBySvc(name);
			components.remove(name);
			clsNames.remove(name);
			clsPathes.remove(name);
		}
	}
	/**
	 * Same removal as removeService, but also closes the instance's class loader when it is a
	 * BusinessClassLoader, which ClassLoaderFactory creates for project services; the close runs
	 * after the lock is released.
	 */
	public void removeProjectServices(String name) {
		try {
			stopService(name);
		} catch (ServiceMaintainException e) {
			e.printStackTrace();
			return;
		}
		IService service = null;
		synchronized (this) {
			LscManagerContainer.getInstance().removeProjectBySvc(name);
			clsNames.remove(name);
			clsPathes.remove(name);
			service = components.remove(name);
		}
		if(service != null &&
				service.getClass().getClassLoader() instanceof BusinessClassLoader){
			try {
				((URLClassLoader)service.getClass().getClassLoader()).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * removeService locks the container again, which works because Java monitors are reentrant.
	 */
	public void removeServices(String[] name) {
		synchronized (this) {
			for (int i = 0; i < name.length; i++) {
				removeService(name[i]);
			}
		}
	}

	/**
	 * Reads without the lock and returns null for an unknown name.
	 */
	public IService getService(String name) throws ServiceMaintainException {
		return components.get(name);
	}

	/**
	 * startService skips services already started, so repeating this is harmless; an exception
	 * from one service ends the loop and leaves the rest unstarted.
	 */
	public void startAllServices() throws ServiceMaintainException {
		synchronized (this) {
			Iterator<String> i = components.keySet().iterator();
			while (i.hasNext())
				startService(i.next());
		}
	}

	public void startServices(String[] name) throws ServiceMaintainException {
		synchronized (this) {
			for (int i = 0; i < name.length; i++) {
				startService(name[i]);
			}
		}
	}

	public void startService(String name) throws ServiceMaintainException {
		synchronized (this) {
			IService service = components.get(name);
			if (service != null && !service.isStarted())
				service.start();
		}
	}

	public void stopAllServices() throws ServiceMaintainException {
		synchronized (this) {
			Iterator<String> i = components.keySet().iterator();
			while (i.hasNext())
				stopService(i.next());
		}
	}

	public void stopServices(String[] name) throws ServiceMaintainException {
		synchronized (this) {
			for (int i = 0; i < name.length; i++) {
				stopService(name[i]);
			}
		}
	}

	/**
	 * Only a started service is stopped, and only then is its proxy engine removed.
	 */
	public void stopService(String name) throws ServiceMaintainException {
		synchronized (this) {
			IService service = components.get(name);
			if (service != null && service.isStarted()) {
				service.stop();
				ProxyEngineFactory.removeProxyEngine(name);
			}
		}
	}

	public void reloadAllServices() throws ServiceMaintainException {
		
	}

	public void reloadServices(String[] name) throws ServiceMaintainException {
		synchronized (this) {
			for (int i = 0; i < name.length; i++) {
				reloadService(name[i]);
			}
		}
	}

	/**
	 * Returns the live map itself, so callers see later changes and iterate it without the
	 * container's lock.
	 */
	public Map<String, IService> getAllServices() {
		return components;
	}
	
	@SuppressWarnings("unchecked")
	public void reloadService(String serviceid) throws ServiceMaintainException {
		// Uses the project recorded at registration; an id that was never registered gives a null
		// project and class name.
		reloadService(clsPro.get(serviceid), serviceid);
	}
	
	@SuppressWarnings("unchecked")
	public void reloadService(String projectId, String serviceid) throws ServiceMaintainException {
		synchronized (this) {
			String classPath = clsPathes.get(serviceid);
			// Each reload builds a fresh loader over the service's class path: with a project id a
			// BusinessClassLoader whose parent is the shared project loader, otherwise a
			// ProjectClassLoader over the context loader.
			ProjectClassLoader loader = ClassLoaderFactory.getClassLoader(projectId, classPath);
			try {
				IService service = null;
				Class serviceClass = loader.loadClass(clsNames.get(serviceid));
				// setAccessible allows private no-arg constructors; a class without one throws
				// NoSuchMethodException, which is wrapped in ServiceMaintainException below.
				Constructor constr = serviceClass.getDeclaredConstructor(new Class[] {});
				constr.setAccessible(true);
				// The service named ConsumerClientService, case ignored, is wrapped in
				// ProxyConsumerClientService, so its class must implement IBaseService; any
				// failure here logs and exits the JVM with status 1.
				if("ConsumerClientService".equalsIgnoreCase(serviceid)){
					try{
					IService realService = (IService) constr.newInstance(new Object[]{});
					service = new ProxyConsumerClientService((IBaseService)realService);
					}catch(Exception e){
						log.error("缺失补丁.");
						System.exit(1);
					}
				}else{
					service = (IService) constr.newInstance(new Object[]{});
				}
				// Replaces any earlier instance under the same id.
				components.put(serviceid, service);
				if (log.isDebugEnabled())
				log.debug(" Reload service [serviceid = " + serviceid + "; class = "
				+ service.getClass() + "]");
			} catch (Exception e) {
				throw new ServiceMaintainException(e);
			}
		}
	}

}
