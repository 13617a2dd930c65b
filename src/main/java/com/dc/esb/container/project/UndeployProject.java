/*
 * Removes deployed projects from the running container. The constructor lists the entries under
 * the projects directory of the install root, leaving out those that match a launcher project, and
 * undeploy processes them in that order. For each project, undeployProject clears identify rules,
 * adapter flows, protocols, services, service systems, interface and cast rules, exception
 * handlers and metadata, then calls DeleteProjectInvoker. The steps act on shared singletons. The
 * system, metadata and adapter-flow steps remove entries without filtering by project name.
 */
package com.dc.esb.container.project;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.exception.management.ExceptionConfigManager;
import com.dc.esb.container.launcher.preload.impl.SarLoadPreloader;
import com.dc.esb.container.launcher.sarload.impl.ResourceFilterImpl;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.esb.container.service.serviceIdentify.ServiceIdentifyService;
import com.dc.esb.container.service.systemidentify.SystemIdentifyService;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.client.DeleteProjectInvoker;
import com.dc.esb.monitor.impls.util.DataAdapterManager;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class UndeployProject {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UndeployProject.class);
    /**
     * Root folder of project directories; the identify, interface and cast paths below are built
     * under it as projectPath/<project>/...
     */
    private String projectPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
    /**
     * Filled by collectProject in the constructor and read by undeploy; it is not refreshed
     * afterwards.
     */
    private List<String> list = new ArrayList<String>();

    public UndeployProject() {
        collectProject();
    }

    /**
     * Returns true for an empty list. Stops at the first project that fails, so later projects are
     * not attempted while earlier ones stay undeployed.
     */
    public boolean undeploy() {
        for (String projectName : list) {
            if (log.isDebugEnabled())
                log.debug("开始卸载工程:" + projectName);
            if (!undeployProject(projectName))
                return false;
        }
        return true;
    }

    /**
     * The order is fixed, from identify rules first to the DeleteProjectInvoker call last. Any
     * exception skips the remaining steps and returns false, logged only at debug level. Steps
     * already run are not rolled back.
     */
    public boolean undeployProject(String projectName) {
        try {
            undeployIdentify(projectName);
            undeployAdaptor(projectName);
            undeployProtocol(projectName);
            undeployService(projectName);
            undeploySys(projectName);
            undeployCastAndInterface(projectName);
            undelpoyExceptionHander(projectName);
            undeployWsdl(projectName);
            Properties prop = new Properties();
            prop.setProperty("MXSD_PROJECT", projectName);
            // Sends null content with the project name in MXSD_PROJECT.
            new DeleteProjectInvoker().invoke(null, prop);
            return true;
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("卸载工程" + projectName + "出现错误", e);
            return false;
        }
    }

    /**
     * The project argument is not used; every entry in ServiceMetaConfig is deleted.
     */
    public void undeployWsdl(String project) {
        ServiceMetaConfig.getInstance().deleteAllMeta();
    }

    private void undelpoyExceptionHander(String projectName) {
        ExceptionConfigManager.getInstance().removeProjectExceptionHander(projectName);
    }

    /**
     * Undeploys every contribution of the project's LSC domain manager. The names are copied into
     * a list first, so the loop does not walk the live set while undeploy changes the manager's
     * state.
     */
    private boolean undeployService(String projectName) throws ManagementException {
        if (log.isDebugEnabled())
            log.debug("开始卸载工程:" + projectName + "服务");
        LscDomainManager manager = (LscDomainManager) LscManagerContainer.getInstance().getServiceFactory(projectName)
                .getDomainManager();
        Set<String> contributionNames = manager.getContributionNames();
        List<String> list = new ArrayList<String>();
        for (Iterator it = contributionNames.iterator(); it.hasNext(); ) {
            String next = (String) it.next();
            list.add(next);
        }
        for (String next : list) {
            manager.undeploy(next, false);
        }
        return true;
    }

    /**
     * Builds one ServiceSystem per key of the channel-system map, setting only its name. All of
     * them are deleted from ServiceSystemManager and ProtocolIdentifyUtil; the keys are not
     * filtered by projectName.
     */
    private boolean undeploySys(String projectName) throws ConfigException {
        if (log.isDebugEnabled())
            log.debug("开始卸载工程:" + projectName + "系统");
        ServiceSystemManager ssm = ServiceSystemManager.getInstance();
        HashMap<String, List<String>> channelSystem = ssm.getChannelSystem();
        List<ServiceSystem> sySs = new ArrayList<ServiceSystem>();
        for (Iterator it = channelSystem.keySet().iterator(); it.hasNext(); ) {
            ServiceSystem sys = new ServiceSystem();
            sySs.add(sys);
            String str = (String) it.next();
            sys.setName(str);
        }
        ssm.deleteServiceSystem(sySs);
        ProtocolIdentifyUtil.getInstance().delete(sySs);
        return true;
    }

    @SuppressWarnings("unused")
    private boolean undeployProtocol(String projectName) throws ConfigException {
        if (log.isDebugEnabled())
            log.debug("开始卸载工程:" + projectName + "协议");

        ProtocolManagerContainer container = ProtocolManagerContainer.getInstance();
        ProtocolConfigManager sm = container.getProtocolConfigManager(projectName);
        ProtocolMappingManager mm = container.getProtocolMappingManager(projectName);
        ProtocolIdentifyUtil pi = ProtocolIdentifyUtil.getInstance();

        List<String> configids = deepCopy(sm.getAllConfigsid());
        for (String id : configids) {

            // Read on every pass: an ESB_IN_NODE unbinds channels, and every other node type
            // unbinds services.
            int nodeType = ESBConfig.getConfig().getNodeType();
            List<String> config = null;
            switch (nodeType) {
                case ContainerConstants.ESB_IN_NODE:
                    config = mm.getChannelOnConfig(id);
                    if (config != null && config.size() > 0) {
                        // Copied before removeChannelOnConfig so the names can still be walked
                        // once the binding is gone.
                        List<String> services = deepCopy(config);
                        container.removeChannelOnConfig(id);
                        for (String channelname : services) {
                            mm.deleteChannelMapping(channelname);
                            // Only the mapping is dropped for Channel_PublicService; the channel
                            // itself, listed for the inner project in InnerProjectInfo, is kept.
                            if (!"Channel_PublicService".equals(channelname))
                                ChannelControler.instance.deleteChannel(channelname);
                        }
                    }
                    break;
                default:
                    config = mm.getServicesOnConfig(id);
                    if (config != null && config.size() > 0) {
                        List<String> servicenames = deepCopy(config);
                        container.removeServiceOnConfig(id);
                        for (String service : servicenames)
                            mm.deleteServiceMapping(service);
                    }
                    break;
            }
            // Runs for each id whatever the node type, including ids with no bound channels or
            // services.
            sm.deleteConfig(id);
            mm.deleteFlowMapping(id);
            pi.deleteProtocol(id);
		}
		return true;
	}

    @SuppressWarnings("unused")
    private boolean undeployAdaptor(String projectName) throws ConfigException {
        if (log.isDebugEnabled())
            log.debug("开始卸载工程:" + projectName + "适配流程");
        AdaptorFlowConfig adaConfig = AdaptorFlowConfig.getInstance();
        HashMap<String, IAdaptorFlow> allFlows = adaConfig.getAllFlows();
        List<String> list = new ArrayList<String>();
        for (Iterator it = allFlows.keySet().iterator(); it.hasNext(); ) {
            String flowname = (String) it.next();
            if (flowname.equals("Adaptor_PublicService") || flowname.equals("default_protocolAdapter_res_in")
                    || flowname.equals("default_protocolAdapter_req_in")) {
                if (log.isDebugEnabled())
                    log.debug("系统内置的公共渠道适配流程:" + flowname + "不能被卸载");
            } else
                list.add(flowname);
        }
        DataAdapterManager manager = new DataAdapterManager();
        ResourceFilterImpl impl = new ResourceFilterImpl();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            String flowname = (String) it.next();

            // Flows that ResourceFilterImpl matches under adapterFlow in InnerProjectInfo.INFO are
            // also kept. All remaining flows are removed, whichever project deployed them.
            if (impl.compare("adapterFlow", flowname, InnerProjectInfo.INFO)) {
                continue;
            }
            manager.removeDataAdapter(flowname);
        }
        return true;
    }

    @SuppressWarnings("unused")
    private boolean undeployIdentify(String projectName) throws ServiceMaintainException {
        if (log.isDebugEnabled())
            log.debug("开始卸载工程:" + projectName + "识别规则");
        int nodeType = ESBConfig.getConfig().getNodeType();
        switch (nodeType) {
            case ContainerConstants.ESB_IN_NODE:
                undeployServiceIdentify(projectName);
                // falls through: system identify rules are removed as well
            case ContainerConstants.ESB_OUT_NODE:
                undeploySysIdentify(projectName);
                break;
        }
        return true;
    }

    @SuppressWarnings("unused")
    private boolean undeployServiceIdentify(String projectName) throws ServiceMaintainException {
        ServiceIdentifyService service = (ServiceIdentifyService) ServiceContainer.getInstance().getService(
                "ServiceIdentify");
        String identifyPath = projectPath + File.separatorChar + projectName + File.separatorChar
                + "serviceIdentify" + File.separatorChar + "autobak" + File.separatorChar + "identify_rule";
        File file = new File(identifyPath);
        if (file.exists()) {
            File[] filelist = file.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return name.endsWith(".xml");
                }
            });
            if (filelist != null && filelist.length > 0) {
                for (int i = 0; i < filelist.length; i++) {
                    String fileName = filelist[i].getName();
                    String ruleId = fileName.substring(0, fileName.lastIndexOf("."));
                    service.remove(ruleId, projectName);
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unused")
    private boolean undeploySysIdentify(String projectName) throws ServiceMaintainException {
        SystemIdentifyService service = (SystemIdentifyService) ServiceContainer.getInstance().getService(
                "SystemIdentify");
        // This path is built with the project name, like the service identify path.
        String identifyPath = projectPath + File.separatorChar + projectName + File.separatorChar
                + "systemIdentify" + File.separatorChar + "autobak" + File.separatorChar + "identify_rule";
        File file = new File(identifyPath);
        if (file.exists()) {
            File[] filelist = file.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".xml");
                }
            });
            if (filelist != null && filelist.length > 0) {
                for (int i = 0; i < filelist.length; i++) {
                    String fileName = filelist[i].getName();
                    String ruleId = fileName.substring(0, fileName.lastIndexOf("."));
                    service.remove(ruleId, projectName);
                }
            }
        }
        return true;
    }

    /**
     * Runs undeployJar on resource/lib/serviceInterfaces and then on resource/lib/castRules, so
     * both interface and cast rules leave ServiceInterfaceManager.
     */
    private boolean undeployCastAndInterface(String projectName) {
        if (log.isDebugEnabled())
            log.debug("开始卸载工程:" + projectName + "拆组包接口和cast规则");
        if (log.isDebugEnabled())
            log.debug("开始卸载工程" + projectName + "的服务接口");
        String interfaceLibPath = projectPath + File.separatorChar + projectName + File.separatorChar
                + "resource" + File.separatorChar + "lib" + File.separatorChar + "serviceInterfaces";
        undeployJar(interfaceLibPath);
        if (log.isDebugEnabled())
            log.debug("开始卸载工程" + projectName + "的服务cast规则");
        interfaceLibPath = projectPath + File.separatorChar + projectName + File.separatorChar + "resource"
                + File.separatorChar + "lib" + File.separatorChar + "castRules";
        undeployJar(interfaceLibPath);
        return true;
    }

    /**
     * Each service name that JarLoadUtils finds under the folder is removed as a project rule.
     */
    private void undeployJar(String interfaceLibPath) {
        ServiceInterfaceManager manager = ServiceInterfaceManager.getInstance();
        List<String> allService = JarLoadUtils.collectService(interfaceLibPath);
        for (String serviceName : allService) {
            manager.removeProjectRule(serviceName);
        }
    }

    /**
     * Every directory entry, file or folder, counts as a project unless isInner matches it. When
     * the projects folder is absent, the list stays empty.
     */
    private List<String> collectProject() {
        File projectFile = new File(projectPath);
        if (projectFile.exists()) {
            File[] files = projectFile.listFiles();
            for (File file : files) {
                String name = file.getName();
                List<SarLoadPreloader.Launcher> lauchers = SarLoadPreloader.getLauncherProjects();
                boolean isInner = isInner(name, lauchers);
                if (isInner)
                    continue;
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Launcher names are compared without their last extension, for example "Core.sar" matches
     * directory "Core"; a name with no dot, a project folder, is compared whole.
     */
    private boolean isInner(String name, List<SarLoadPreloader.Launcher> lauchers) {
        if (lauchers != null && lauchers.size() > 0) {
            for (int i = 0; i < lauchers.size(); i++) {
                String launchName = lauchers.get(i).getName();
                // Using > 0 rather than >= 0 keeps a name whose only dot is its first character,
                // such as .hidden, whole.
                if (launchName.lastIndexOf(".") > 0)
                    launchName = launchName.substring(0, launchName.lastIndexOf("."));
                boolean result = launchName.equals(name);
                if (result)
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds a new ArrayList holding the same String references, so callers can iterate while the
     * source changes.
     */
    private List<String> deepCopy(List<String> source) {
        List<String> list = new ArrayList<String>();
        for (String obj : source)
            list.add(obj);
        return list;
    }

}
