/*
 * Manages deployable contributions (packages of services) for the container and keeps an XML
 * record of them. deploy copies or extracts a package into a deployable_data directory, registers
 * each service with a service manager and records the contribution in the in-memory
 * ContributionsDocument, which save writes asynchronously to an autobak contribution.xml. The
 * first start reads contributions back from the primary or autobak contribution.xml, with the
 * on-disk dynamic contribution registered before the rest; a later start only restarts
 * contributions that are not running. When setProject has given a non-blank project, paths and
 * service manager lookups switch from the container defaults to a per-project tree under the
 * install root's projects directory. The allContributions map and doc are the shared state, and
 * deploy, undeploy and the dynamic-service methods keep the two in step.
 */
package com.dc.esb.container.deployment.impl.lsc;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.helper.LscDeployHelper;
import com.dc.esb.container.deployment.helper.LscFileHelper;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.deployment.interfaces.Status;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.file.AsynFileSaver;
import com.dc.esb.container.util.file.XMLBeanFileStoreHandler;
import com.dc.esb.xmlbean.deployment.ContributionType;
import com.dc.esb.xmlbean.deployment.ContributionsDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlOptions;

/**
 * Implements IDomainManager with one instance per domain or project; the package-private
 * constructor sets projectRootPath and then calls init, so the map and the empty document exist
 * before any other method runs.
 */
public class LscDomainManager implements IDomainManager {

    private static final MyLog log = MyLogHelper.getFactory().getLog(LscDomainManager.class);
    private static final String CONFIG_NAME = "contribution.xml";
    private static final String DEPOLYABLE_DATA = "deployable_data";

    /**
     * Starts as the container-wide install directory, but deploy overwrites it with the project
     * directory once a project is set, and the new value stays for every later deploy and for
     * loadDynamic.
     */
    private String deploy_data_path = ESBConfig.getConfig().getInstallRoot() + File.separator + DEPOLYABLE_DATA; // 部署包安装的目录

    private String contributionXMLPath = ContainerConfig.getInstance().getServiceMgtPath() + File.separator + CONFIG_NAME;

    /**
     * Default target of save; save replaces contributionXML_bak with a project path when a project
     * is set.
     */
    private String contributionXMLPath_bak = ContainerConfig.getInstance().getServiceMgtPath() + File.separator + "autobak" + File.separator + CONFIG_NAME;

    /**
     * Built in init from contributionXMLPath and read only by initDocument.
     */
    private File contributionXML = null;
    private File contributionXML_bak = null;
    private File deployDIR = null;

    /**
     * isStarted makes start and stop no-ops when repeated; isFirstTime makes only the first start
     * load from disk, so later starts restart what is already in memory.
     */
    private boolean isStarted = false;
    private boolean isFirstTime = true;

    private String projectRootPath;

    /**
     * Deployed contributions keyed by contribution name, a HashMap, so start and stop walk them in
     * no fixed order.
     */
    private Map<String, LscContribution> allContributions = null;
    /**
     * In-memory mirror of what is deployed; it begins empty and is filled by addSave, so
     * contributions loaded at start reach it only because loading goes through deploy.
     */
    private ContributionsDocument doc = null;
    /**
     * Pretty-printing options used only to dump parsed documents into the debug log.
     */
    private XmlOptions xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();
    private String project;

    LscDomainManager() {
        this.projectRootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
        init();
    }

    @Override
    public void start() throws ManagementException {
        // A second start while running does nothing.
        if (isStarted) {
            return;
        }
        // The first start registers contributions from disk; after a stop, start only restarts the
        // contributions still held in allContributions.
        if (isFirstTime) {
            loadFromLocal();
            isFirstTime = false;
        } else {
            startAllContributions();
        }
        isStarted = true;
        if (log.isDebugEnabled()) {
            log.debug("ESB Domain is started.");
        }
    }

    @Override
    public void stop() throws ManagementException {
        // Stopping twice, or before any start, does nothing.
        if (!isStarted) {
            return;
        }
        stopAllContributions();
        isStarted = false;
        if (log.isDebugEnabled()) {
            log.debug("ESB Domain is stopped.");
        }
    }

    /**
     * 将部署包复制或解压到部署目录，注册其中的服务并保存部署信息。
     */
    void deploy(LscContribution contribution) throws ManagementException {

        // Only self-contained contributions are accepted; any other is logged with its full text
        // and rejected.
        if (contribution.isSelfContained()) {
            // The name check runs before anything is copied, so a rejected duplicate leaves the
            // deploy directory untouched.
            if (allContributions.containsKey(contribution.getName())) {
                log.warn("The contribution named " + contribution.getName() + " already exists. ");
                throw new ManagementException("The contribution named " + contribution.getName() + " already exists. Please undeploy it first.");
            }
            Set<IServiceCell> cells = contribution.getServices();
            // Any service whose name is already registered is removed both from the manager and
            // from this contribution, so the contribution neither replaces nor re-registers that
            // name.
            checkServiceExists(contribution);

            File f = new File(contribution.getDeployLocation());
            // Reassigns the field, not a local, so every later deploy and loadDynamic use the
            // project's deployable_data directory.
            if(isProject()){
                deploy_data_path = projectRootPath + File.separatorChar + project + File.separatorChar + DEPOLYABLE_DATA;
            }
            // A directory is copied after any earlier copy under the same name is deleted; an
            // archive is extracted into deployable_data/<name> without that prior delete.
            if (f.isDirectory()) {
                String extract_path = deploy_data_path + File.separator + contribution.getName();
                contribution.setExtract_path(extract_path);
                LscFileHelper.deleteFile(extract_path);
                LscFileHelper.copyFile(contribution.getDeployLocation(), extract_path);
            } else {
                String extract_path = deploy_data_path + File.separator + contribution.getName();
                contribution.setExtract_path(extract_path);
                LscFileHelper.extract(contribution.getDeployLocation(), extract_path);
            }

            // The contribution enters the map before registration so that the failure path below
            // can take it out again.
            allContributions.put(contribution.getName(), contribution);
            IServiceManager ism = null;
            if (isProject()) {
                ism = LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
            } else {
                ism = ServiceFactory.createDefaultServiceFactory().getServiceManager();
            }
            for (IServiceCell cell : cells) {
                try {
                    // Each service gets the extract path as its classpath property before the
                    // manager sees it.
                    cell.setServiceProperty("classpath", contribution.getExtract_path());
                    ism.registerService(cell);
                } catch (Exception e) {
                    contribution.removeService(cell.getServiceName());
                    log.error("Error found when registering service " + cell.getServiceName(), e);
                    if (contribution.getServices().size() > 0) {
                        continue;
                    } else {
                        allContributions.remove(contribution.getName());
                        throw new ManagementException("All services in contribution are failed to be registered");
                    }
                }
            }
            // Removing any old record before adding the new one leaves at most one entry per name
            // in doc; each of the two calls triggers its own save.
            deleteSave(contribution.getName());
            addSave(contribution);
            contribution.setStatus(Status.RUNNING);
            if (log.isDebugEnabled()) {
                log.debug("Contribution deployed successfully:" + contribution);
            }
        } else {
            log.error("\n" + contribution);
            throw new ManagementException("Contribution is not self-contained.");
        }
    }

    @Override
    public void deploy(String location, ServiceType serviceType) throws ManagementException {
        LscContribution contribution = LscDeployHelper.createContribution(location);
        Set<IServiceCell> cells = contribution.getServices();
        for (IServiceCell cell : cells) {
            cell.setServiceProperty("serviceType", serviceType);
        }
        deploy(contribution);
    }

    @Override
    public void undeploy(String contributionName) throws ManagementException {
        undeploy(contributionName, false);
    }

    /**
     * Stops the contribution, unregisters each of its services, drops it from the map and removes
     * its XML record; an unknown name is only logged. With deleLocationFile true, both the source
     * package and the extracted copy are deleted from disk.
     */
    public void undeploy(String contributionName, boolean deleLocationFile) throws ManagementException {
        LscContribution contribution = allContributions.get(contributionName);
        if (contribution != null) {
            stopContribution(contributionName);
            IServiceManager ism = null;
            if (isProject()) {
                ism = LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
            } else {
                ism = ServiceFactory.createDefaultServiceFactory().getServiceManager();
            }
            for (IServiceCell cell : contribution.getServices()) {
                ism.removeService(cell.getServiceName());
            }
            allContributions.remove(contributionName);
            if(deleLocationFile)LscFileHelper.deleteFile(contribution.getDeployLocation());
            if(deleLocationFile)LscFileHelper.deleteFile(contribution.getExtract_path());
            deleteSave(contributionName);
        } else {
            log.warn("The contribution named " + contributionName + " does not exist. Undeploy failed.");
        }
    }

    @Override
    public void startContribution(String contributionName) throws ManagementException {
        IContribution contribution = getContribution(contributionName);
        if (contribution == null) {
            throw new ManagementException("Can not find contribution: " + contributionName);
        }
        IServiceManager ism = null;
        if (isProject()) {
            ism = LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
        } else {
            ism = ServiceFactory.createDefaultServiceFactory().getServiceManager();
        }
        for (IServiceCell cell : contribution.getServices()) {
            ism.startService(cell.getServiceName());
        }
        contribution.setStatus(Status.RUNNING);
    }

    @Override
    public void stopContribution(String contributionName) throws ManagementException {
        IContribution contribution = getContribution(contributionName);
        if (contribution == null) {
            throw new ManagementException("Can not find contribution: " + contributionName);
        }
        IServiceManager ism = null;
        if (isProject()) {
            ism = LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
        } else {
            ism = ServiceFactory.createDefaultServiceFactory().getServiceManager();
        }
        for (IServiceCell cell : contribution.getServices()) {
            ism.stopService(cell.getServiceName());
        }
        contribution.setStatus(Status.STOPPED);
    }

    @Override
    public Set<String> getContributionNames() {
        return allContributions.keySet();
    }

    @Override
    public void setContributionStatus(String contributionName, Status status) throws ManagementException {
        IContribution contribution = getContribution(contributionName);
        if (contribution == null) {
            throw new ManagementException("Can not find contribution: " + contributionName);
        }
        contribution.setStatus(status);
        if (log.isDebugEnabled()) {
            log.debug("Contribution " + contributionName + " changes status to " + status);
        }
    }

    @Override
    public Status getContributionStatus(String contributionName) throws ManagementException {
        IContribution contribution = getContribution(contributionName);
        if (contribution == null) {
            throw new ManagementException("Can not find contribution: " + contributionName);
        }
        return contribution.getStatus();
    }

    @Override
    public IContribution getContribution(String name) {
        return allContributions.get(name);
    }

    /**
     * Puts the contribution into the map directly, without registering services or writing to doc.
     */
    public void addContribution(String name, LscContribution contribution) {
        allContributions.put(name, contribution);
    }

    @Override
    public void startAllContributions() throws ManagementException {
        if (allContributions != null && allContributions.size() > 0) {
            Set<String> set = getContributionNames();
            for (String name : set) {
                if (Status.RUNNING.equals(getContributionStatus(name))) {
                    if (log.isDebugEnabled()) {
                        log.debug("Contribution " + name + " is already started.");
                    }
                    continue;
                } else {
                    startContribution(name);
                }
            }
        }
    }

    @Override
    public void stopAllContributions() throws ManagementException {
        if (allContributions != null && allContributions.size() > 0) {
            Set<String> set = getContributionNames();
            for (String name : set) {
                if (Status.STOPPED.equals(getContributionStatus(name))) {
                    if (log.isDebugEnabled()) {
                        log.debug("Contribution " + name + " is already stopped.");
                    }
                    continue;
                } else {
                    stopContribution(name);
                }
            }
        }
    }

    /**
     * Creates the deploy directory and the autobak directory up front, and gives doc an empty
     * Contributions root so that addSave and deleteSave can call getContributions without a null
     * check.
     */
    private void init() {
        contributionXML = new File(contributionXMLPath);
        contributionXML_bak = new File(contributionXMLPath_bak);

        deployDIR = new File(deploy_data_path);
        deployDIR.mkdirs();
        File parent=contributionXML_bak.getParentFile();
        if(!parent.exists()||!parent.isDirectory()){
        	parent.mkdirs();
        }
        doc = ContributionsDocument.Factory.newInstance();
        doc.addNewContributions();

        allContributions = new HashMap<String, LscContribution>();

    }

    /**
     * Replaces doc with the parsed primary contribution.xml, turning any parse or I/O failure into
     * a RuntimeException.
     */
    private void initDocument() {
        try {
            doc = ContributionsDocument.Factory.parse(contributionXML);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the whole deploy directory tree; an IOException is only printed.
     */
    private void clear() {
        try {
            FileUtils.deleteDirectory(deployDIR);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the project's service manager or the default one, and for each name already known there
     * removes the service from both sides.
     */
    private void checkServiceExists(LscContribution contribution) throws ManagementException {
        Set<IServiceCell> cells = contribution.getServices();
        IServiceManager ism = null;
        if(isProject()){
            ism = LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
        }else{
            ism = ServiceFactory.createDefaultServiceFactory().getServiceManager();
        }
        for (IServiceCell cell : cells) {
            if (ism.hasService(cell.getServiceName())) {
                log.warn("The service " + cell.getServiceName() + " already exists, removwService " + cell.getServiceName());
                contribution.removeService(cell.getServiceName());
                ism.removeService(cell.getServiceName());
            }
        }
    }

    /**
     * Appends one XML entry with the contribution's location, name, version and services. For the
     * "dynamic" contribution the type is stored per service; for any other, the contribution-level
     * type is set once per service, so the last one wins: services BASE then BUSINESS leave the
     * contribution marked BUSINESS.
     */
    private void addSave(LscContribution contribution) {
        ContributionType ctype = doc.getContributions().addNewContribution();
        ctype.setLocation(contribution.getDeployLocation());
        ctype.setName(contribution.getName());
        ctype.setVersion(contribution.getVersion());
        boolean isDynamic = false;
        if ("dynamic".equals(contribution.getName())) {
            isDynamic = true;
        }
        for (IServiceCell cell : contribution.getServices()) {

            com.dc.esb.xmlbean.deployment.ServiceType stype = ctype.addNewService();
            stype.setServiceid(cell.getServiceName());
            if (isDynamic) {
                stype.setServiceType(String.valueOf(cell.getServiceProperty("serviceType")));
            } else {
                ctype.setServiceType(String.valueOf(cell.getServiceProperty("serviceType")));
            }
            // A group is written only when the service carries one; registContribution later reads
            // it back to rebuild group membership.
            Object group = cell.getServiceProperty("group");
            if (group != null) {
                stype.setGroup(String.valueOf(group));
            }
        }
        save();
    }

    /**
     * Removes only the first entry with the given name and saves only when one was found, so an
     * unknown name writes nothing.
     */
    private void deleteSave(String contribution) {
        ContributionType[] cArray = doc.getContributions().getContributionArray();
        for (int i = 0; i < cArray.length; i++) {
            if (contribution.equals(cArray[i].getName())) {
                doc.getContributions().removeContribution(i);
                save();
                break;
            }
        }
    }

    /**
     * Does nothing while doc is null; otherwise queues an asynchronous write of a copy of doc, so
     * later edits to doc cannot change a write already queued.
     */
    public void save() {
        if (doc != null) {
            // 如果没有设置项目名称,则创建默认服务治理的contribution.xml文件
            String filePath = projectRootPath + File.separator + project + File.separator + "serviceMgt" + File.separator + "autobak" + File.separator + "contribution.xml";
            // With a project, the target becomes
            // projects/<project>/serviceMgt/autobak/contribution.xml, and its parent directory is
            // created when missing.
            if (isProject()) {
                contributionXML_bak = new File(filePath);
                File parent=contributionXML_bak.getParentFile();
                if(!parent.exists()){
                	parent.mkdirs();
                }
            }
            AsynFileSaver.getInstance().save(new XMLBeanFileStoreHandler(contributionXML_bak
                    .getAbsolutePath(), doc.copy()));
        }
    }

    public void loadFromLocal() throws ManagementException {
        ContributionsDocument localDoc = null;
        ContributionsDocument consoleDoc = null;
        File localFile = null;
        File consoleFile = null;
        // The primary file is serviceMgt/contribution.xml and the console file is its autobak
        // copy, under either the project or the container's serviceMgt path.
        if (isProject()) {
            String localFilePath = projectRootPath + File.separator + project + File.separator + "serviceMgt" + File.separator + "contribution.xml";
            String consoleFilePath = projectRootPath + File.separator + project + File.separator + "serviceMgt" + File.separator + "autobak" + File.separator + "contribution.xml";
            localFile = new File(localFilePath);
            consoleFile = new File(consoleFilePath);
        } else {
            localFile = new File(contributionXMLPath);
            consoleFile = new File(contributionXMLPath_bak);
        }
        FileInputStream fis = null;
        FileInputStream fcs = null;
        try {
            String esb_management;
            String default_value = "true";
            // The "esb.management" property picks the source, and it defaults to "true": when it
            // is "true" the primary contribution.xml is read, when it is "false" the autobak copy,
            // each after the dynamic contribution is loaded from disk, and any other value
            // leaves localDoc null so nothing is registered.
            esb_management = ESBConfig.getConfig().getProperty("esb.management", default_value);
            if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
                if (log.isDebugEnabled()) {
                    log.debug("Load from local deploy file " + localFile.getAbsolutePath());
                }

                // A missing file is not an error: nothing is parsed, loadDynamic is not called and
                // no contribution is registered.
                if (localFile.exists()) {
                    // The on-disk dynamic contribution is registered before the document is
                    // parsed, so registContribution later skips the document's "dynamic" entry as
                    // a duplicate.
                    loadDynamic();
                    fis = new FileInputStream(localFile);
                    localDoc = ContributionsDocument.Factory.parse(fis);
                    if (log.isDebugEnabled()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        localDoc.save(baos, xmlop);
                        log.debug(baos.toString("UTF-8") + "\n");
                    }
                }
            }else if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
                if (consoleFile.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Load from local deploy file " + consoleFile.getAbsolutePath());
                    }
                    loadDynamic();
                    fis = new FileInputStream(consoleFile);
                    localDoc = ContributionsDocument.Factory.parse(fis);
                    if (log.isDebugEnabled()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        localDoc.save(baos, xmlop);
                        log.debug(baos.toString("UTF-8") + "\n");
                    }
                }
            }
        } catch (Exception e1) {
            log.error("Error found when loading local deploy file", e1);
            throw new ManagementException("Error found when loading local deploy file: " + e1);
        } finally {
            // If closing a stream fails, the method returns here and no contribution from the
            // document is registered.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fcs != null) {
                    fis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        }

        // The cast requires the service manager to be an LscServiceManager; any other type fails
        // with a ClassCastException.
        LscServiceManager ism = null;
        if (isProject()) {
            ism = (LscServiceManager) LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
        } else {
            ism = (LscServiceManager) ServiceFactory.createDefaultServiceFactory().getServiceManager();
        }

        if (localDoc != null) {
            // 从本地部署信息注册
            registContribution(localDoc, ism);
        }
        if (log.isDebugEnabled()) {
            log.debug("Load from local ended.");
        }
    }

    /**
     * Registers each entry of a parsed document through deploy, then applies group membership from
     * the same document.
     */
    private void registContribution(ContributionsDocument localDoc, IServiceManager ism) throws ManagementException {
        // 从本地部署信息注册
        if (localDoc != null) {

            ContributionType[] cArray = localDoc.getContributions().getContributionArray();
            if (cArray != null && cArray.length > 0) {
                for (ContributionType c : cArray) {
                    String name = c.getName();
                    // An entry whose name is already deployed, such as the dynamic contribution
                    // loaded by loadDynamic, is skipped without an error.
                    if (name != null && getContribution(name) != null) {
                        log.warn("Duplicate contribution '" + name + "' found, skip to the next one!");
                        continue;
                    }
                    String location = c.getLocation();
                    try {
                        if (location != null && !"".equals(location)) {
                            // 设置相对路径
                            if (location.startsWith(".")) {
                                if (isProject()) {
                                    location = projectRootPath + File.separatorChar + project + File.separatorChar + location;
                                } else {
                                    location = ContainerConfig.getInstance().getConfigRoot() + File.separator + location;
                                }
                            }
                            // The "dynamic" entry is deployed as it is, so its services keep their
                            // own types; any other entry needs a contribution-level type of BASE
                            // or BUSINESS.
                            if ("dynamic".equals(c.getName())) {
                                // 处理dynamic contribution
                                LscContribution dc = LscDeployHelper.createContribution(location);
                                deploy(dc);
                            } else {
                                //stype = BASE, BISNESS, PROXY
                                String stype = c.getServiceType();
                                if (stype != null && !stype.equals("")) {
                                    // An unknown type string throws from analyzeServiceType and
                                    // lands in the catch below, so it skips only this entry.
                                    ServiceType type = analyzeServiceType(stype);
                                    if (ServiceType.BUSINESS.equals(type)) {
                                        deploy(location, ServiceType.BUSINESS);
                                    } else if (ServiceType.BASE.equals(type)) {
                                        deploy(location, ServiceType.BASE);
                                    } else if (ServiceType.PROXY.equals(type)) {
                                        log.error("Proxy Service Type can be only in \"dynamic\" contribution");
                                    } else {
                                        log.error("Invalid Service Type, Only 'BASE', 'BUSINESS' and 'PROXY' are allowed!");
                                    }
                                } else {
                                    log.error("Please set Service Type of contribution " + c.getName());
                                }
                            }
                        } else {
                            log.error("Location is missing for ");
                        }

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // 根据配置设置分组信息
            for (ContributionType ct : localDoc.getContributions().getContributionArray()) {
                for (com.dc.esb.xmlbean.deployment.ServiceType st : ct.getServiceArray()) {
                    String group = st.getGroup();
                    if (group != null && !"".equals(group)) {
                        ism.addServiceToGroup(st.getServiceid(), group);
                    }
                }
            }
        }
    }

    /**
     * Redeploys only the "dynamic" entry from the saved file: the autobak copy for a project, the
     * primary file otherwise. A missing file throws a RuntimeException; a parse failure is only
     * printed and leaves nothing to deploy.
     */
    public void reloadDynamicFromLocal() throws ManagementException {
        ContributionsDocument localDoc = null;
        File localFile = null;
        if (isProject()) {
            String localFilePath = projectRootPath + File.separator + project + File.separator + "serviceMgt" + File.separator + "autobak" + File.separatorChar + "contribution.xml";
            localFile = new File(localFilePath);
        } else {
            localFile = new File(contributionXMLPath);
        }
        if (localFile.exists() && !localFile.isDirectory()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(localFile);
                localDoc = ContributionsDocument.Factory.parse(fis);
                if (log.isDebugEnabled()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    localDoc.save(baos, xmlop);
                    log.debug(baos.toString("UTF-8") + "\n");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            if (localDoc != null) {
                ContributionType[] cArray = localDoc.getContributions().getContributionArray();
                if (cArray != null && cArray.length > 0) {
                    for (ContributionType c : cArray) {
                        String name = c.getName();
                        // A dynamic contribution that is already deployed is skipped, so this only
                        // adds it back after it has been undeployed.
                        if (name != null && getContribution(name) != null) {
                            log.warn("Duplicate contribution '" + name + "' found, skip to the next one!");
                            continue;
                        }
                        String location = c.getLocation();
                        try {
                            if (location != null && !"".equals(location)) {
                                // 设置相对路径
                                if (location.startsWith(".") && location.startsWith(".")) {
                                    if (isProject()) {
                                        location = projectRootPath + File.separatorChar + project + File.separatorChar + location;
                                    } else {
                                        location = ContainerConfig.getInstance().getConfigRoot() + File.separator + location;
                                    }
                                }
                                if ("dynamic".equals(c.getName())) {
                                    // 处理dynamic contribution
                                    LscContribution dc = LscDeployHelper.createContribution(location);
                                    deploy(dc);

                                }
                            } else {
                                log.error("Location is missing for ");
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Load from local ended.");
            }
        } else {
            throw new RuntimeException("Can not find file " + localFile.getPath());
        }
    }

    /**
     * Matches the text without regard to case against each enum constant's string form; for
     * example "business" gives BUSINESS. Any other text throws.
     */
    private ServiceType analyzeServiceType(String type) throws ManagementException {
        if (ServiceType.BUSINESS.toString().equalsIgnoreCase(type)) {
            return ServiceType.BUSINESS;
        } else if (ServiceType.BASE.toString().equalsIgnoreCase(type)) {
            return ServiceType.BASE;
        } else if (ServiceType.PROXY.toString().equalsIgnoreCase(type)) {
            return ServiceType.PROXY;
        } else {
            throw new ManagementException("Invalid Service Type: " + type);
        }
    }

    /**
     * Adds the service to the deployed dynamic contribution and to each "dynamic" entry in doc, or
     * fails when no dynamic contribution is deployed. No save is made here, so the change is
     * written only by the next save.
     */
    void appendDynamicService(IServiceCell cell) throws ManagementException {
        IContribution contribution = getContribution("dynamic");
        if (contribution == null) {
            throw new ManagementException("dynamic contribution not found");
        }
        contribution.addService(cell);
        for (ContributionType c : doc.getContributions().getContributionArray()) {
            if ("dynamic".equals(c.getName())) {
                com.dc.esb.xmlbean.deployment.ServiceType stype = c.addNewService();
                stype.setServiceid(cell.getServiceName());
                stype.setServiceType(String.valueOf(cell.getServiceProperty("serviceType")));
                Object group = cell.getServiceProperty("group");
                if (group != null) {
                    stype.setGroup(String.valueOf(group));
                }
            }
        }
    }

    /**
     * Edits doc only when the contribution reported a removal; in each "dynamic" entry only the
     * first matching service record is removed, and nothing is saved here.
     */
    void removeDynamicService(String serviceid) throws ManagementException {
        IContribution contribution = getContribution("dynamic");
        if (contribution == null) {
            throw new ManagementException("dynamic contribution not found");
        }
        if (contribution.removeService(serviceid) != null) {
            for (ContributionType c : doc.getContributions().getContributionArray()) {
                if ("dynamic".equals(c.getName())) {
                    for (int i = 0; i < c.getServiceArray().length; i++) {
                        if (serviceid.equals(c.getServiceArray(i).getServiceid())) {
                            c.removeService(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the dynamic contribution directly from deployable_data/dynamic, using the
     * project's directory when a project is set. Unlike deploy, it copies nothing, sets no
     * classpath and writes no record to doc; when the directory is missing it does nothing.
     */
    private void loadDynamic() throws Exception {
        File dynamicDir=null;
        if(isProject()){
            String project_deploy_data_path = projectRootPath + File.separatorChar + project + File.separatorChar + DEPOLYABLE_DATA;//部署包安装的目录
            dynamicDir = new File(project_deploy_data_path, "dynamic");
        }else {
            dynamicDir = new File(deploy_data_path, "dynamic");
        }
        if (dynamicDir.exists()) {
            LscContribution contribution = null;
            try {
                contribution = LscDeployHelper.createContribution(dynamicDir.getPath());
            } catch (ManagementException e) {
                e.printStackTrace();
            }
            if (contribution.isSelfContained()) {
                // Same duplicate-name rule, pruning of existing services and partial-failure
                // handling as deploy.
                if (allContributions.containsKey(contribution.getName())) {
                    throw new ManagementException("The contribution named " + contribution.getName() + " already exists. Please undeploy it first.");
                }
                Set<IServiceCell> cells = contribution.getServices();
                checkServiceExists(contribution);

                allContributions.put(contribution.getName(), contribution);
                IServiceManager ism = null;
                if (isProject()) {
                    ism = LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager();
                } else {
                    ism = ServiceFactory.createDefaultServiceFactory().getServiceManager();
                }
                for (IServiceCell cell : cells) {
                    try {
                        ism.registerService(cell);
                    } catch (Exception e) {
                        contribution.removeService(cell.getServiceName());
                        log.error("Error found when registering service " + cell.getServiceName(), e);
                        if (contribution.getServices().size() > 0) {
                            continue;
                        } else {
                            allContributions.remove(contribution.getName());
                            throw new ManagementException("All services in contribution are failed to be registered");
                        }
                    }
                }
            } else {
                log.error("\n" + contribution);
                throw new ManagementException("Contribution is not self-contained.");
            }
        }

    }

    @Override
    public void setProject(String project) {
        this.project = project;
        // 初始化禁用服务
        ((LscServiceManager) LscManagerContainer.getInstance().getServiceFactory(project).getServiceManager()).loadDisableSvc();
    }

    /**
     * A null, empty or whitespace-only name counts as no project, and the container-wide defaults
     * are used.
     */
    private boolean isProject(){
        return project != null && project.trim().length() > 0;
    }
}
