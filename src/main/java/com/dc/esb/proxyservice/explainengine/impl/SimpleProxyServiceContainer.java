/*
 * Keeps named IService instances, each built by reflection from a registered class name and class
 * path, and starts, stops and reloads them. Registration stores the class and path, then
 * reloadService loads the class through a ProjectClassLoader obtained from ClassLoaderFactory. It
 * constructs the class with its no-argument constructor and swaps the result in for any running
 * instance. The three maps share one key, the service name. The lifecycle methods guard them with
 * the container's own monitor, which is reentrant, so the bulk methods can call the single-service
 * ones while holding it.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.core.sclite.IMaintainableContainer;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;

public class SimpleProxyServiceContainer implements IMaintainableContainer{

    private static final MyLog log = MyLogHelper.getFactory().getLog(SimpleProxyServiceContainer.class);

    /**
     * Directories named simpleProxy and simpleProxyUpload under the installation root; nothing in
     * this class reads them.
     */
    public static final String EXTRACT_PATH = ESBConfig.getConfig().getInstallRoot()
            + File.separator + "simpleProxy";
    public static final String SAVE_PATH = ESBConfig.getConfig().getInstallRoot()
            + File.separator + "simpleProxyUpload";
	
	/**
	 * Live instances by service name; only reloadService fills this map.
	 */
	private HashMap<String, IService> components = new HashMap<String, IService>();
	/**
	 * Class name and class path per service; reloadAllServices rebuilds components from these two
	 * maps.
	 */
	private HashMap<String, String> clsNames = new HashMap<String, String>();
	private HashMap<String, String> clsPathes = new HashMap<String, String>();
	private static IMaintainableContainer container = null;
	
	/**
	 * Creates the single container lazily on the first call.
	 */
	public static IMaintainableContainer getInstance(){
		if(container == null){
			container = new SimpleProxyServiceContainer();
		}
		return container;
	}
	
	private SimpleProxyServiceContainer(){
		;
	}
	
	public void refreshConfig(InputStream in) throws ServiceMaintainException {
	}
	
	public void registerService(String name, String classPath, String className)
			throws ServiceMaintainException {
		synchronized(this){
			clsNames.put(name, className);
			// A null class path is stored as an empty string before loading.
			clsPathes.put(name, classPath == null ? "" : classPath);
			reloadService(name);
		}
	}
	
	public void removeService(String name) {
		try {
			// If stopping fails, the method returns early and the service stays in all three maps.
			stopService(name);
		} catch (ServiceMaintainException e) {
			e.printStackTrace();
			return;
		}
		synchronized(this){
			components.remove(name);
			clsNames.remove(name);
			clsPathes.remove(name);
		}
	}

	public void removeServices(String[] name) {
		synchronized(this){
			for(int i=0; i<name.length; i++)
				removeService(name[i]);
		}
	}
	
	public IService getService(String name)
			throws ServiceMaintainException {
		return components.get(name);
	}

	public void startAllServices() throws ServiceMaintainException {
		synchronized(this){
			Iterator<String> i = components.keySet().iterator();
			while(i.hasNext())
				startService(i.next());
		}
	}

	public void startServices(String[] name) throws ServiceMaintainException {
		synchronized(this){
			for(int i=0; i<name.length; i++)
				startService(name[i]);
		}
	}
	
	public void startService(String name) throws ServiceMaintainException {
		synchronized(this){
			IService service = components.get(name);
			// Start is called only on a stopped service, and stop only on a started one, so
			// repeated calls do not start or stop it twice.
			if(service != null && !service.isStarted())
				service.start();
		}
	}
	
	public void stopAllServices() throws ServiceMaintainException {
		synchronized(this){
			Iterator<String> i = components.keySet().iterator();
			while(i.hasNext())
				stopService(i.next());
		}
	}

	public void stopServices(String[] name) throws ServiceMaintainException {
		synchronized(this){
			for(int i=0; i<name.length; i++)
				stopService(name[i]);
		}
	}
	
	public void stopService(String name) throws ServiceMaintainException {
		synchronized(this){
			IService service = components.get(name);
			if(service != null && service.isStarted())
				service.stop();
		}
	}

	public void reloadAllServices() throws ServiceMaintainException {
		synchronized(this){
			// Stops and clears the running instances, then builds and starts a fresh
			// instance for every registered name.
			stopAllServices();
			// Because the instances are cleared first, a name whose reload fails is left with no
			// instance.
			components.clear();
			ServiceMaintainException first = null;
			Iterator<String> i = clsNames.keySet().iterator();
			while(i.hasNext()) {
				try {
					reloadService(i.next());
				} catch (ServiceMaintainException e) {
					// Keeps going after a failure so every other service is still reloaded; only
					// the first error is rethrown.
					if(first == null)
						first = e;
				}
			}
			if(first != null)
				throw first;
		}
	}
	public void reloadServices(String[] name) throws ServiceMaintainException {
		synchronized(this){
			for(int i=0; i<name.length; i++)
				reloadService(name[i]);
		}
	}
	
	public void reloadService(String serviceid) throws ServiceMaintainException {
		synchronized(this){
			try {
				String classPath = clsPathes.get(serviceid);
				ProjectClassLoader loader = ClassLoaderFactory.getClassLoader(
								null, classPath);
				// The new instance is built before the old one is touched, so a load or
				// construction failure leaves the current instance in place and running.
				Class<?> serviceClass = loader.loadClass(clsNames.get(serviceid));
				Constructor<?> constr = serviceClass.getDeclaredConstructor();
				// Lets service classes whose no-argument constructor is not public be
				// instantiated.
				constr.setAccessible(true);
				IService service = (IService)constr.newInstance();
				// Once the replacement exists, the old instance is stopped, the new one is stored
				// under the same name, and then it is started.
				this.stopService(serviceid);
				components.put(serviceid, service);
				this.startService(serviceid);
				if(log.isDebugEnabled())
					log.debug(" Reload service [serviceid = " + serviceid + "; class = "
							+ service.getClass() + "; classloader =" + loader
							+ "]");

			} catch (Exception e) {
				// Every failure, including a missing class or a class that is not an IService,
				// reaches the caller as a ServiceMaintainException.
				throw new ServiceMaintainException(e);
			}
		}
	}
}
