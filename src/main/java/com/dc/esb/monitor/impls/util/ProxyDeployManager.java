/*
 * Installs, updates and removes proxy services. An engine configuration string is loaded into an
 * Installer chosen by flag and written to an XML file under installRoot/proxy. A service cell is
 * then registered with the LSC service manager of the named project, or of the default factory
 * when no project is given. Update first removes the old service from the default manager, keeping
 * its file, and also from the project's manager when a project is given, then runs the add path.
 * Failures are logged and reported as false.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.service.DefaultProxyService;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.proxyservice.install.InstallManager;
import com.dc.esb.proxyservice.install.Installer;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ProxyDeployManager {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ProxyDeployManager.class);

    /**
     * Set by the constructor, so every file path is built from it only after getInstance has run.
     */
    private static String CONFIG_DIR;

    private static ProxyDeployManager manager;

    /**
     * When this property is unset, registered cells use DefaultProxyService as their impl.
     */
    private String implStr = ESBConfig.getConfig().getProperty("default.proxybusi.impl");

    /**
     * Returns the shared manager, creating it on the first call.
     */
    public static ProxyDeployManager getInstance() {
        if (manager == null) {
            synchronized (ProxyDeployManager.class) {
                manager = new ProxyDeployManager();
            }
        }

        return manager;
    }

    private ProxyDeployManager() {
        CONFIG_DIR = ESBConfig.getConfig().getInstallRoot() + File.separator + "proxy";
    }

    /**
     * 安装代理服务引擎、写入配置文件并向容器注册代理服务
     * 
     * @param serviceId
     * @param engineConfig
     * @param method
     *            add或update
     * @param flag
     * @param project
     * @return
     */
    private boolean registerProxyService(String serviceId, String engineConfig, String method, String flag, String project) {
        // 如果是更新代理服务，需要先卸载服务
        if ("update".equalsIgnoreCase(method) && !deleteProxyService(serviceId, flag, true)) {
            log.error("更新代理服务时，卸载旧代理服务失败");
            return false;
        }
        // 旧服务注册在项目下时，同时从项目容器中卸载
        if ("update".equalsIgnoreCase(method) && project != null) {
            try {
                LscServiceManager projectManager = (LscServiceManager) LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
                if (projectManager.getService(serviceId) != null)
                    projectManager.removeService(serviceId);
                // The project's manager is saved even when no old service was registered there.
                projectManager.save();
            } catch (Exception e) {
                log.error("更新代理服务时，卸载旧代理服务失败", e);
                return false;
            }
        }
        Installer installer = null;
        // Only the flag "installer" selects the main installer; any other value, null included,
        // uses the other installer.
        if ("installer".equals(flag)) {
            installer = InstallManager.getInstaller();
        } else {
            installer = InstallManager.getOtherInstaller();
        }
        try {
            // The file is written only after the engine accepts the configuration, so a rejected
            // configuration leaves the old file untouched.
            installer.LoadFromString(engineConfig);
            updateConfigFile(serviceId, engineConfig, flag);
        } catch (Exception e) {
            log.error("注册代理服务引擎出错", e);
            return false;
        }
        try {
            // Registration runs last. If it fails, the engine has already loaded the configuration
            // and the file has already been written.
            registryProxyService(serviceId, project);
            return true;
        } catch (ManagementException e) {
            log.error("向容器注册代理服务出错", e);
            return false;
        }
    }

    /**
     * Removes any existing registration first, then installs and registers as for add.
     */
    public boolean updateProxyService(String serviceId, String engineConfig, String flag, String project) {
        return registerProxyService(serviceId, engineConfig, "update", flag, project);
    }

    public boolean registerProxyService(String serviceId, String engineConfig, String flag, String project) {
        return registerProxyService(serviceId, engineConfig, "add", flag, project);
    }

    /**
     * A plain delete also removes the service's configuration file.
     */
    public boolean deleteProxyService(String serviceId, String flag) {
        return deleteProxyService(serviceId, flag, false);
    }

    /**
     * 从容器删除代理服务，非更新操作时同时删除本地配置文件
     * 
     * @param serviceId
     * @param flag
     * @param isUpdate
     * @return
     */
    public boolean deleteProxyService(String serviceId, String flag, boolean isUpdate) {

        LscServiceManager manager = null;

        try {
            // Always the default factory's manager, whatever project the service was registered
            // under.
            manager = (LscServiceManager) ServiceFactory.createDefaultServiceFactory().getServiceManager();

            if (manager.getService(serviceId) != null)
                manager.removeService(serviceId);
            // the dynamic contribution's composite is written again, as a register saves it
            manager.save();

        } catch (ManagementException e) {
            log.error("向容器删除代理服务出错", e);
            return false;
        }
        // 如果是更新操作，本地配置文件不删除
        if (!isUpdate)
            deleteConfigFile(serviceId, flag);

        // True once the container step succeeds; the file step returns nothing, so its outcome
        // does not change the result.
        return true;
    }

    private void updateConfigFile(String serviceId, String engineConfig, String flag) {
        updateConfigFile(serviceId, engineConfig, "update", flag);
    }

    private void deleteConfigFile(String serviceId, String flag) {
        updateConfigFile(serviceId, null, "delete", flag);
    }

    /**
     * Resolves the file name from serviceId and flag. For example, S with "otherInstaller" maps to
     * proxy/S_otherInstaller.xml, and S with any other flag maps to proxy/S.xml.
     */
    private void updateConfigFile(String serviceId, String engineConfig, String method, String flag) {
        File dir = new File(CONFIG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File configFile = null;
        // otherInstaller 的配置文件名带后缀以作区分
        if ("otherInstaller".equals(flag)) {
            configFile = new File(CONFIG_DIR + File.separator + serviceId + "_" + "otherInstaller" + ".xml");
        } else {
            configFile = new File(CONFIG_DIR + File.separator + serviceId + ".xml");
        }

        // Refuses any id whose file would resolve outside CONFIG_DIR, such as "../x", and does
        // nothing else.
        if (!isInsideDir(dir, configFile)) {
            log.error("代理配置文件路径无效：" + serviceId);
            return;
        }

        // Deleting a file that does not exist only logs a warning.
        if (method.equals("delete")) {
            if (configFile.exists()) {
                configFile.delete();
            } else {
                log.warn("代理配置文件不存在：" + configFile.getAbsolutePath());
            }
        } else {
            if (!configFile.exists()) {
                try {
                    configFile.createNewFile();
                } catch (Exception e) {
                    log.error("创建代理配置文件失败", e);
                    return;
                }
            }

            FileWriter nodew = null;
            try {
                // FileWriter truncates any earlier content and writes in the platform default
                // encoding.
                nodew = new FileWriter(configFile);
                nodew.write(engineConfig);
            } catch (IOException e) {
                log.error("修改代理配置文件失败", e);
            } finally {
                if (nodew != null) {
                    try {
                        nodew.close();
                    } catch (IOException e) {
                        log.error("关闭代理配置文件失败", e);
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved. The trailing separator keeps a
     * sibling such as proxy2 from passing as inside proxy. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Registers a cell named serviceId as a proxy-type service in the dynamic contribution. It
     * uses the project's service manager when a project is given, and the default one otherwise.
     */
    private void registryProxyService(String serviceId, String project) throws ManagementException {
        LscServiceManager manager = null;

        if (project != null)
            manager = (LscServiceManager) LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
        else
            manager = (LscServiceManager) ServiceFactory.createDefaultServiceFactory().getServiceManager();
        IServiceCell cell = new ServiceCell();
        cell.setServiceName(serviceId);
        if (implStr == null)
            cell.setServiceProperty("impl", DefaultProxyService.class.getName());
        else
            cell.setServiceProperty("impl", implStr);
        cell.setServiceProperty("contribution", "dynamic");
        cell.setServiceProperty("serviceType", ServiceType.PROXY);
        manager.registerService(cell, false);
    }
}
