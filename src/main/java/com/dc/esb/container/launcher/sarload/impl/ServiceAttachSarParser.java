/*
 * Deploys a project's service jars into its LSC domain and, on node type 2, applies its embedded
 * proxy service settings. parse looks up or creates the project's service factory and keeps its
 * domain manager in a field. It picks the base services whose location fits this node and loads
 * them; on node type 2 it also loads every business service jar and each proxy config. Loading a
 * service copies its jar into an upload folder under a prefixed name, undeploys any service of the
 * same name, deploys the copy and saves the domain. The manager field must be set before
 * loadServices or deploy run.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.impls.util.ProxyDeployManager;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ReadResourceException;
import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.ResourcesOpt;
import com.dc.esb.project.bean.ServiceResource;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 服务部署sar解析器
 */

public class ServiceAttachSarParser implements ISarParser {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceAttachSarParser.class);

    /**
     * This field is set on each parse and used by loadServices and deploy. If the factory lookup
     * fails, the parse stops before it is used.
     */
    private IDomainManager manager;

    public ServiceAttachSarParser() {
    }

    @Override
    public void parse(Resources resource,
            ProjectReader reader) {

        try {
            String projectName = reader.getProjectID();
            Map<String, File> baseServices = new HashMap<String, File>();
            // With a blank project ID, no factory is looked up and the manager field keeps
            // whatever the previous parse left in it.
            if (projectName != null && projectName.trim().length() > 0) {
                ServiceFactory factory = null;
                try {
                    factory = getSvcFactoryByProject(projectName);
                    manager = factory.getDomainManager();
                } catch (ManagementException e) {
                    e.printStackTrace();
                    // Stops the whole parse when the project's factory cannot be obtained, so
                    // nothing is deployed.
                    return;
                }
            }
            int nodeType = ESBConfig.getConfig().getNodeType();
            Location nodeLocation = Location.IN;
            // Node type 2 means OUT and any other value IN; the base filter below and the business
            // and proxy steps both depend on this.
            if (nodeType == 2) {
                nodeLocation = Location.OUT;
            }
            Map<String, File> bases = reader.getBaseServiceJar();
            ResourcesOpt opt = resource.getOpt();
            List<ServiceResource> services = opt.getServiceResources();
            if (services != null && services.size() > 0) {
                for (ServiceResource serFileResource : services) {
                    // Only base-type entries are considered here; business services come straight
                    // from the reader's jar map further down.
                    if (!serFileResource.getServiceType().equals("base")) {
                        continue;
                    }
                    // A base service is kept when its location is this node's side or ALL, and its
                    // jar is looked up as <resourceName>.jar, e.g. resource acct maps to the entry
                    // acct.jar.
                    if (serFileResource.getLocation().equals(nodeLocation) || serFileResource.getLocation().equals(Location.ALL)) {
                        baseServices.put(serFileResource.getResourceName()
                                + ".jar",
                                bases.get(serFileResource.getResourceName()
                                        + ".jar"));
                    }
                }
            }
            if (baseServices != null) {
                // Called even when no base service matched; an empty map deploys nothing.
                loadServices(baseServices, ServiceType.BASE.toString(), projectName);
            }

            if (nodeType == 2) {//加载业务适配器中的服务和代理服务配置
                // 加载业务适配器服务定义文件
                Map<String, File> busiServices = reader.getBussServiceJar();
                if (busiServices != null) {
                    // Every business jar the reader returns is loaded, with no location filter.
                    loadServices(busiServices,
                            ServiceType.BUSINESS.toString(), projectName);
                }
                //加载内嵌代理服务配置
                Map<String, File> proxyConf = reader.getProxyServiceConf();
                if (proxyConf != null) {
                    parseProxyConf(proxyConf, projectName);
                }
            }
        } catch (ReadResourceException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 调用manager加载服务定义文件
     * @param map 服务名和服务定义文件的映射
     * @param serviceType 服务类型
     */
    private void loadServices(Map<String, File> map, String serviceType, String projectName) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, File> entry = (Map.Entry<String, File>) it.next();
            String name = entry.getKey();
            // The service name is the key up to its last dot, e.g. acct.jar gives acct.
            String serviceName = name.substring(0, name.lastIndexOf("."));
            try {
                if (log.isDebugEnabled()) {
                    log.debug("开始加载服务:" + serviceName);
                }
                File file = saveFile(entry.getValue(), name, serviceName, projectName);
                if (file == null) {
                    continue;
                }
                ((LscDomainManager) manager).undeploy(serviceName, false);
                deploy(file, serviceType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     *加载内嵌代理服务配置 
     */
    private void parseProxyConf(Map<String, File> map, String projectName) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, File> entry = (Map.Entry<String, File>) it.next();
            String name = entry.getKey();
            String serviceName = name.substring(0, name.lastIndexOf("."));
            String proxyConf = null;
            try {
                byte[] proxyContent = FileUtil.readFile(entry.getValue()
                        .getAbsolutePath());
                proxyConf = new String(proxyContent, "utf-8");
            } catch (IOException e) {
                // If reading fails, proxyConf stays null and is still passed to
                // updateProxyService.
                e.printStackTrace();
            }
            // The project factory's service manager is saved only when the update reports success.
            boolean result = ProxyDeployManager.getInstance()
                    .updateProxyService(serviceName, proxyConf, "installer",
                            projectName);
            if (result) {
                try {
                    ((LscServiceManager) getSvcFactoryByProject(projectName)
                            .getServiceManager()).save();
                } catch (ManagementException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存文件
     * @param sourcefile 源文件
     * @param fileName 文件名
     * @param serviceName 服务名
     * @param projectName 项目名
     * @return
     * @throws Exception
     */
    private File saveFile(File sourcefile, String fileName, String serviceName, String projectName) throws Exception {
        // The deploy.home property wins; when it is unset or empty, the folder is
        // projects/<project>/upload under the install root, or upload directly under it for a
        // blank project.
        String fileHome = ESBConfig.getConfig().getProperty("deploy.home");
        File file = null;
        if (fileHome == null || "".equals(fileHome)) {
            if (projectName != null && projectName.trim().length() > 0) {
                fileHome = ESBConfig.getConfig().getInstallRoot()
                        + File.separatorChar + "projects" + File.separatorChar
                        + projectName + File.separatorChar + "upload";
            } else {
                fileHome = ESBConfig.getConfig().getInstallRoot() + "/upload";
            }
            if (log.isWarnEnabled()) {
                log.warn("未指定上传路径,使用默认路径:" + fileHome);
            }
        }
        // The saved name is the service name, an underscore and the jar name, e.g. acct and
        // acct.jar give acct_acct.jar.
        fileName = serviceName + "_" + fileName;
        if (checkFile(fileHome, fileName)) {
            file = new File(fileHome, fileName);
            // An existing file only triggers a warning; the copy then goes to the same path.
            if (file.exists() && log.isWarnEnabled()) {
                log.warn("服务部署文件:" + file.getAbsolutePath() + "已存在");
            }
            FileUtil.copyFile(sourcefile, file);
            if (log.isInfoEnabled()) {
                log.info("保存完成,服务部署文件:" + file.getAbsolutePath());
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("无法保存文件");
            }
        }
        // Returns null when the folder could not be made, and loadServices then skips the service.
        return file;

    }

    /**
     * 检查服务部署文件的保存路径
     * @param fileHome 服务部署文件保存路径
     * @param fileName 服务文件名
     * @return
     */
    private boolean checkFile(String fileHome, String fileName) {
        // Returns true when the folder already exists, the mkdirs result when it had to be made,
        // and true as well if mkdirs throws.
        File home = new File(fileHome);
        if (!home.exists()) {
            try {
                return home.mkdirs();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("部署服务失败,", e);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * 根据项目获取LscServiceFactory，不存在时创建并注册
     * @param projectName 项目名
     * @return
     * @throws ManagementException
     */
    private ServiceFactory getSvcFactoryByProject(String projectName)
            throws ManagementException {
        LscServiceFactory factory = null;
        LscManagerContainer container = LscManagerContainer.getInstance();
        // A factory is created, tagged with the project and registered only when the container has
        // none, so later calls for the same project reuse it.
        factory=container.getServiceFactory(projectName);
        if(factory==null){
          factory =ServiceFactory.createProjectServiceFactory(projectName);
          factory.setProject(projectName);
          container.addServiceFactroy(projectName, factory);
        }
        return factory;
    }


    /**
     * 调用IDomainManager对应的实现，加载服务定义文件
     * @param file 服务定义文件
     * @param serviceType 服务类型
     * @throws Exception
     */
    private void deploy(File file, String serviceType) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("开始发布服务:" + file);
        }
        if (log.isDebugEnabled()) {
            // The contribution counts are read only for debug logging.
            if (manager.getContributionNames() != null) {
                log.debug("部署前Contribution数量:"
                        + manager.getContributionNames().size());
            } else {
                log.debug("部署前Contribution数量:" + 0);
            }
        }
        // The type string is compared with BASE ignoring case, and any other value deploys as
        // BUSINESS; either way the domain is saved after deploying.
        if ("BASE".equalsIgnoreCase(serviceType)) {
            manager.deploy(file.getAbsolutePath(), ServiceType.BASE);
            if (log.isDebugEnabled()) {
                log.debug("部署成功,Contribution数量:"
                        + manager.getContributionNames().size());
            }
        } else {
            manager.deploy(file.getAbsolutePath(), ServiceType.BUSINESS);
            if (log.isDebugEnabled()) {
                log.debug("部署成功,Contribution数量:"
                        + manager.getContributionNames().size());
            }
        }
        ((LscDomainManager) manager).save();
    }
}
