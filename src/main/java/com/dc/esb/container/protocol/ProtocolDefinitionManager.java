/*
 * Keeps the registry of protocol types, each a name with config, parser and connector class names,
 * in three in-memory views kept in step: a list of names, a map from name to an instantiated
 * processor plus a static map from name to connector class name, and an XMLBeans document that
 * mirrors them. The singleton starts with an empty document, and loadFromLocal or
 * loadProjectFromLocal replaces it from disk and re-registers every entry read. Each add or delete
 * changes the maps, edits the document and then saves it to an autobak file, global or per
 * project. setProject must be called before loading for project mode, because paths and class
 * loading read the project name at call time.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.classloader.BusinessClassLoader;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;
import com.dc.esb.xmlbean.protocol.define.ProtocolType;
import com.dc.esb.xmlbean.protocol.define.ProtocolsDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * 协议定义管理器
 * 
 * 维护所有协议类型:  (协议类型名，配置类实现，参数解析类实现，调用类实现)<br>
 *
 */
public class ProtocolDefinitionManager {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolDefinitionManager.class);
    
    //从配置中获取存储所有协议定义的文件路径
    private String protocolPath;
    /**
     * Main definition file, configRoot/protocol/protocolDefinition.xml, read when esb.management
     * is true.
     */
    private String protocolDefXML;
    
    //如果esb.management为false，存储协议定义的文件路径
    private String protocolPathAutobak;
    /**
     * Autobak copy under configRoot/protocol/autobak, read when esb.management is false; save
     * writes the global registry only here.
     */
    private String protocolDefXMLAutobak;
    
    //保存所有定义过的协议名称
    private List<String> definedName;
    
    //保存所有协议类型对应的processor(协议配置实现的解析类)
    private ConcurrentHashMap<String, ProtocolProcessor> allProcessors;
    
    //存储所有协议类型对应的静态调用类
    private static ConcurrentHashMap<String, String> staticConnectors = new ConcurrentHashMap<String, String>();
    
    //存储所有协议定义的document对象，刷新内存对象后写入配置文件
    private ProtocolsDocument doc;
    
    /**
     * Created once by getInstance, whose synchronized modifier guards the null check and creation
     * together.
     */
    private static ProtocolDefinitionManager defMgr;
    
    //输出格式
    private XmlOptions xmlop = (new XmlOptions()).setSavePrettyPrint().setUseDefaultNamespace();
    
    /**
     * Null means the global registry; a value set through setProject switches registerParser to
     * per-project class loading and switches loadProjectFromLocal and save to per-project paths.
     */
    private String projectName;
    
    /**
     * Ends with a separator, so the project name is appended directly, e.g. configRoot/projects/ +
     * p + /protocol/protocolDefinition.xml.
     */
    private String projectPath;
    
    public static synchronized ProtocolDefinitionManager getInstance(){
        if(defMgr == null){
            defMgr = new ProtocolDefinitionManager();
        }
        return defMgr;
    }
    
    /**
     * Every path is derived once from the container config root. The document starts with an empty
     * protocols element, so addDefinition and removeFromDoc work before anything is loaded.
     */
    private ProtocolDefinitionManager(){
        protocolPath = ContainerConfig.getInstance().getConfigRoot() + File.separator + "protocol";
        
        protocolDefXML = protocolPath + File.separator + "protocolDefinition.xml";
        
        protocolPathAutobak = protocolPath + File.separator + "autobak";
        
        protocolDefXMLAutobak = protocolPathAutobak + File.separator + "protocolDefinition.xml";
        
        projectPath = ContainerConfig.getInstance().getConfigRoot() + File.separator + "projects" + File.separator;
        
        definedName = new ArrayList<String>();
        
        allProcessors = new ConcurrentHashMap<String, ProtocolProcessor>();
        
        doc = null;
        
        if(doc == null){
            doc = ProtocolsDocument.Factory.newInstance();
            doc.addNewProtocols();
        }
    }
    
    /**
     * 注册协议类型
     */
    public void registerDefinition(String protocolName
                                , String configImpl
                                , String parserImpl
                                , String connectorImpl)
                throws ConfigException{
        // All four names must be non-null; empty strings pass this check.
        if(!isValid(protocolName, configImpl, parserImpl, connectorImpl)){
            throw new ConfigException("验证不通过，注册绑定协议 " + protocolName + "失败");
        }
        
        // A known name goes through delete-then-add, so its processor, connector and document
        // entry are all replaced and the file is saved twice.
        if(isRegisteredProtocol(protocolName)){
            updateDefinition(protocolName, configImpl, parserImpl, connectorImpl);
        }else{
            addDefinition(protocolName, configImpl, parserImpl, connectorImpl);
        }
    }
    
    public void deleteDefinition(String protocolName) throws ConfigException{
        if(log.isInfoEnabled()){
            log.info("删除协议类型 Definition: " + protocolName);
        }
        // Unknown names fail before anything is removed.
        if(!isRegisteredProtocol(protocolName)){
            throw new ConfigException("无法找到协议类型 " + protocolName + ", 删除失败 ");
        }

        // Teardown order is processor (closing its project class loader), connector, document
        // entry with a save, and last the name, so isRegisteredProtocol stays true until the entry
        // has left the file.
        deleteParser(protocolName);
        deleteStaticConnector(protocolName);
        removeFromDoc(protocolName);
        definedName.remove(protocolName);
    }
    
    /**
     * 判断协议类型是否已经存在
     * @param protocolName
     * @return
     */
    public boolean isRegisteredProtocol(String protocolName){
        // Backed by an ArrayList, so the check is a linear scan.
        return definedName.contains(protocolName);
    }
    
    /**
     * 从本地加载所有协议类型定义<br>
     * 如配置为自动文件存储，则加载autobak路径下的文件，否则加载protocol路径下的文件
     */
    public void loadFromLocal(){
        // esb.management defaults to true; true reads the main file, false reads the autobak file
        // that save keeps up to date.
        String esbManagement = ESBConfig.getConfig().getProperty("esb.management",
            "true");
        File bindingDiscFile = null;
        if (esbManagement != null && esbManagement.equalsIgnoreCase("true")) {
            bindingDiscFile = new File(protocolDefXML);
        } else if (esbManagement != null
                && esbManagement.equalsIgnoreCase("false")) {
            bindingDiscFile = new File(protocolDefXMLAutobak);
        }
        parseLocalResource(bindingDiscFile);
    }
    
    /**
     * 从本地加载projectName所有协议类型定义<br>
     * 如配置为自动文件存储，则加载autobak路径下的文件，否则加载protocol路径下的文件
     */
    public void loadProjectFromLocal(){
        String esbManagement = ESBConfig.getConfig().getProperty("esb.management",
            "true");
        File bindingDiscFile = null;
        // Uses the same esb.management switch as loadFromLocal, but against
        // configRoot/projects/<projectName>/protocol, and falls back to the global files when the
        // project file is missing.
        if (esbManagement != null && esbManagement.equalsIgnoreCase("false")) {
            // For project p with esb.management false this is
            // configRoot/projects/p/protocol/autobak/protocolDefinition.xml.
            String projectPathAutoBak = projectPath + projectName + File.separator + "protocol" + File.separator + "autobak" + File.separator + "protocolDefinition.xml";
            bindingDiscFile = new File(projectPathAutoBak);
            if(bindingDiscFile.exists()) {
                parseLocalResource(bindingDiscFile);
            } else{
                loadFromLocal();
            }
        } else {
            String projectPathAutoBak = projectPath + projectName + File.separator + "protocol" + File.separator + "protocolDefinition.xml";
            bindingDiscFile = new File(projectPathAutoBak);
            if(bindingDiscFile.exists()) {
                parseLocalResource(bindingDiscFile);
            } else{
                loadFromLocal();
            }
        }
    }
    
    
    /**
     * A missing file only logs a warning and leaves the current document and maps untouched.
     */
    private void parseLocalResource(File bindingDiscFile) {
        if(!bindingDiscFile.exists()){
            if(log.isWarnEnabled()){
                log.warn("无法找到协议定义文件: " + bindingDiscFile.getAbsolutePath());
            }
        }else{
            try {
                // Replaces the in-memory document wholesale; names, processors and connectors
                // already in memory are not cleared.
                doc = ProtocolsDocument.Factory.parse(bindingDiscFile);

                if(log.isInfoEnabled()){
                    log.info("开始从本地加载协议定义: " + bindingDiscFile.getAbsolutePath());
                    log.info("\n" + doc.xmlText());
                }
                
                ProtocolType[] protocolArray = doc.getProtocols().getProtocolArray();
                
                if(protocolArray != null && protocolArray.length > 0){
                    for(ProtocolType protocol : protocolArray){
                        String name = protocol.getName();
                        // The name is recorded before registering, so registerDefinition takes the
                        // update path: deleteDefinition removes the just-parsed entry and saves,
                        // then addDefinition appends a fresh one and saves again. Order is kept:
                        // for [A, B], A moves to the end giving [B, A], then B does, giving [A,
                        // B].
                        if(!definedName.contains(name)){
                            definedName.add(name);
                        }
                        try {
                            // A failing entry is only printed, and loading goes on with the next
                            // one.
                            registerDefinition(name, protocol.getConfigImpl(), protocol.getParserImpl(), protocol.getConnectorImpl());
                        } catch (ConfigException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (XmlException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            if(log.isInfoEnabled()){
                log.info("从本地加载协议绑定定义结束");
            }
        }
    }

    /**
     * 获取协议类型对应的解析器
     * @param name
     * @return
     */
    public ProtocolProcessor<ProtocolConfig> getProcessor(String name){
        // Null when the name was never registered or its parser class failed to load, since
        // registerParser stores only on success.
        return allProcessors.get(name);
    }
    
    /**
     * 获取绑定配置的解析器
     * @param bindingXML 绑定配置文件
     * @return
     */
    public XMLStreamReader getReader(String bindingXML){
        // Opens the binding file and moves the reader to its first start tag. Failures are printed
        // and the reader is returned as it stood: null if the file or reader could not be created.
        XMLStreamReader reader = null;
        try {
            reader = XMLInputFactory.newInstance().createXMLStreamReader(new FileInputStream(bindingXML));
            reader.nextTag();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }
        return reader;
    }
    
    /**
     * 获取存储协议解析绑定的writer
     * @param protocolXML
     * @return
     */
    public XMLStreamWriter getWriter(String protocolXML){
        // Creates or truncates the file at protocolXML, and returns null when it can't be opened
        // or the writer can't be made.
        XMLStreamWriter writer = null;
        try {
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(new FileOutputStream(protocolXML));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }
        return writer;
    }
    
    /**
     * 获取协议类型对应的静态调用类
     * @param name
     * @return
     */
    public String getStaticConnector(String name){
        // Returns only the connector class name; nothing here loads or instantiates it.
        return staticConnectors.get(name);
    }
    
    /**
     * 添加协议类型
     * 
     * @param protocolName
     * @param configImpl
     * @param parserImpl
     * @param invokerImpl
     * @throws ConfigException
     */
    private void addDefinition(String protocolName, String configImpl, String parserImpl, String invokerImpl) throws ConfigException{
        if(log.isInfoEnabled()){
            log.info("创建协议绑定 Definition:"  + protocolName);
            log.info("ConfigImpl = " + configImpl);
            log.info("ParserImpl = " + parserImpl);
            log.info("ConnectorImpl = " + invokerImpl);
        }
        ConfigException failure = null;
        try {
            // A class that fails to load still keeps its document entry, so the file is not
            // changed by it, and the failure is thrown once the entry is saved.
            try {
                startRegister(protocolName, parserImpl, invokerImpl);
            } catch (ConfigException e) {
                failure = e;
            }
            
            ProtocolsDocument.Protocols protocols = doc.getProtocols();
            // There is no duplicate check: registerDefinition sends only unknown names here, and
            // the update path has already removed the name.
            definedName.add(protocolName);
            ProtocolType protocol = protocols.addNewProtocol();
            protocol.setName(protocolName);
            protocol.setConfigImpl(configImpl);
            protocol.setParserImpl(parserImpl);
            protocol.setConnectorImpl(invokerImpl);
            save();
        } catch (Exception e) {
            throw new ConfigException(e);
        }
        if (failure != null) {
            throw failure;
        }
    }
    
    /**
     * deleteDefinition fails for an unknown name. The new entry is appended, so it lands at the
     * end of the document.
     */
    private void updateDefinition(String protocolName, String configImpl, String parserImpl, String invokerImpl) throws ConfigException{
        deleteDefinition(protocolName);
        addDefinition(protocolName, configImpl, parserImpl, invokerImpl);
    }
    
    /**
     * Removes only the first entry with that name, and saves even when none matches.
     */
    private void removeFromDoc(String protocolName){
        ProtocolType[] protocols = doc.getProtocols().getProtocolArray();
        int index = 0;
        for(ProtocolType protocol : protocols){
            if(protocol.getName().equals(protocolName)){
                doc.getProtocols().removeProtocol(index);
                break;
            }
            index++;
        }
        
        save();
    }
    
    private boolean isValid(String protocolName, String configImpl, String parserImpl, String invokerImpl){
        return !(protocolName == null || configImpl == null ||
                parserImpl == null || invokerImpl == null);
    }
    
    /**
     * Writes only to an autobak file, never to the main protocolDefinition.xml, and creates the
     * directory first. I/O errors are printed, not thrown, so callers carry on as if the save
     * worked.
     */
    private void save(){
        //获取相应路径下的自动存储协议定义文件
        
        if(projectName == null) {
            File autobakDir = new File(protocolPathAutobak);
            if(!(autobakDir.exists() && autobakDir.isDirectory())){
                autobakDir.mkdirs();
            }

            try {
                doc.save(new File(protocolDefXMLAutobak), xmlop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String projectPathAutoBakPath = projectPath + projectName + File.separator + "protocol" + File.separator + "autobak";
            String projectPathAutoBakXml = projectPathAutoBakPath + File.separator + "protocolDefinition.xml";
            File autobakDir = new File(projectPathAutoBakPath);
            if(!(autobakDir.exists() && autobakDir.isDirectory())){
                autobakDir.mkdirs();
            }

            try {
                doc.save(new File(projectPathAutoBakXml), xmlop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * <typeName, parserClass, invokerClass>
     * 新增或修改协议类型，需要向内存数据加载静态协议调用类和参数解析类
     * @param name
     * @param parserImpl
     * @param connectorImpl
     */
    private void startRegister(String name, String parserImpl, String connectorImpl) throws ConfigException{
        // The parser is registered first, so if its class fails no connector is recorded.
        try {
            registerParser(name, parserImpl);
            registerStaticConnector(name, connectorImpl);
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }
    
    private boolean startDelete(String protocolName){
        boolean result = false;
        
        ProtocolConfigManager cfgMgr = ProtocolConfigManager.getInstance();
        ProtocolMappingManager mappingMgr = ProtocolMappingManager.getInstance();
        List<ProtocolConfig> configs = null;
        if(isProject()) {
           configs = ProtocolManagerContainer.getInstance().getProtocolConfigManager(protocolName).getConfigByType(protocolName);
        } else {
           configs = cfgMgr.getConfigByType(protocolName);
        }
        
        
        //删除对应配置 && 前台协议映射和后台协议映射
        try {
            for(ProtocolConfig config : configs){
                cfgMgr.deleteConfig(config.getID());
                List<String> channels = null;
                if((channels = mappingMgr.isMappedByChannel(config.getID())) != null){
                    for(String channelid : channels){
                        mappingMgr.deleteChannelMapping(channelid);
                    }
                } else {
                    List<String> serviceids = null;
                    if((serviceids = mappingMgr.isMappedByService(config.getID())) != null){
                        for(String sid : serviceids){
                            mappingMgr.deleteServiceMapping(sid);
                        }
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    private void registerParser(String name, String protocolParser) throws ConfigException{
        if(log.isDebugEnabled()){
            log.debug("注册Processor:"  + name + " --> " + protocolParser);
        }
        ProtocolProcessor<ProtocolConfig> parser = null;
        
        try {
            // Project mode loads from configRoot/projects/<name>/protocol/lib through the
            // factory's per-project loader; otherwise the class comes from this class's own
            // loader. Either way the class needs an accessible no-argument constructor, and any
            // failure, including a failed cast, becomes a ConfigException.
            if(isProject()) {
                String filePath = projectPath + projectName + File.separator + "protocol" + File.separator + "lib";
                ProjectClassLoader loader = ClassLoaderFactory.getClassLoader(projectName, filePath);
                parser = (ProtocolProcessor)loader.loadClass(protocolParser).newInstance();
            } else {
                parser = (ProtocolProcessor) Class.forName(protocolParser).newInstance();
            }
            // Replaces any earlier processor under that name.
            allProcessors.put(name, parser);
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }
 
    
    private void deleteParser(String name){
        if(log.isDebugEnabled()){
            log.debug("删除Processor:"  + name + " --> " + name);
        }
        ProtocolProcessor parser = allProcessors.remove(name);
        // Only in project mode, and only when the loader is a BusinessClassLoader, is the
        // processor's loader closed so its opened jar files are released; otherwise the processor
        // is just dropped.
        if(isProject()) {
            if(parser != null && parser.getClass().getClassLoader() instanceof BusinessClassLoader) {
                try {
                    ((URLClassLoader)parser.getClass().getClassLoader()).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void registerStaticConnector(String name, String connectorImpl){
        if(log.isDebugEnabled()){
            log.debug("注册Connector:" + name + " --> " + connectorImpl);
        }
        // The map is static, so every instance of the class sees the same connector names.
        staticConnectors.put(name, connectorImpl);
    }
    
    private void deleteStaticConnector(String name){
        staticConnectors.remove(name);
    }
    
    /**
     * 设置项目名
     * @param projectName
     */
    public void setProject(String projectName) {
        // Must be set before loadProjectFromLocal; null returns paths and class loading to global
        // mode.
        this.projectName = projectName;
    }
    
    /**
     * 判断是否为业务模式
     * @return
     */
    private boolean isProject() {
        // A null or blank name means global mode for class loading.
        return projectName != null && projectName.trim().length() > 0;
    }
}
