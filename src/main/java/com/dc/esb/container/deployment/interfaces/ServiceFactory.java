/*
 * Creates and caches factory objects that supply a domain manager and a service manager. The
 * concrete class name always comes from the configuration property esb.container.
 * createServiceFactory instantiates it reflectively once per container type and records that type
 * on the instance, and createDefaultServiceFactory takes the type from esb.containertype.
 * createProjectServiceFactory loads the same class through a project's class loader and returns a
 * new, uncached instance on each call. Subclasses supply getDomainManager and getServiceManager.
 */
package com.dc.esb.container.deployment.interfaces;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;
import com.renribex.impls.esb.ESBConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Service工厂<br>
 * 工厂类由配置属性esb.container指定<br>
 * 如果是default factory则由属性esb.containertype给出容器类型
 *
 */
public abstract class ServiceFactory {
    static MyLog log = MyLogHelper.getFactory().getLog(ServiceFactory.class);
    /**
     * Cache of factories keyed by container type; it is a synchronized HashMap, and writes happen only
     * inside the class lock.
     */
    static Map<String, ServiceFactory> factoryMap = Collections.synchronizedMap(new HashMap<String, ServiceFactory>());

    /**
     * 获取某个容器类型的服务工厂，按容器类型缓存
     * @param containerType
     * @return
     * @throws com.dc.esb.container.ManagementException
     */
    public static ServiceFactory createServiceFactory(String containerType) throws ManagementException{
        // Fast path without the class lock. The second get inside the lock stops two threads that
        // both miss from each creating and storing a factory for the same type.
        ServiceFactory factory = factoryMap.get(containerType);
        if(factory == null){
            synchronized(ServiceFactory.class){
                factory = factoryMap.get(containerType);
                if(factory == null){
                    // The class name does not depend on containerType, so each type gets its own
                    // instance of the same configured class, differing only in the containerType
                    // field.
                    String factoryClassName = ESBConfig
                            .getConfig().getProperty("esb.container");
                    if (factoryClassName == null || "".equals(factoryClassName)){
                        throw new ManagementException("Can not find the ServiceFactory, please set property \"esb.container\"");
                    }
                    try {
                        // newInstance needs an accessible no-arg constructor, and a class that
                        // does not extend ServiceFactory fails at the cast. Every such failure is
                        // wrapped in ManagementException and nothing is cached, so the next call
                        // tries again.
                        factory = (ServiceFactory) Class.forName(factoryClassName).newInstance();
                        // containerType is private, but this code is inside the class, so it can
                        // set it on the new instance before it is published in the map.
                        factory.containerType = containerType;
                        factoryMap.put(containerType, factory);
                    } catch(Exception e){
                        throw new ManagementException(e);
                    }
                }
            }
        }
        return factory;
    }

    public static ServiceFactory createDefaultServiceFactory() throws ManagementException{
        String containerType = ESBConfig
                .getConfig().getProperty("esb.containertype");
        // If esb.containertype is unset, containerType is null. The backing HashMap accepts a null
        // key, so a factory is still created and cached under null.
        return createServiceFactory(containerType);
    }

    /**
     * 建立业务工程工厂，由工程类加载器加载属性esb.container指定的类，
     * 该类必须是LscServiceFactory的子类。
     * @param projectName
     * @return
     * @throws com.dc.esb.container.ManagementException
     */
    public static LscServiceFactory createProjectServiceFactory(String projectName) throws ManagementException{
        // The project's loader is used here instead of Class.forName, so the factory class and its
        // dependencies resolve from that project's class path.
        ProjectClassLoader loader = ClassLoaderFactory.getProjectClassLoader(projectName);
        String factoryClassName = ESBConfig
                .getConfig().getProperty("esb.container");
        LscServiceFactory factory = null;
        if(factoryClassName != null && !"".equals(factoryClassName)) {
            try {
                // The loaded class must extend LscServiceFactory or the cast throws, and that
                // exception is wrapped like any load or instantiation failure.
                factory = (LscServiceFactory)loader.loadClass(factoryClassName).newInstance();
                return factory;
            } catch(Exception e){
                throw new ManagementException(e);
            }
        }
        // Reached only when esb.container is null or empty.
        throw new ManagementException("Can not find the ServiceFactory, please set property \"esb.container\"");
    }

    public String getContainerType() {
        return containerType;
    }

    /**
     * Starts as "", so factories from createProjectServiceFactory, which never set it, report an
     * empty container type.
     */
    private String containerType = "";
    public abstract IDomainManager getDomainManager();
    public abstract IServiceManager getServiceManager();
}
