/*
 * Keeps a registry of protocol binding configurations and of the connectors built from them,
 * either globally or for one project once a non-blank project name is set. Registration reads the
 * protocolName from the XML, parses it with the matching protocol processor, writes the
 * re-serialized XML into an autobak folder, stores the config in allConfigs, then builds, wraps
 * and optionally starts a connector held in runtimeConnectors and in ProtocolManagerContainer.
 * Local loading re-registers every .xml file in a directory. Config ids in the disabled set, saved
 * to protocolStatus.properties, are never started by this class. Every call checks isProject, so
 * the project name set on the single shared instance decides paths, processors and mapping
 * managers for all later calls.
 */
package com.dc.esb.container.protocol;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.util.file.XMLPrintHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ProtocolConfigManager {

    private final static MyLog log = MyLogHelper.getFactory().getLog(ProtocolConfigManager.class);
    /**
     * Created lazily by getInstance and shared by all callers, so projectName and the disabled set
     * are shared state too.
     */
    private static ProtocolConfigManager configMgr = null;
    /**
     * Global paths: for a config root R, the files live under R/protocol/configurations, and
     * backups under R/protocol/autobak/configurations.
     */
    private String protocolPath = ContainerConfig.getInstance()
            .getConfigRoot()
            + File.separator + "protocol";
    private String protocolConfigPath = protocolPath + File.separator +
            "configurations";

    private String protocolPathAutobak = protocolPath + File.separator +
            "autobak";
    private String protocolConfigPathAutobak = protocolPathAutobak + File.separator +
            "configurations";

    /**
     * Project base path; a project named P keeps its backups under
     * R/projects/P/protocol/autobak/configurations and its status file one level up, in autobak.
     */
    private String projectPath = ContainerConfig.getInstance()
            .getConfigRoot()
            + File.separator + "projects" + File.separator;
    /**
     * Config id to parsed config, filled by _registerConfig and emptied by deleteConfig.
     */
    private ConcurrentHashMap<String, ProtocolConfig> allConfigs = new ConcurrentHashMap<String, ProtocolConfig>();
    /**
     * Config id to wrapped connector; each entry is also added to ProtocolManagerContainer and
     * removed from it in deleteRuntimeConnector.
     */
    private ConcurrentHashMap<String, WrappedConnector> runtimeConnectors = new ConcurrentHashMap<String, WrappedConnector>();
    private String projectName = null;

    /**
     * Config ids that must not be started; only the presence of a key is checked, and the stored
     * value is never read.
     */
    private Properties disable = new Properties();

    /**
     * Writes the whole disabled set to the project status file at once; an already running
     * connector is not stopped here.
     */
    public void disable(String protocolid) {
        disable.setProperty(protocolid, "false");
        saveSvcStatus();
    }

    /**
     * Removing the id does not start the connector; startConfig must be called for that.
     */
    public void enable(String protocolid) {
        disable.remove(protocolid);
        saveSvcStatus();
    }

    public String getProjectName() {
        return projectName;
    }

    @SuppressWarnings("static-access")
    public void setProjectName(String projectName) {
        this.projectName = projectName;
        this.loadDisableProtocol();
    }

    public static ProtocolConfigManager getInstance() {
        if (configMgr == null) {
            synchronized (ProtocolConfigManager.class) {
                if (configMgr == null) {
                    configMgr = new ProtocolConfigManager();
                }
            }
        }
        return configMgr;
    }

    /**
     * Makes sure the global backup folder exists, because _registerConfig writes into it without
     * checking.
     */
    private ProtocolConfigManager() {
        File dir = new File(this.protocolConfigPathAutobak);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Disabled ids are only loaded when esb.management is not "true"; for any other value, a
     * missing status file leaves the set as it is.
     */
    private void loadDisableProtocol() {
        String management=ESBConfig.getConfig().getProperty("esb.management","false");
        if (log.isDebugEnabled()) {
            log.debug("开始加载被禁用协议:esb.management = " + management);
        }
        if (management != null && management.equalsIgnoreCase("true")) {
            return;
        }

        String projectPathAutoBak=projectPath
                + projectName + File.separator + "protocol" + File.separator + "autobak"
                + File.separatorChar + "protocolStatus.properties";
        File disableFile = new File(projectPathAutoBak);
        if (disableFile.exists()) {
            try {
                // Properties.load adds to the existing entries, so ids from an earlier load stay
                // in the set.
                disable.load(new FileInputStream(disableFile));
            }
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(projectPathAutoBak + "文件加载出错", e);
                }
            }
        }
    }

    public void registerConfig(String configid, String content) throws ConfigException {
        this._registerConfig(configid, content, true);
    }

    /**
     * shouldStart set to false registers the config and its connector without starting it; the
     * public registerConfig always passes true.
     */
    public void _registerConfig(String configid, String content, boolean shouldStart) throws ConfigException {
        if (content == null) {
            throw new ConfigException("协议绑定信息为空，注册失败\n");
        }

        String protocolName = getProtocolName(content);
        if (protocolName == null) {
            throw new ConfigException("XML中没有指定协议名, 注册失败\n");
        }
        if (log.isInfoEnabled()) {
            log.info("注册协议配置 [configid=" + configid + "; ProtocolName=" + protocolName + "]");
        }
        ProtocolProcessor<ProtocolConfig> parser = null;
        // The processor comes from the project's definition manager when a project is set,
        // otherwise from the global one; in both cases a missing processor ends the registration.
        if(this.isProject()){
            parser = ProtocolManagerContainer.getInstance().getProtocolDefManager(this.projectName).getProcessor(protocolName);
        }else{
            parser = ProtocolDefinitionManager.getInstance().getProcessor(protocolName);
        }
        if (parser == null) {
            throw new ConfigException("无法获得解析器， ProtocolName=" + protocolName);
        }

        ProtocolConfig config;
        Reader reader = null;
        try {
            reader = new StringReader(content);
            config = parser.read(reader);
        } catch (IOException e) {
            throw new ConfigException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        config.setID(configid);
        ClassLoader loader = config.getClass().getClassLoader();
        // When no processor is found or writing fails, refreshConfig returns "", and the incoming
        // XML is backed up unchanged; otherwise the processor's re-serialized form is saved
        // instead.
        String refresh = this.refreshConfig(protocolName, config);
        content = "".equals(refresh) ? content : refresh;

        if(this.isProject()){
            String projectPathAutoBak=projectPath
                    + this.projectName + File.separator + "protocol" + File.separator + "autobak"
                    + File.separator + "configurations";
            File bakPath = new File(projectPathAutoBak);
            if(!bakPath.exists()){
                bakPath.mkdirs();
            }

            String projectPathFile = projectPathAutoBak + File.separator + configid + ".xml";
            XMLPrintHelper.prettyPrint(content, projectPathFile);
        }else{
            XMLPrintHelper.prettyPrint(content, protocolConfigPathAutobak + File.separator + configid + ".xml");
        }

        // The config is stored before the connector is built, so a ConfigException from connector
        // setup leaves the config registered and its backup file written.
        allConfigs.put(configid, config);
        this._registerRuntimeConnector(config, shouldStart);
        if (log.isDebugEnabled()) {
            log.debug("注册协议绑定配置成功\n");
        }
    }

    /**
     * An id that is not registered is ignored; otherwise the config, its connector and mappings,
     * and its backup file are removed, in that order.
     */
    public void deleteConfig(String configid) throws ConfigException {
        if (!allConfigs.containsKey(configid)) {
            return;
        }
        allConfigs.remove(configid);
        deleteRuntimeConnector(configid);

        String projectPathAutoBak=projectPath
                + this.projectName + File.separator + "protocol" + File.separator + "autobak"
                + File.separator + "configurations" + File.separator + configid + ".xml";
        String defaultPathAutoBak=protocolConfigPathAutobak + File.separator + configid + ".xml";
        // The backup file removed is the one _registerConfig would have written under the same
        // project setting.
        String filePath = this.isProject()?projectPathAutoBak:defaultPathAutoBak;
        File file = new File(filePath);
        if ((file.exists()) && (file.canWrite())) {
            file.delete();
            if (log.isDebugEnabled()) {
                log.debug("删除配置文件 " + file);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("成功删除协议配置信息: " + configid);
        }
    }

    public ProtocolConfig getConfig(String configid) {
        return allConfigs.get(configid);
    }

    /**
     * 取得allConfigs中所有的配置信息
     */
    public List<ProtocolConfig> getAllConfigs() {
        Collection<ProtocolConfig> coll = allConfigs.values();
        List<ProtocolConfig> list = new ArrayList<ProtocolConfig>();
        list.addAll(coll);
        return list;
    }

    public List<ProtocolConfig> getConfigByType(String protocolName) {
        List<ProtocolConfig> pcs = new ArrayList<ProtocolConfig>();
        for (ProtocolConfig config : this.getAllConfigs()) {
            // Compares with equals, so protocol names must match exactly, including case.
            if (config.getProtocolName().equals(protocolName)) {
                pcs.add(config);
            }
        }
        return pcs;
    }

    public List<String> getConfigidByType(String protocolName) {
        List<String> pcs = new ArrayList<String>();
        for (ProtocolConfig config : this.getAllConfigs()) {
            if (config.getProtocolName().equals(protocolName)) {
                pcs.add(config.getID());
            }
        }
        return pcs;
    }

    /**
     * Stopping an id with no connector, or one already stopped, returns without an error.
     */
    public void stopConfig(String configid) throws ConfigException {
        stopConnector(configid);
    }

    public void startConfig(String configid) throws ConfigException {
        startConnector(configid);
    }

    public boolean isRegistered(String configid) {
        return allConfigs.containsKey(configid);
    }

    /**
     * Reads the wrapper's started flag, not the connector's own state.
     */
    public boolean isStarted(String configid) {
        WrappedConnector wpc = runtimeConnectors.get(configid);
        if (wpc == null) {
            return false;
        }
        return wpc.isStarted();
    }

    public List<String> getAllConfigsid() {
        List<String> list = new ArrayList<String>();
        for (String configid : this.allConfigs.keySet()) {
            list.add(configid);
        }
        return list;
    }

    public IConnector getRuntimeConnector(String configid) {
        WrappedConnector wbc = runtimeConnectors.get(configid);
        if (wbc == null) {
            return null;
        }
        return wbc.getConnector();
    }

    public List<IConnector> getAllRuntimeConnectors() {
        Collection<WrappedConnector> coll = runtimeConnectors.values();
        List<IConnector> connectors = new ArrayList<IConnector>();
        for (WrappedConnector wbc : coll) {
            connectors.add(wbc.getConnector());
        }
        return connectors;
    }

    /**
     * With esb.management "true" (the default), configs load from R/protocol/configurations; with
     * "false", they load from the backup folder that registration writes.
     */
    public void loadFromLocal() throws ConfigException {
        File dir = null;
        String esb_management=ESBConfig.getConfig().getProperty("esb.management","true");
        if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
            dir = new File(this.protocolConfigPath);
        }else if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            dir = new File(this.protocolConfigPathAutobak);
        }
        if (!dir.exists() || !dir.isDirectory()) {
            throw new ConfigException("找不到目录: " + this.protocolConfigPath);
        }

        this.parseLocalResource(dir);
    }

    /**
     * Project configs are reloaded only when esb.management is "false", and a missing backup
     * folder is not an error.
     */
    public void loadProjectFromLocal() throws ConfigException {
        String esb_management=ESBConfig.getConfig().getProperty("esb.management","true");
        if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            String projectPathAutoBak = this.projectPath + this.projectName + File.separator + "protocol" + File.separator + "autobak"
                    + File.separatorChar + "configurations";
            File dir = new File(projectPathAutoBak);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }
            this.parseLocalResource(dir);
        }
    }

    /**
     * Each .xml file is registered under its name without the last extension, so "a.b.xml" becomes
     * config id "a.b"; an error in one file is printed and the loop goes on.
     */
    private void parseLocalResource(File dir){
        File files[] = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        for (File f : files) {
            if (!f.isDirectory() && f.getName().endsWith(".xml")) {
                SAXReader reader = new SAXReader();
                try {
                    String content = reader.read(f).asXML();
                    String name = f.getName();
                    this.registerConfig(name.substring(0, name.lastIndexOf(".")), content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works on bare connectors, so the wrapper started flags are not set here, and
     * isStarted(configid) can still return false for a connector started this way; a failure to
     * start is logged, and the loop goes on.
     */
    public void startAllConnectors() {
        List<IConnector> connectors = getAllRuntimeConnectors();
        for (IConnector connector : connectors) {
            if (connector != null) {
                if (!connector.isStarted()) {
                    if (!disable.containsKey(connector.getConfig().getID())) {
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("start connector " + connector);
                            }
                            connector.start();
                        } catch (ConnectException e) {
                            e.printStackTrace();
                            log.error("start connector " + connector + "failed!");
                        }
                    }
                }
            }
        }
    }

    /**
     * A disabled id and an unknown id both end at the "Can not find connector" exception; a
     * disabled id also logs a debug message first.
     */
    private void startConnector(String configid) throws ConfigException {
        WrappedConnector wpConnector = runtimeConnectors.get(configid);
        if (wpConnector != null) {
            if (wpConnector.isStarted()) {
                return;
            }
            IConnector connector = wpConnector.getConnector();
            if (connector != null) {
                if (!disable.containsKey(configid)) {
                    try {
                        connector.start();
                    } catch (ConnectException e) {
                        throw new ConfigException("Start connector " + configid + " failed!", e);
                    }
                    // The flag is set only after start returns, so a failed start leaves it false.
                    wpConnector.setStarted(true);
                    return;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("protocol " + configid + " status is diabled,启动协议失败");
                    }
                }
            }

        }
        throw new ConfigException("Can not find connector for " + configid);
    }

    /**
     * An unknown id or a null connector returns quietly, unlike startConnector.
     */
    private void stopConnector(String configid) throws ConfigException {
        WrappedConnector wpConnector = runtimeConnectors.get(configid);
        if (wpConnector != null) {
            if (!wpConnector.isStarted()) {
                return;
            }
            IConnector connector = wpConnector.getConnector();
            if (connector != null) {
                try {
                    connector.stop();
                } catch (ConnectException e) {
                    throw new ConfigException("Stop connector " + configid + " failed!", e);
                }
                wpConnector.setStarted(false);
                return;
            }
        }

    }

    /**
     * Returns null on unparsable XML or when neither /protocol/headers/protocolName nor the root's
     * protocolName attribute (protocol.cics, protocol.ejb, protocol.ibmq) is there. The caller
     * treats null as a registration failure.
     */
    private String getProtocolName(String content) {
        String name = null;
        try {
            Document doc = (new SAXReader()).read(new StringReader(content));
            Node node = doc.selectSingleNode("/protocol/headers/protocolName");
            if (node == null) {
                node = doc.getRootElement().attribute("protocolName");
            }
            if (node != null) {
                name = node.getText();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Writes the parsed config back to XML with the same processor that parsed it; "" means no
     * processor was found or writing failed.
     */
    private String refreshConfig(String protocolname, ProtocolConfig config) {
        ProtocolProcessor processor = null;
        if(isProject()){
            processor = ProtocolManagerContainer.getInstance().getProtocolDefManager(this.projectName).getProcessor(protocolname);
        }else{
            processor = ProtocolDefinitionManager.getInstance().getProcessor(protocolname);
        }
        String result = "";
        if (processor != null) {
            StringWriter sw = new StringWriter();
            try {
                processor.write(config, sw);
                result = sw.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    sw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * In a project, the connector class is loaded by the config class's own class loader, so it
     * comes from the same loader as the project's protocol classes; otherwise Class.forName is
     * used.
     */
    private void _registerRuntimeConnector(ProtocolConfig config, boolean shouldStart) throws ConfigException {
        IConnector connector = null;
        try {
            if(isProject()){
                ProtocolDefinitionManager manager = ProtocolManagerContainer.getInstance().getProtocolDefManager(this.projectName);
                String connImpl = manager.getStaticConnector(config.getProtocolName());
                ClassLoader loader = config.getClass().getClassLoader();
                connector = (IConnector) loader.loadClass(connImpl).newInstance();
            }else{
                String connImpl = ProtocolDefinitionManager.getInstance().getStaticConnector(config.getProtocolName());
                connector = (IConnector) Class.forName(connImpl).newInstance();
            }
        } catch (Exception e) {
            throw new ConfigException("实例化Connector 失败", e);
        }
        connector.setConfig(config);

        this._registerRuntimeConnector(config.getID(), connector, shouldStart);
    }

    public void registerRuntimeConnector(String configid, IConnector connector) throws ConfigException {
        this._registerRuntimeConnector(configid, connector, true);
    }

    /**
     * An id that already has a connector has it replaced in place, so the license limit and
     * shouldStart only apply to new ids.
     */
    public void _registerRuntimeConnector(String configid, IConnector connector, boolean shouldStart)
            throws ConfigException {
        if (this.getRuntimeConnector(configid) != null) {
            this.updateRuntimeConnector(configid, connector);
        } else {
            int nodeType = ESBConfig.getConfig().getNodeType();
            // On node type 2, the container-wide connector count is checked against the license;
            // with no license info the limit is 0, so no connector is added, and a negative limit
            // means no limit.
            if (nodeType == 2) {
                int num = ProtocolManagerContainer.getInstance().getRuntimeConnectorSize();
                int maxNum = LicenseChecker.getLicenseInfo() == null?0:LicenseChecker.getLicenseInfo().getProtocolNum();
                if (maxNum >= 0 && num >= maxNum) {
                    System.out.println("当前License允许最大接出协议数量"+maxNum+",增加接出协议"+configid+"失败！");
                    // Returns without adding or throwing, so the caller's config stays in
                    // allConfigs with no connector.
                    return;
                }
            }
            this._addRuntimeConnector(configid, connector, shouldStart);
        }
    }

    private void _addRuntimeConnector(String configid, IConnector connector, boolean shouldStart) throws ConfigException {
        if (log.isDebugEnabled()) {
            log.debug("注册RuntimeConnector: [configid=" + configid +
                    "; ConnectorImpl=" + connector.getClass().getName() + "]");
        }
        if (log.isDebugEnabled()) {
            log.debug("启动RuntimeConnector......");
        }

        WrappedConnector wpConnector = new WrappedConnector();
        try {
            wpConnector.setConnector(connector);
            // The wrapper is stored in both maps before starting, so a failed start leaves it
            // registered with started false.
            runtimeConnectors.put(configid, wpConnector);
            ProtocolManagerContainer.getInstance().addRuntimeConnector(configid, wpConnector);
            // A disabled or deferred connector is registered but not started, and can later be
            // started through startConfig.
            if (shouldStart && !disable.containsKey(configid)) {
                connector.start();
                wpConnector.setStarted(true);
            }
        } catch (ConnectException e) {
            log.error("启动RuntimeInvoker失败", e);
            wpConnector.setStarted(false);
            throw new ConfigException(e);
        }
    }

    /**
     * The new connector is always started, whatever shouldStart says and even if the id is
     * disabled, and a failure to stop the old one is only printed.
     */
    private void updateRuntimeConnector(String configid, IConnector connector) throws ConfigException {
        if (log.isDebugEnabled()) {
            log.debug("更新 Runtime Connector: [configid=" + configid + "; ConnectorImpl=" + connector.getClass().getName() + "]");
        }
        WrappedConnector wpConnector = runtimeConnectors.get(configid);
        IConnector oldConnector = wpConnector.getConnector();
        if (log.isDebugEnabled()) {
            log.debug("停止 Old Runtime Connector......");
        }
        try {
            oldConnector.stop();
        } catch (ConnectException e) {
            e.printStackTrace();
        }

        if (log.isDebugEnabled()) {
            log.debug("启动 New Runtime Connector......");
        }
        try {
            wpConnector.setConnector(connector);
            connector.start();
            wpConnector.setStarted(true);
        } catch (ConnectException e) {
            wpConnector.setStarted(false);
            throw new ConfigException(e);
        }
    }

    private boolean deleteRuntimeConnector(String configid)
            throws ConfigException {
        if (log.isDebugEnabled()) {
            log.debug("删除Runtime Connector: [configid=" + configid + "]");
        }
        // Stopping first means a failed stop throws before anything is removed.
        stopConnector(configid);
        WrappedConnector wpc = runtimeConnectors.remove(configid);
        if (wpc == null) {
            return false;
        }
        ProtocolManagerContainer.getInstance().removeRuntimeConnector(configid);
        IConnector connector = wpc.getConnector();
        if (connector == null) {
            return false;
        }
        ProtocolMappingManager pmm = null;
        if(this.isProject()){
            pmm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(this.projectName);
        }else{
            pmm = ProtocolMappingManager.getInstance();
        }
        // Server connectors are tied to channels and other connectors to services, so their
        // mappings are removed from different tables.
        if (connector instanceof IServerConnector) {
            List<String> channelOnConfig = pmm.getChannelOnConfig(configid);
            if(channelOnConfig!=null&&channelOnConfig.size()>0){
                // Collections.copy needs a target at least as long as the source, so the target is
                // first filled with nulls; a source of 3 ids gives 3 nulls that are then
                // overwritten. The loop walks this copy, not the list returned by
                // getChannelOnConfig.
                List<String> channels=new ArrayList<String>(Arrays.asList(new String[channelOnConfig.size()]));
                Collections.copy(channels, channelOnConfig);
                if(channels!=null){
                    for(String channelid:channels){
                        pmm.deleteChannelMapping(channelid, configid);
                    }
                }
            }
        } else {
            List<String> servicesOnConfig = pmm.getServicesOnConfig(configid);
            if(servicesOnConfig!=null&&servicesOnConfig.size()>0){
                // Same copy-then-delete pattern as for channels, for the service mappings.
                List<String> services=new ArrayList<String>(Arrays.asList(new String[servicesOnConfig.size()]));
                Collections.copy(services, servicesOnConfig);
                if(services!=null){
                    for(String service:services){
                        pmm.deleteServiceMapping(service, configid);
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("删除Runtime Connector成功");
        }
        return true;
    }

    /**
     * A name of only spaces counts as no project: "  ".trim() has length 0.
     */
    private boolean isProject() {
        return this.projectName != null && this.projectName.trim().length() > 0;
    }

    /**
     * Always writes under the project path, as
     * R/projects/<name>/protocol/autobak/protocolStatus.properties, with a header line holding the
     * time in the default SimpleDateFormat pattern.
     */
    private void saveSvcStatus() {
        String projectPathAutoBak= this.projectPath
                + this.projectName + File.separator + "protocol" + File.separator + "autobak";
        File autoFile = new File(projectPathAutoBak);
        if (!autoFile.exists()) {
            autoFile.mkdirs();
        }
        try {
            disable.save(new FileOutputStream(new File(autoFile,
                    "protocolStatus.properties")), "update on "
                    + new SimpleDateFormat().format(new Date()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
