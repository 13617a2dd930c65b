/*
 * Process-wide registry of protocol managers per project, runtime connectors per protocol id, and
 * lookup tables linking configs, channels, services and flows by id. The project-keyed getters
 * create a missing manager on demand: under the instance lock they load the manager class through
 * that project's ProjectClassLoader, call its no-argument constructor by reflection, set the
 * project name and cache the result. The lookup tables are plain maps whose put replaces any
 * earlier value; each forward table and its reverse table are written by separate calls, so
 * callers update both themselves. The list getters return new lists built from the current map
 * values.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.protocol.WrappedConnector;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolManagerContainer {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolManagerContainer.class);
    /**
     * Config managers by project name, filled on demand by getProtocolConfigManager.
     */
    private ConcurrentHashMap<String, ProtocolConfigManager> protocolConfigManager
            = new ConcurrentHashMap<String, ProtocolConfigManager>();
    /**
     * Definition managers by project name; each is loaded from local storage before it is cached.
     */
    private ConcurrentHashMap<String, ProtocolDefinitionManager> protocolDefinitionManager
            = new ConcurrentHashMap<String, ProtocolDefinitionManager>();
    /**
     * Mapping managers by project name.
     */
    private ConcurrentHashMap<String, ProtocolMappingManager> protocolMappingManger
            = new ConcurrentHashMap<String, ProtocolMappingManager>();
    /**
     * Connectors by protocol id; getRuntimeConnector unwraps them.
     */
    private ConcurrentHashMap<String, WrappedConnector> runtimeConnectors
            = new ConcurrentHashMap<String, WrappedConnector>();
    /**
     * Flow ids by protocol or config id.
     */
    private ConcurrentHashMap<String, String[]> configVSflow
            = new ConcurrentHashMap<String, String[]>();
    /**
     * Channel ids by config id; chVSconfig holds the reverse direction.
     */
    private ConcurrentHashMap<String, List<String>> configVSch
            = new ConcurrentHashMap<String, List<String>>();
    /**
     * Service ids by config id; svVSconfig holds the reverse direction.
     */
    private ConcurrentHashMap<String, List<String>> configVSsv
            = new ConcurrentHashMap<String, List<String>>();
    private ConcurrentHashMap<String, String[]> chVSconfig
            = new ConcurrentHashMap<String, String[]>();
    private ConcurrentHashMap<String, String[]> svVSconfig
            = new ConcurrentHashMap<String, String[]>();
    /**
     * Class names are loaded through each project's class loader, so each project's manager
     * instance comes from that loader.
     */
    private static final String protocolConfigMangerPath = "com.dc.esb.container.protocol.ProtocolConfigManager";
    private static final String protocolDefMangerPath = "com.dc.esb.container.protocol.ProtocolDefinitionManager";
    private static final String protocolMappingPath = "com.dc.esb.container.protocol.ProtocolMappingManager";
    private ConcurrentHashMap<String, ProjectClassLoader> defLoader = new ConcurrentHashMap<String, ProjectClassLoader>();

    /**
     * Creates the instance on first use; the second check inside the lock stops a thread that
     * waited on the lock from building another one.
     */
    public static ProtocolManagerContainer getInstance() {
        if (instance == null) {
            synchronized (ProtocolManagerContainer.class) {
                if (instance == null) {
                    instance = new ProtocolManagerContainer();
                }
            }
        }

        return instance;
    }

    private static ProtocolManagerContainer instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private ProtocolManagerContainer() {
    }

    /**
     * Returns null for an unknown config id; the stored list itself is returned, not a copy.
     */
    public List<String> getChannelOnConfig(String configid) {
        return configVSch.get(configid);
    }

    public void addConfig2Channel(String configid, List<String> channels) {
        // Replaces any earlier list for this config; the list is stored as given.
        configVSch.put(configid, channels);
    }

    public void removeChannelOnConfig(String configid) {
        configVSch.remove(configid);
    }

    public List<String> getServicesOnConfig(String configid) {
        return configVSsv.get(configid);
    }

    public void addConfig2Service(String configid, List<String> services) {
        configVSsv.put(configid, services);
    }

    public void removeServiceOnConfig(String configid) {
        configVSsv.remove(configid);
    }

    public String[] getConfigsOnChannel(String channelid) {
        return chVSconfig.get(channelid);
    }

    /**
     * Stores the array as given; getConfigsOnChannel returns that same array.
     */
    public void addChannel2Configs(String channelID, String[] configs) {
        chVSconfig.put(channelID, configs);
    }

    public void removeConfigOnChannel(String channelId) {
        chVSconfig.remove(channelId);
    }

    public String[] getConfigOnService(String serviceid) {
        return svVSconfig.get(serviceid);
    }

    public void addService2Config(String serviceid, String[] configs) {
        svVSconfig.put(serviceid, configs);
    }

    public void removeConfigOnService(String serviceid) {
        svVSconfig.remove(serviceid);
    }


    public void addFlowMapping(String protocolID, String[] flos) {
        synchronized (this) {
            configVSflow.put(protocolID, flos);
        }
    }

    public String[] getFlowMapping(String protocolID) {
        return configVSflow.get(protocolID);
    }

    public void removeFlowMapping(String configID) {
        configVSflow.remove(configID);
    }

    /**
     * An existing connector for the id is logged at error level and then replaced by the new one.
     */
    public void addRuntimeConnector(String protocolID, WrappedConnector connector) {
        if (runtimeConnectors.containsKey(protocolID)) {
            if (log.isErrorEnabled()) {
                log.error("当前协议" + protocolID + "映射关系已存在");
            }
            runtimeConnectors.remove(protocolID);
        }
        runtimeConnectors.put(protocolID, connector);
    }

    /**
     * Returns the unwrapped connector, or null when none is registered for the id.
     */
    public IConnector getRuntimeConnector(String protocolID) {
        WrappedConnector wbc = runtimeConnectors.get(protocolID);
        if (wbc == null) {
            return null;
        } else {
            return wbc.getConnector();
        }
    }

    public int getRuntimeConnectorSize() {
        if (runtimeConnectors != null) {
            return runtimeConnectors.size();
        } else {
            return 0;
        }
    }

    public void removeRuntimeConnector(String protocolID) {
        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("开始卸载协议" + protocolID + "对应的IConnector");
            }
            runtimeConnectors.remove(protocolID);
        }
    }

    /**
     * Copies the current values into a new list, so managers added or removed later do not show in
     * it.
     */
    public List<ProtocolConfigManager> getProtocolConfigManager() {
        synchronized (this) {
            Iterator it = protocolConfigManager.keySet().iterator();
            List<ProtocolConfigManager> configManager = new ArrayList<ProtocolConfigManager>();
            while (it.hasNext()) {
                configManager.add(protocolConfigManager.get(it.next()));
            }
            return configManager;
        }
    }

    public List<ProtocolMappingManager> getProtocolMappingManager() {
        synchronized (this) {
            Iterator it = protocolMappingManger.keySet().iterator();
            List<ProtocolMappingManager> mappingManager = new ArrayList<ProtocolMappingManager>();
            while (it.hasNext()) {
                mappingManager.add(protocolMappingManger.get(it.next()));
            }
            return mappingManager;
        }
    }


    /**
     * Same copy as the other list getters, but done without the instance lock.
     */
    public List<ProtocolDefinitionManager> getprotocolDefinitionManager() {
        Iterator it = protocolDefinitionManager.keySet().iterator();
        List<ProtocolDefinitionManager> definitonManager = new ArrayList<ProtocolDefinitionManager>();
        while (it.hasNext()) {
            definitonManager.add(protocolDefinitionManager.get(it.next()));
        }
        return definitonManager;
    }

    public void addProtocolMappingManager(String projectName, ProtocolMappingManager manager) {
        protocolMappingManger.put(projectName, manager);
    }

    public void removeProtocolMappingManager(String projectName) {
        synchronized (this) {
            // A null name is skipped; ConcurrentHashMap.remove would throw NullPointerException on
            // it.
            if (projectName != null) {
                protocolMappingManger.remove(projectName);
            }
        }
    }

    /**
     * Returns the cached manager or builds one: load the class through the project loader, open
     * the no-argument constructor, instantiate, set the project, cache.
     */
    public ProtocolMappingManager getProtocolMappingManager(String projectName) {
        synchronized (this) {
            ProtocolMappingManager manager = protocolMappingManger.get(projectName);
            if (manager == null) {
                try {
                    ProjectClassLoader loader = ClassLoaderFactory.getProjectClassLoader(projectName);
                    Class mapCls = loader.loadClass(protocolMappingPath);
                    Constructor<?> mapStru = mapCls.getDeclaredConstructor();
                    mapStru.setAccessible(true);
                    manager = (ProtocolMappingManager) mapStru.newInstance();
                    manager.setProject(projectName);
                    addProtocolMappingManager(projectName, manager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return manager;
        }
    }

    public void addProtocolConfigManager(String projectName, ProtocolConfigManager manager) {
        protocolConfigManager.put(projectName, manager);
    }

    public void removeProtocolConfigManager(String projectName) {
        synchronized (this) {
            if (projectName != null) {
                protocolConfigManager.remove(projectName);
            }
        }
    }

    /**
     * Same lazy creation as the mapping manager, with the name set by setProjectName.
     */
    public ProtocolConfigManager getProtocolConfigManager(String projectName) {
        synchronized (this) {
            ProtocolConfigManager manager = protocolConfigManager.get(projectName);
            if (manager == null) {
                try {
                    ProjectClassLoader loader = ClassLoaderFactory.getProjectClassLoader(projectName);
                    Class configCls = loader.loadClass(protocolConfigMangerPath);
                    Constructor<?> configStru = configCls.getDeclaredConstructor();
                    configStru.setAccessible(true);
                    manager = (ProtocolConfigManager) configStru.newInstance();
                    manager.setProjectName(projectName);
                    addProtocolConfigManager(projectName, manager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return manager;
        }
    }

    public void addProtocolDefManager(String projectName, ProtocolDefinitionManager manager) {
        protocolDefinitionManager.put(projectName, manager);
    }

    public void removeProtocolDefManager(String projectName) {
        synchronized (this) {
            if (projectName != null) {
                protocolDefinitionManager.remove(projectName);
            }
        }
    }

    /**
     * Same lazy creation; here the loader lookup sits outside the try, so an exception from it
     * reaches the caller.
     */
    public ProtocolDefinitionManager getProtocolDefManager(String projectName) {
        synchronized (this) {
            ProtocolDefinitionManager manager = protocolDefinitionManager.get(projectName);
            if (manager == null) {
                ProjectClassLoader loader = ClassLoaderFactory.getProjectClassLoader(projectName);
                try {
                    Class cls = loader.loadClass(protocolDefMangerPath);
                    Constructor<?> configStru = cls.getDeclaredConstructor();
                    configStru.setAccessible(true);
                    manager = (ProtocolDefinitionManager) configStru.newInstance();
                    manager.setProject(projectName);
                    // Project data is loaded before caching, so a failure here leaves nothing
                    // cached and a later call rebuilds the manager.
                    manager.loadProjectFromLocal();
                    addProtocolDefManager(projectName, manager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return manager;
        }
    }

}
