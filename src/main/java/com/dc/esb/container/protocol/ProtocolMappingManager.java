/*
 * Keeps the bindings of channels and services to request/response protocol configs, and of
 * protocol configs to request/response flows, in concurrent maps that can be read in both
 * directions. Each register or delete call updates these maps, passes the change on to
 * ProtocolManagerContainer and the flow identifier, and then rewrites an XML copy through save()
 * or saveFlowMapping(). Loading parses a mapping file and replays its entries through the same
 * register methods, so a load also rewrites the autobak files. mappingDoc is created lazily by the
 * register methods and shared by every save step; setProject decides which directory is written.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.channelcontrol.impl.DefaultChannelControlerImpl;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.xmlbean.protocol.mapping.ChannelMappingType;
import com.dc.esb.xmlbean.protocol.mapping.FlowMapping;
import com.dc.esb.xmlbean.protocol.mapping.FlowMappingsDocument;
import com.dc.esb.xmlbean.protocol.mapping.MappingsDocument;
import com.dc.esb.xmlbean.protocol.mapping.ServiceMappingType;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class ProtocolMappingManager {
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolMappingManager.class);

    /**
     * Single shared instance, built on the first getInstance call.
     */
    private static ProtocolMappingManager mappingManager = null;

    /**
     * Computed once, when the instance is built, from the container's config root; the other paths
     * below are derived from it.
     */
    private String protocolPath = ContainerConfig.getInstance().getConfigRoot() + File.separator + "protocol";

    private String protocolMappingXML = protocolPath + File.separator + "protocolMapping.xml";

    private String protocolPathAutobak = protocolPath + File.separator + "autobak";

    /**
     * The only mapping file save() writes when no project is set; the main protocolMapping.xml is
     * read but never written by this class.
     */
    private String protocolMappingXMLAutobak = protocolPathAutobak + File.separator + "protocolMapping.xml";

    /**
     * Bare file name, joined with protocolPath or the autobak directory when flows are read, and
     * with the autobak directory when they are written.
     */
    private String protocolFlowMappingFile = "protocolFlowMapping.xml";

    /**
     * 渠道与协议的映射关系，1对多
     * key: 渠道
     */
    private ConcurrentHashMap<String, String[]> chVSconfig = new ConcurrentHashMap<String, String[]>();

    /**
     * 服务与协议的映射关系，1对多
     * key：服务
     */
    private ConcurrentHashMap<String, String[]> svVSconfig = new ConcurrentHashMap<String, String[]>();

    /**
     * 协议与渠道的映射关系，1对多
     * key: 协议
     */
    private ConcurrentHashMap<String, List<String>> configVSch = new ConcurrentHashMap<String, List<String>>();

    /**
     * 协议与服务的映射关系，1对多
     * key：协议
     */
    private ConcurrentHashMap<String, List<String>> configVSsv = new ConcurrentHashMap<String, List<String>>();

    /**
     * Protocol config id to {request flow, response flow}; either slot may be null, and entries
     * are added only by registerFlowMapping.
     */
    private ConcurrentHashMap<String, String[]> configVSflow = new ConcurrentHashMap<String, String[]>();

    /**
     * In-memory copy of the mapping XML that every *Save method edits before save(); stays null
     * until a register method creates it and is never reset, so a later load adds to what is
     * already there.
     */
    private MappingsDocument mappingDoc = null;

    /**
     * Starts as an empty document; its flow-mappings root is added by the first
     * registerFlowMapping call with a non-empty flow, and deleteFlowSave checks for that root
     * before using it.
     */
    private FlowMappingsDocument flowMappingDoc = FlowMappingsDocument.Factory.newInstance();

    // 初始化流程识别器
    private AdaptorFlowIdentify flowIdentify = AdaptorFlowIdentify.getInstance();

    /**
     * Told through addChannel when a channel gets its first file entry or a flow-only binding;
     * re-fetched at those places if it is null.
     */
    private DefaultChannelControlerImpl configControl = (DefaultChannelControlerImpl) DefaultChannelControlerImpl.getInstance();

    /**
     * Output options shared by both XML saves: indented output and a default namespace.
     */
    private XmlOptions xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();

    /**
     * Ends with a separator, so a project name is appended directly to form the project directory.
     */
    private String projectPath = ContainerConfig.getInstance().getConfigRoot() + File.separator + "projects" + File.separator;

    /**
     * Null means writes go to the global autobak directory; once set through setProject, save()
     * and saveFlowMapping() write under projectPath + projectName, and the project loaders read
     * from there.
     */
    private String projectName = null;


    /**
     * @return ProtocolMappingManager
     */
    public static ProtocolMappingManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test keeps two threads that both saw null from building two instances.
        if (mappingManager == null) {
            synchronized (ProtocolMappingManager.class) {
                if (mappingManager == null) {
                    mappingManager = new ProtocolMappingManager();
                }
            }
        }
        return mappingManager;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ProtocolMappingManager() {

    }

    /**
     * 从本地文件中加载出协议配置文件与服务的映射关系
     * @throws ConfigException
     */
    public void loadFromLocal() throws ConfigException {
        // load for data
        String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
        // When esb.management is "true" (or unset, as ProtocolConfigManager reads it), the main
        // protocolMapping.xml is read. When it is "false", the autobak copy is read, and that copy
        // is the file save() writes. Any other value leaves mappingFile null.
        File mappingFile = null;
        if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
            mappingFile = new File(protocolMappingXML);
        } else if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            mappingFile = new File(protocolMappingXMLAutobak);
        }
        // Protocol mappings are loaded before flow mappings; both loaders go through the register
        // methods, which also rewrite the autobak files.
        loadProtocolMapFromLocal(mappingFile);

        // load for flow
        loadProtocolFlowMapFromLocal();
    }

    /**
     * 为项目发布加载协议配置文件
     * @throws ConfigException
     */
    public void loadProjectFromLocal() throws ConfigException {
        // load for data
        String esb_management = ESBConfig.getConfig().getProperty("esb.management");
        File mappingFile = null;
        // Unlike loadFromLocal there is no default here, so an unset property or "true" loads
        // nothing for the project.
        if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            // projectName is concatenated into the path, so setProject should be called first; the
            // register calls during this load also write back into this same autobak directory
            // through save().
            String projectProtocolPathAutoBak = projectPath + projectName + File.separator + "protocol" + File.separator + "autobak";
            String projectProtocolPathAutoBakXml = projectProtocolPathAutoBak + File.separator + "protocolMapping.xml";
            mappingFile = new File(projectProtocolPathAutoBakXml);
            loadProtocolMapFromLocal(mappingFile);

            // load for flow
            loadProjectFlowMapFromLocal();
        }
    }

    /**
     * 从供应好的文件中读出所有的映射关系
     * @param mappingFile
     * @throws ConfigException
     */
    private void loadProtocolMapFromLocal(File mappingFile) throws ConfigException {
        try {
            // A missing file is skipped without any message, leaving the maps unchanged.
            if (mappingFile.exists()) {
                // The parsed document is only read from; mappingDoc is rebuilt entry by entry
                // through the register calls, which write the result back to the autobak file.
                MappingsDocument doc = MappingsDocument.Factory.parse(mappingFile);
                // 解析服务与协议的映射配置
                ServiceMappingType[] serviceMappingArray = doc.getMappings().getServiceMappingArray();
                // 遍历服务与协议的映射配置
                for (ServiceMappingType mapping : serviceMappingArray) {
                    // 服务与协议的映射关系， 取得协议ID

                    String file = mapping.getFile();
                    String flow = mapping.getFlow();
                    // 判断是否分开解析
                    int index = file.indexOf("|");
                    // A "|" splits the value into request and response files, and a "null" half
                    // means that side is unbound. Example: "a.xml|null" gives req "a" and resp
                    // null, and "a.xml|b.xml" gives "a" and "b".
                    if (index != -1) {
                        String req = file.substring(0, index);
                        String resp = file.substring(index + 1);
                        // 判断文件是否配置正确
                        req = "null".equalsIgnoreCase(req) ? null : req.substring(0, req.lastIndexOf("."));
                        resp = "null".equalsIgnoreCase(resp) ? null : resp.substring(0, resp.lastIndexOf("."));
                        registerServiceMapping(mapping.getId(), req, resp, flow);
                    } else {
                        // Without a "|" one file serves both sides, so "a.xml" registers "a" as
                        // request and response; the extension is cut at the last dot.
                        file = file.substring(0, file.lastIndexOf("."));
                        registerServiceMapping(mapping.getId(), file, file, flow);
                    }
                }

                // 解析渠道与协议的映射配置
                ChannelMappingType[] channelMappingArray = doc.getMappings().getChannelMappingArray();
                // 遍历渠道与协议的映射配置
                for (ChannelMappingType mapping : channelMappingArray) {
                    String flow = mapping.getFlow();
                    // A channel entry may list several file strings, each registered in turn;
                    // since registerChannelMapping replaces the channel's pair in chVSconfig, the
                    // last string wins there, while configVSch keeps the channel under every
                    // config. Example: files "A.xml" and "B.xml" leave chVSconfig at {"B","B"} and
                    // the channel listed under both "A" and "B".
                    for (String file : mapping.getFileArray()) {
                        // 渠道与协议的映射关系，取得协议ID
                        int index = file.indexOf("|");
                        if (index != -1) {
                            String req = file.substring(0, index);
                            String resp = file.substring(index + 1);
                            // 判断文件是否配置正确
                            req = "null".equalsIgnoreCase(req) ? null : req.substring(0, req.lastIndexOf("."));
                            resp = "null".equalsIgnoreCase(resp) ? null : resp.substring(0, resp.lastIndexOf("."));
                            registerChannelMapping(mapping.getId(), req, resp, flow);
                        } else {
                            file = file.substring(0, file.lastIndexOf("."));
                            registerChannelMapping(mapping.getId(), file, file, flow);
                        }
                    }
                }
            }
        } catch (XmlException e) {
            // Parse and read errors are printed and the method returns normally, so the caller's
            // flow load still runs; entries handled before the error stay registered.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册服务与协议和流程的映射关系
     * <br>看通道侧的注释
     *
     * @param serviceid
     * @param reqConfig
     * @param respConfig
     * @param flowName
     */
    public void registerServiceMapping(String serviceid, String reqConfig, String respConfig, String flowName) {
        // Created here with an empty mappings root so registerServiceSave can search and add
        // entries; an existing document is kept.
        if (mappingDoc == null) {
            mappingDoc = MappingsDocument.Factory.newInstance();
            mappingDoc.addNewMappings();
        }

        if (log.isInfoEnabled()) {
            log.info("注册服务与协议的映射关系: [serviceid=" + serviceid + "; reqConfig=" + reqConfig + "; respConfig=" + respConfig + ']');
        }

        //流程记录
        flowIdentify.registerFlowMapping(serviceid, flowName);

        // 通知配置信息注册
        ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();

        //服务可以绑定多个协议
        svVSconfig.put(serviceid, new String[] { reqConfig, respConfig });
        // The new pair has just replaced any earlier pair for the service; the identify manager is
        // told only about the request config.
        ProtocolIdentifyManager.getInstance().changeServiceMode(serviceid, reqConfig);
        // The container gets its own array holding the same two ids.
        manager.addService2Config(serviceid, new String[] { reqConfig, respConfig });

        //协议可以绑定多个服务
        if (reqConfig != null) {
            // Reverse index: the contains check adds the service at most once per config, and the
            // updated list is then handed to the container.
            List<String> services = configVSsv.get(reqConfig);
            if (services == null) services = new ArrayList<String>();
            if (!services.contains(serviceid)) services.add(serviceid);
            configVSsv.put(reqConfig, services);
            manager.addConfig2Service(reqConfig, services);
        }

        // When request and response use the same config the service was already recorded above, so
        // this branch is skipped; a null request with a non-null response is still recorded here.
        if (respConfig != null && !respConfig.equals(reqConfig)) {
            List<String> services = configVSsv.get(respConfig);
            if (services == null) services = new ArrayList<String>();
            if (!services.contains(serviceid)) services.add(serviceid);
            configVSsv.put(respConfig, services);
            manager.addConfig2Service(respConfig, services);
        }

        // 保存到持久化文件中
        registerServiceSave(serviceid, reqConfig, respConfig, flowName);
    }

    /**
     * True only when both ids are blank after trimming; both arguments must be non-null.
     */
    private boolean checkInvalidConfig(String reqConfig, String respConfig) {
        if (reqConfig.trim().length() == 0 && respConfig.trim().length() == 0) return true;
        else return false;
    }

    /**
     * Kept for older callers; registers with an empty flow name.
     */
    @Deprecated
    public void registerServiceMapping(String serviceid, String req, String res) {
        registerServiceMapping(serviceid, req, res, "");
    }

    /**
     * 根据服务（serviceID）删除该服务的所有协议绑定关系
     *
     * @param serviceid
     * @throws ConfigException
     */
    public void deleteServiceMapping(String serviceid) throws ConfigException {
        // Nothing to remove, so neither the container nor the file is touched.
        if (!svVSconfig.containsKey(serviceid)) {
            if (log.isDebugEnabled())
                log.debug("当前服务：" + serviceid + "没有绑定任何协议");
            return;
        }

        //通知容器，取消本服务的所有协议配置
        ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
        // The container is told before the local maps change.
        manager.removeConfigOnService(serviceid);
        // configs holds up to two ids, possibly the same id twice; the contains check below makes
        // a second pass for the same config a no-op.
        String[] configs = svVSconfig.remove(serviceid);

        //更新协议与服务的映射关系
        if (configs != null) {
            for (String config : configs) {
                if (config != null) {
                    List<String> services = configVSsv.get(config);
                    if (services.contains(serviceid)) services.remove(serviceid);
                }
            }
        }

        if (log.isDebugEnabled())
            log.debug("成功删除服务" + serviceid + "的所有协议映设关系");

        // 保存
        deleteServiceSave(serviceid);
    }

    /**
     * 取消服务（serviceid）与协议的映射关系
     *
     * @param serviceid
     * @param configid
     */
    public void deleteServiceMapping(String serviceid, String configid) {
        // configs is the array stored in svVSconfig, so clearing its slots below changes the
        // cached binding in place.
        if (svVSconfig.containsKey(serviceid)) {
            String[] configs = svVSconfig.get(serviceid);
            String reqConfig = configs[0];
            String respConfig = configs[1];
            ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();

            // Example: binding {"A","B"} with configid "A" clears slot 0, removes the service from
            // A's list, and drops A from configVSsv and the container once no service uses it.
            if (reqConfig != null && configid.equals(reqConfig)) {
                // 解除请求协议的绑定
                configs[0] = null;

                // 断开服务与协议的连接
                List<String> services = configVSsv.get(configid);
                if (services != null) {
                    services.remove(serviceid);

                    if (services.size() == 0) {
                        configVSsv.remove(configid);
                        manager.removeConfigOnService(configid);
                    }
                }
            }
            if (respConfig != null) {
                // When both sides used the same config and the request side was just cleared, the
                // response side goes too; the service list was already updated in the request
                // branch, so it is not touched twice. Example: {"A","A"} with configid "A" ends as
                // {null,null}.
                if (respConfig.equals(reqConfig) && configs[0] == null) {
                    configs[1] = null;
                } else if (configid.equals(respConfig)) {
                    // 解除应答协议的绑定
                    configs[1] = null;

                    // 断开服务与协议的连接
                    List<String> services = configVSsv.get(configid);
                    if (services != null) {
                        services.remove(serviceid);

                        if (services.size() == 0) {
                            configVSsv.remove(configid);
                            manager.removeConfigOnService(configid);
                        }
                    }
                }
            }
            // 当服务与请求及应答的所有绑定都解除时，将服务与协议的映射从缓存中删除
            if (configs[0] == null && configs[1] == null) {
                // With both slots empty the service has no binding left, so it leaves the cache
                // and the container.
                svVSconfig.remove(serviceid);
                manager.removeConfigOnService(serviceid);
            }

            // 更新持久化的映射关系
            if (configs[0] == null && configs[1] == null) {
                // Removes the whole service entry from the file; otherwise the entry is rewritten
                // with the slot that remains.
                deleteServiceSave(serviceid);
            } else {
                String flowName = null;
                // The flow is read back from mappingDoc so the rewrite keeps it; mappingDoc exists
                // here because svVSconfig entries are only created by registerServiceMapping,
                // which creates it. If several entries share the id, the last one's flow is used.
                // Example: {"A","B"} with configid "B" is saved as "A.xml|null" with the old flow.
                for (ServiceMappingType serviceMapping : mappingDoc.getMappings().getServiceMappingArray()) {
                    if (serviceid.equals(serviceMapping.getId())) flowName = serviceMapping.getFlow();
                }
                registerServiceSave(serviceid, configs[0], configs[1], flowName);
            }
            if (log.isDebugEnabled())
                log.debug("成功删除服务" + serviceid + "与协议" + configid + "的映设关系");
        } else {
            if (log.isInfoEnabled())
                log.info("服务" + serviceid + "没有绑定任何协议");
        }
    }


    /**
     * <p>注册通道与协议和流程的映射关系
     * 通道ID、协议ID、流程ID
     *
     * @param channelid
     * @param reqConfig
     * @param respConfig
     * @param flowName
     * @throws ConfigException
     */
    public void registerChannelMapping(String channelid, String reqConfig, String respConfig, String flowName) throws ConfigException {
        // Same lazy creation as in registerServiceMapping.
        if (mappingDoc == null) {
            mappingDoc = MappingsDocument.Factory.newInstance();
            mappingDoc.addNewMappings();
        }
        if (log.isInfoEnabled())
            log.info("注册渠道与协议和流程的映射关系: [channelid=" + channelid + "; reqConfig=" + reqConfig + "; respConfig=" + respConfig + "] " + "flowName=[" + flowName + "]");

        ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();

        //############
        //保存协议映射关系
        //############
        if (reqConfig != null) {
            // The channel is added at most once per config and the list goes to the container;
            // unlike the service side, the reverse index is filled before the flow and forward
            // mappings.
            List<String> channels = configVSch.get(reqConfig);
            if (channels == null) {
                channels = new ArrayList<String>();
                channels.add(channelid);
            } else if (!channels.contains(channelid)) channels.add(channelid);
            configVSch.put(reqConfig, channels);
            manager.addConfig2Channel(reqConfig, channels);
        }

        // A config used on both sides is recorded once; a null request with a response is still
        // recorded here.
        if (respConfig != null && !respConfig.equals(reqConfig)) {
            List<String> channels = configVSch.get(respConfig);
            if (channels == null) {
                channels = new ArrayList<String>();
                channels.add(channelid);
            } else if (!channels.contains(channelid)) channels.add(channelid);
            configVSch.put(respConfig, channels);
            manager.addConfig2Channel(respConfig, channels);
        }

        //#############
        //保存流程映射关系
        //#############
        flowIdentify.registerFlowMapping(channelid, flowName);

        //###################
        //保存协议与通道的映射关系
        //###################
        chVSconfig.put(channelid, new String[] { reqConfig, respConfig });
        // Replaces any earlier pair for the channel, so a channel holds one pair in memory even
        // when the file lists several strings for it.
        manager.addChannel2Configs(channelid, new String[] { reqConfig, respConfig });

        //保存进入配置文件
        registerChannelSave(channelid, reqConfig, respConfig, flowName);
    }

    @Deprecated
    public void registerChannelMapping(String channelid, String reqPid, String respPid) throws ConfigException {
        registerChannelMapping(channelid, reqPid, respPid, "");
    }

    /**
     * Binds only a flow to the channel: no protocol map changes, and because registerChannelSave
     * returns at once when both configs are null, nothing is written to the mapping file.
     */
    public void registerChannelFlowMapping(String channelID, String flowID){
        if(mappingDoc == null){
            mappingDoc = MappingsDocument.Factory.newInstance();
            mappingDoc.addNewMappings();
        }
        if(log.isInfoEnabled()){
            log.info("注册渠道与流程的映射关系: [channelid="+channelID +";  flowName=["+flowID+"]");
        }

        //保存流程与通道的映射关系
        flowIdentify.registerFlowMapping(channelID, flowID);

        // Re-fetched in case the field is null.
        if(configControl == null) configControl = (DefaultChannelControlerImpl)DefaultChannelControlerImpl.getInstance();
        // The channel is registered with the controller here, since the save call below writes no
        // entry and so never reaches the addChannel call inside registerChannelSave.
        configControl.addChannel(channelID);

        //保存进入配置文件
        registerChannelSave(channelID, null, null, flowID);
    }

    /**
     * 取消通道与配置的绑定关系
     *
     * @param channelid 需要解绑的通道ID
     * @param configid 需要解绑的配置ID
     */
    public void deleteChannelMapping(String channelid, String configid) {
        // configs is the array stored in chVSconfig and is changed in place below.
        if (chVSconfig.containsKey(channelid)) {
            // 取出通道所绑定的协议id
            String[] configs = chVSconfig.get(channelid);
            String reqConfig = configs[0];
            String respConfig = configs[1];

            ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();

            // Clears the request slot and unlinks the channel from that config, dropping the
            // config from configVSch and the container once no channel is left on it.
            if (reqConfig != null && configid.equals(reqConfig)) {
                // 解除请求协议的绑定
                configs[0] = null;

                // 断开通道与协议的连接
                List<String> channels = configVSch.get(configid);
                if (channels != null) {
                    channels.remove(channelid);

                    if (channels.size() == 0) {
                        configVSch.remove(configid);
                        manager.removeChannelOnConfig(configid);
                    }
                }
            }

            if (respConfig != null) {
                if (respConfig.equals(reqConfig) && configs[0] == null) {
                    // 请求与应答使用同一协议且请求已解绑时，应答一并解绑
                    configs[1] = null;
                } else if (configid.equals(respConfig)) {
                    // 解除应答协议的绑定
                    configs[1] = null;

                    // 断开通道与协议的连接
                    List<String> channels = configVSch.get(configid);
                    if (channels != null) {
                        channels.remove(channelid);

                        if (channels.size() == 0) {
                            configVSch.remove(configid);
                            manager.removeChannelOnConfig(configid);
                        }
                    }
                }
            }

            // 当通道与请求及应答的所有绑定都解除时，将通道与协议的映射从缓存中删除
            if (configs[0] == null && configs[1] == null) {
                // The channel is bound on neither side any more, so it leaves the cache and the
                // container; its flow mapping stays registered.
                chVSconfig.remove(channelid);
                manager.removeConfigOnChannel(channelid);
            }

            // 更新持久化的映射关系
            deleteChannelSave(channelid, configs[0], configs[1]);
            // Reference comparison suffices because each slot is either the same string or now
            // null. The file changes in two steps: deleteChannelSave handles the remaining pair,
            // then removeChannelFile drops the old pair's string. Example: stored "A.xml|B.xml"
            // and configid "B" leave {"A",null}; "A.xml|null" is appended and "A.xml|B.xml"
            // removed. With both slots null, deleteChannelSave removes the whole channel entry
            // first.
            if (configs[0] != reqConfig || configs[1] != respConfig) {
                removeChannelFile(channelid, reqConfig, respConfig);
            }
            if (log.isDebugEnabled())
                log.debug("成功删除渠道" + channelid + "与协议" + configid + "的映设关系");

        } else {
            if (log.isInfoEnabled())
                log.info("渠道" + channelid + "没有绑定任何协议");
        }
    }

    /**
     * 取消通道的所有绑定关系
     *
     * @param channelid
     */
    public void deleteChannelMapping(String channelid) {

        // A channel with no protocol binding goes straight to the flow removal at the end.
        if (chVSconfig.containsKey(channelid)) {

            //通知通道，取消本通道的所有协议配置
            ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
            // The container is told before the local maps change.
            manager.removeConfigOnChannel(channelid);
            String[] configs = chVSconfig.remove(channelid);
            //更新协议与通道的映射关系
            if (configs != null) {
                // Removes the channel from each bound config's list; the same config in both slots
                // is handled by the contains check on the second pass.
                for (String config : configs) {
                    if (config != null) {
                        List<String> channels = configVSch.get(config);
                        if (channels.contains(channelid)) channels.remove(channelid);
                    }
                }
            }

            // 删除持久化的映射关系
            deleteChannelSave(channelid);
            if (log.isDebugEnabled())
                log.debug("成功删除渠道" + channelid + "的所有协议映设关系");
        }
        // Runs even when the channel had no protocol binding, so flow-only channels from
        // registerChannelFlowMapping are cleared as well.
        flowIdentify.unregisterFlowMapping(channelid);
    }

    /**
     * 将映射关系保存到配置文件中
     *
     * @param serviceid
     * @param reqConfig
     * @param respConfig
     * @param flowName
     */
    private void registerServiceSave(String serviceid, String reqConfig, String respConfig, String flowName) {
        // Ids are stored as file names with ".xml" added; the loader cuts the extension off again.
        reqConfig = (reqConfig == null ? null : reqConfig + ".xml");
        respConfig = (respConfig == null ? null : respConfig + ".xml");

        String filename = "";
        // Example: "A","A" gives "A.xml", and "A","B" gives "A.xml|B.xml".
        if (reqConfig != null && respConfig != null) {
            if (reqConfig.equals(respConfig)) {
                filename = reqConfig;
            } else {
                filename = reqConfig + "|" + respConfig;
            }
        } else {
            // With a null side the text "null" is written, as in "A.xml|null" or "null|B.xml",
            // which the loader reads back as unbound; both null gives "null|null".
            filename = reqConfig + "|" + respConfig;
        }

        ServiceMappingType[] serviceMappingArray = mappingDoc.getMappings().getServiceMappingArray();
        // An existing entry with the id is overwritten, file and flow alike, so this method never
        // adds a second entry for a service.
        for (ServiceMappingType serviceMapping : serviceMappingArray) {
            // 如果当前服务不匹配， 则继续查找
            if (serviceid.equals(serviceMapping.getId())) {
                serviceMapping.setFile(filename);
                serviceMapping.setFlow(flowName);
                save();
                return;
            }
        }

        // No entry yet, so a new one is appended and the file rewritten.
        ServiceMappingType serviceMapping = mappingDoc.getMappings().addNewServiceMapping();
        serviceMapping.setId(serviceid);
        serviceMapping.setFlow(flowName);
        serviceMapping.setFile(filename);
        save();
    }

    /**
     * 将映射关系保存到配置文件中
     *
     * @param id 服务ID
     * @param configid 配置信息ID
     * @param flowName 流程ID
     */
    @Deprecated
    private void registerServiceSave(String id, String configid, String flowName) {
        // One config is used for both request and response.
        registerServiceSave(id, configid, configid, flowName);
    }

    /**
     * 删除配置文件里的的服务与协议的映射关系
     *
     * @param id 服务ID
     */
    private void deleteServiceSave(String id) {
        // count tracks the index for removeServiceMapping; only the first entry with the id is
        // removed, and nothing is saved if there is none.
        ServiceMappingType[] serviceMappingArray = mappingDoc.getMappings().getServiceMappingArray();
        int count = 0;
        for (ServiceMappingType serviceMapping : serviceMappingArray) {
            // 如果当前服务不匹配， 则继续查找
            if (id.equals(serviceMapping.getId())) {
                mappingDoc.getMappings().removeServiceMapping(count);
                save();
                return;
            }
            count++;
        }
    }

    /**
     * 将映射关系保存到配置文件中
     *
     * @param channelid 通道ID
     * @param reqConfig 请求配置信息ID
     * @param respConfig 应答配置信息ID
     * @param flowName 流程ID
     */
    private void registerChannelSave(String channelid, String reqConfig, String respConfig, String flowName) {
        // No config on either side: nothing is written, which keeps a flow-only binding from
        // registerChannelFlowMapping out of the file.
        if (reqConfig == null && respConfig == null) {
            return;
        }
        reqConfig = (reqConfig == null ? null : reqConfig + ".xml");
        respConfig = (respConfig == null ? null : respConfig + ".xml");

        String filename = "";
        if (reqConfig != null && respConfig != null) {
            if (reqConfig.equals(respConfig)) {
                filename = reqConfig;
            } else {
                filename = reqConfig + "|" + respConfig;
            }
        } else {
            filename = reqConfig + "|" + respConfig;
        }

        ChannelMappingType[] channelMappingArray = mappingDoc.getMappings().getChannelMappingArray();
        // Unlike services, a channel entry collects several file strings. Example: with "A.xml"
        // listed, registering "B","B" adds "B.xml" beside it.
        for (ChannelMappingType channelMapping : channelMappingArray) {
            // 如果当前通道不匹配， 则继续查找
            if (channelid.equals(channelMapping.getId())) {
                String[] mfiles = channelMapping.getFileArray();
                for (String file : mfiles) {
                    // The string is already listed, so nothing is written and the stored flow is
                    // not updated either.
                    if (filename.equals(file)) {
                        return;
                    }
                }
                // A new string is added and the channel's flow is overwritten with flowName.
                channelMapping.addFile(filename);
                channelMapping.setFlow(flowName);
                save();
                return;
            }
        }
        // Only a channel with no entry yet reaches addChannel; the controller is re-fetched if the
        // field is null.
        if (configControl == null) {
            configControl = (DefaultChannelControlerImpl) DefaultChannelControlerImpl.getInstance();
        }
        configControl.addChannel(channelid);
        ChannelMappingType channelMapping = mappingDoc.getMappings().addNewChannelMapping();
        channelMapping.setId(channelid);
        channelMapping.addFile(filename);
        channelMapping.setFlow(flowName);
        save();
    }

    /**
     * 将映射关系保存到配置文件中
     *
     * @param channelid 通道ID
     * @param configid 配置信息ID
     * @param flowId 流程ID
     */
    @Deprecated
    private void registerChannelSave(String channelid, String configid, String flowId) {
        registerChannelSave(channelid, configid, configid, flowId);
    }

    /**
     * Takes the configs still bound to the channel (null for a cleared side) and builds their file
     * string the same way registerChannelSave does; both null leaves filename null.
     */
    private void deleteChannelSave(String id, String reqConfig, String respConfig) {
        reqConfig = (reqConfig == null ? null : reqConfig + ".xml");
        respConfig = (respConfig == null ? null : respConfig + ".xml");

        String filename = null;
        if (reqConfig != null || respConfig != null) {
            if (reqConfig != null && respConfig != null) {
                if (reqConfig.equals(respConfig)) {
                    filename = reqConfig;
                } else {
                    filename = reqConfig + "|" + respConfig;
                }
            } else {
                filename = reqConfig + "|" + respConfig;
            }
        }

        // Only the first entry with a matching id is processed, and the method returns after it.
        ChannelMappingType[] channelMappingArray = mappingDoc.getMappings().getChannelMappingArray();
        int j = 0;
        while (j < channelMappingArray.length) {
            ChannelMappingType channelMapping = channelMappingArray[j];
            // 如果当前通道不匹配， 则继续查找
            if (id.equals(channelMapping.getId())) {
                // 如果属性非空，则判断该属性列表中是否包含指定的项，如果有则删除
                if (filename != null) {
                    // If the remaining string is listed it is removed, or the whole entry is when
                    // it is the only string; the addFile further down then appends it again, so a
                    // found string ends up last and a missing one is added.
                    String[] mfiles = channelMapping.getFileArray();
                    for (int i = 0; i < mfiles.length; i++) {
                        if (filename.equals(channelMapping.getFileArray(i))) {
                            if (channelMapping.getFileArray().length == 1) {
                                mappingDoc.getMappings().removeChannelMapping(j);
                            } else {
                                channelMapping.removeFile(i);
                            }
                            save();
                            break;
                        }
                    }
                }
                // 如果属性为空，则删除该对象
                if (filename == null) {
                    // No config remains, so the whole channel entry goes, with every file string
                    // it lists.
                    mappingDoc.getMappings().removeChannelMapping(j);
                } else {
                    // 否则在文件属性上添加配置属性
                    channelMapping.addFile(filename);
                }
                save();
                return;
            }
            j++;
        }
    }

    /**
     * Removes the string for the channel's previous pair, built like the others except that equal
     * sides give the single name; stops at the first channel entry with the id whether or not the
     * string is found.
     */
    private void removeChannelFile(String id, String reqConfig, String respConfig) {
        reqConfig = (reqConfig == null ? null : reqConfig + ".xml");
        respConfig = (respConfig == null ? null : respConfig + ".xml");
        String filename = (reqConfig != null && reqConfig.equals(respConfig)) ? reqConfig : reqConfig + "|" + respConfig;
        for (ChannelMappingType channelMapping : mappingDoc.getMappings().getChannelMappingArray()) {
            if (id.equals(channelMapping.getId())) {
                String[] mfiles = channelMapping.getFileArray();
                for (int i = 0; i < mfiles.length; i++) {
                    if (filename.equals(mfiles[i])) {
                        channelMapping.removeFile(i);
                        save();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * 删除配置文件里的的渠道与协议的映射关系
     *
     * @param id 通道ID
     * @param configid 协议配置文件ID
     */
    @Deprecated
    private void deleteChannelSave(String id, String configid) {
        // The same config is used on both sides.
        deleteChannelSave(id, configid, configid);
    }

    /**
     * 删除配置文件里的的渠道的所有与协议的映射关系
     *
     * @param id 渠道
     */
    private void deleteChannelSave(String id) {
        // Removes the first entry with the id, with all its file strings, and saves; no entry
        // means no write.
        ChannelMappingType[] channelMappingArray = mappingDoc.getMappings().getChannelMappingArray();
        for (int j = 0; j < channelMappingArray.length; j++) {
            ChannelMappingType channelMapping = channelMappingArray[j];
            // 如果当前通道不匹配， 则继续查找
            if (id.equals(channelMapping.getId())) {
                mappingDoc.getMappings().removeChannelMapping(j);
                save();
                return;
            }
        }
    }

    /**
     * The whole mapping document is written; a missing autobak directory is created first.
     */
    private void save() {
        // With a project set, the project's own autobak file is written instead of the global one.
        if (projectName != null) {
            String projectProtocolPathAutoBak = projectPath + projectName + File.separator + "protocol" + File.separator + "autobak";
            String projectProtocolPathAutoBakXml = projectProtocolPathAutoBak + File.separator + "protocolMapping.xml";

            File autobakDir = new File(projectProtocolPathAutoBak);
            if (!autobakDir.exists() || !autobakDir.isDirectory()) {
                autobakDir.mkdirs();
            }

            try {
                // Write errors are printed and not passed on, so callers cannot tell whether the
                // file changed.
                mappingDoc.save(new File(projectProtocolPathAutoBakXml), xmlop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File autobakDir = new File(protocolPathAutobak);
            if (!autobakDir.exists() || !autobakDir.isDirectory()) {
                autobakDir.mkdirs();
            }

            try {
                mappingDoc.save(new File(protocolMappingXMLAutobak), xmlop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param channelid 通道id
     * @return 通道所绑定的协议配置
     */
    public String[] getConfigsOnChannel(String channelid) {
        // Returns the stored array itself, the same one the delete methods change in place; null
        // if the channel has no binding.
        return chVSconfig.get(channelid);
    }

    /**
     * @param serviceid 服务ID
     * @return 服务所绑定的协议配置
     */
    public String[] getConfigOnService(String serviceid) {
        return svVSconfig.get(serviceid);
    }

    /**
     * @param configid 配置ID
     * @return 协议所绑定的服务
     */
    public List<String> getServicesOnConfig(String configid) {
        // Returns the cached list, which later register calls may extend.
        return configVSsv.get(configid);
    }

    /**
     * 获取配置信息上的通道
     * @param configid 配置ID
     * @return 所绑定的通道
     */
    public List<String> getChannelOnConfig(String configid) {
        return configVSch.get(configid);
    }

    /**
     * 该配置绑定了哪些通道
     * @param configid 协议ID
     * @return 所绑定的通道
     */
    public List<String> isMappedByChannel(String configid) {
        // Same lookup as getChannelOnConfig: the list itself or null.
        return configVSch.get(configid);
    }

    /**
     * 该配置绑定了多少个服务
     * @param configid 协议ID
     * @return 所绑定的服务
     */
    public List<String> isMappedByService(String configid) {
        // Returns the list itself or null, not a count.
        return configVSsv.get(configid);
    }

    /**
     * @param configid 协议ID
     * @return 该配置是否绑定了服务或通道
     */
    public boolean isMapped(String configid) {
        // True while either reverse index still has a key for the config.
        return configVSsv.containsKey(configid) || configVSch.containsKey(configid);
    }

    /**
     * 协议配置文件和流程映射
     *
     * @param configid 配置文件ID
     * @param reqFlow 请求流程名称
     * @param respFlow 应答流程名称
     */
    public void registerFlowMapping(String configid, String reqFlow, String respFlow) {
        ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
        manager.getFlowMapping(configid);

        // Stored when at least one side is non-empty; both null or empty clears the binding
        // instead. Example: ("P","F",null) stores {"F",null}, while ("P","",null) removes P's
        // flows.
        if (!(reqFlow == null || reqFlow.length() == 0) || !(respFlow == null || respFlow.length() == 0)) {
            if (flowMappingDoc != null && flowMappingDoc.getFlowMappings() == null) {
                flowMappingDoc.addNewFlowMappings();
            }

            // The same array goes to the cache and the container, and the file entry is then
            // written as, for example, "F|null".
            String[] flos = new String[] { reqFlow, respFlow };
            configVSflow.put(configid, flos);
            manager.addFlowMapping(configid, flos);
            registerFlowSave(configid, reqFlow, respFlow);
        } else {
            // Only the cache and the container are cleared here; deleteFlowMapping also removes
            // the file entry.
            configVSflow.remove(configid);
            manager.removeFlowMapping(configid);
        }
    }

    /**
     * 将映射关系保存到持久化文件中
     *
     * @param configid 协议配置文件ID
     * @param reqFlow 请求流程名称
     * @param respFlow 应答流程名称
     */
    private void registerFlowSave(String configid, String reqFlow, String respFlow) {
        // Stored as "req|resp". A null flow is written as the text "null", and the loader reads it
        // back as null.
        String flows = reqFlow + "|" + respFlow;
        // The first entry for the protocol id is updated in place; an unchanged value skips the
        // write.
        FlowMapping[] flowMappings = flowMappingDoc.getFlowMappings().getFlowMappingArray();
        for (FlowMapping flowMapping : flowMappings) {
            // 如果当前协议不匹配， 则继续查找
            if (configid.equals(flowMapping.getProtocolId())) {
                if (flows.equals(flowMapping.getFlowName())) {
                    return;
                }
                flowMapping.setFlowName(flows);
                saveFlowMapping();
                return;
            }
        }
        FlowMapping flowMapping = flowMappingDoc.getFlowMappings().addNewFlowMapping();
        flowMapping.setProtocolId(configid);
        flowMapping.setFlowName(flows);
        saveFlowMapping();
    }

    /**
     * Same layout as save(): the project's autobak directory when a project is set, the global one
     * otherwise.
     */
    private void saveFlowMapping() {
        if (projectName != null) {
            String projectProtocolPathAutoBak = projectPath + projectName + File.separator + "protocol" + File.separator + "autobak";
            String projectProtocolPathAutoBakXml = projectProtocolPathAutoBak + File.separator + "protocolFlowMapping.xml";

            File autobakDir = new File(projectProtocolPathAutoBak);
            if (!autobakDir.exists() || !autobakDir.isDirectory()) {
                autobakDir.mkdirs();
            }

            File file = new File(projectProtocolPathAutoBakXml);
            try {
                // Creates the file if it does not exist, then overwrites it with the whole
                // document.
                if (!file.exists()) {
                    file.createNewFile();
                }
                flowMappingDoc.save(file, xmlop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File autobakDir = new File(protocolPathAutobak);
            if (!autobakDir.exists() || !autobakDir.isDirectory()) {
                autobakDir.mkdirs();
            }

            File file = new File(autobakDir, protocolFlowMappingFile);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                flowMappingDoc.save(file, xmlop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除配置文件及流程的映射关系
     *
     * @param id 协议配置文件ID
     */
    public void deleteFlowMapping(String id) {
        // The container is told only when the cache had an entry, but the file entry is removed
        // either way.
        String[] flowMapping = configVSflow.remove(id);
        if (flowMapping != null) {
            ProtocolManagerContainer.getInstance().removeFlowMapping(id);
        }
        deleteFlowSave(id);
    }

    /**
     * 删除配置文件及流程的映射关系（持久化）
     *
     * @param id 协议配置文件ID
     */
    private void deleteFlowSave(String id) {

        FlowMapping[] flowMappings = null;
        // Nothing has been registered yet, so there is no root to search.
        if (flowMappingDoc == null || flowMappingDoc.getFlowMappings() == null || flowMappingDoc.getFlowMappings().getFlowMappingArray() == null) {
            return;
        } else {
            flowMappings = flowMappingDoc.getFlowMappings().getFlowMappingArray();
        }
        int j = 0;
        // Removes the first entry with the id and saves; none found means no write.
        while (j < flowMappings.length) {
            FlowMapping flowMapping = flowMappings[j];
            if (id.equals(flowMapping.getProtocolId())) {
                flowMappingDoc.getFlowMappings().removeFlowMapping(j);
                saveFlowMapping();
                return;
            }
            j++;
        }

    }

    /**
     * 获取协议配置所绑定的流程
     *
     * @param configid 协议配置文件ID
     * @return 请求与应答流程名称
     */
    public String[] getProtocolFlowOnConfig(String configid) {
        // The array stored in the cache, or null when no flow is bound.
        return configVSflow.get(configid);
    }

    /**
     * 加载本地流程化映射关系
     *
     * @throws ConfigException
     */
    private void loadProtocolFlowMapFromLocal() throws ConfigException {
        // path1 is the main copy and path2 the autobak copy that saveFlowMapping writes.
        String path1 = protocolPath + File.separator + protocolFlowMappingFile;
        String path2 = protocolPath + File.separator + "autobak" + File.separator + protocolFlowMappingFile;

        File file = null;
        String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
        // Same mode switch as loadFromLocal: "true" (or unset) reads the main flow file and "false"
        // reads the autobak copy. Any other value leaves file null.
        if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
            file = new File(path1);
        } else if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            file = new File(path2);
        }
        loadFlowMapFromLocal(file);
    }

    private void loadProjectFlowMapFromLocal() throws ConfigException {
        // Built from projectName, like the project mapping path.
        String projectProtocolPathAutoBak = projectPath + projectName + File.separator + "protocol" + File.separator + "autobak";
        String projectProtocolPathAutoBakXml = projectProtocolPathAutoBak + File.separator + "protocolFlowMapping.xml";

        File file = null;
        String esb_management = ESBConfig.getConfig().getProperty("esb.management");
        // Read only in "false" mode, matching loadProjectFromLocal, which calls this only in that
        // mode.
        if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            file = new File(projectProtocolPathAutoBakXml);
        }
        loadFlowMapFromLocal(file);
    }

    /**
     * 读取配置文件，更新缓存配置信息
     *
     * @param file
     */
    private void loadFlowMapFromLocal(File file) {
        // file must be non-null; a missing file is logged as a warning and the load ends without
        // changing any map.
        if (!file.exists()) {
            log.warn("无法找到配置文件: " + file.getPath());
            return;
        }
        try {
            FlowMappingsDocument doc = FlowMappingsDocument.Factory.parse(file);
            FlowMapping[] pFlowMapps = doc.getFlowMappings().getFlowMappingArray();
            for (FlowMapping flowMapping : pFlowMapps) {
                String protocolId = flowMapping.getProtocolId();
                String flowName = flowMapping.getFlowName();
                // Each entry must hold "req|resp"; an entry without a "|" or with an empty value
                // is logged and skipped.
                if (flowName != null && flowName.length() > 0) {
                    int index = flowName.indexOf("|");
                    if (index != -1) {
                        String req = flowName.substring(0, index);
                        String resp = flowName.substring(index + 1);
                        // Only lowercase "null" counts as unbound here, while the protocol mapping
                        // loader ignores case. Example: "F|null" registers request flow "F" and no
                        // response flow.
                        req = "null".equals(req) ? null : req;
                        resp = "null".equals(resp) ? null : resp;
                        // registerFlowMapping writes the entry back through registerFlowSave, so
                        // loading rewrites the autobak flow file.
                        registerFlowMapping(protocolId, req, resp);
                    } else {
                        log.error("配置文件格式错误: " + flowMapping.toString());
                    }
                } else {
                    log.error("配置文件格式错误: " + flowMapping.toString());
                }
            }
        } catch (Exception e) {
            // Any failure, a parse error included, is logged and stops the remaining entries;
            // entries handled before it stay registered.
            log.error(e);
        }
    }

    /**
     * Returns the channel map itself, so later register and delete calls show through to the
     * caller.
     */
    public Map<String, String[]> getAllChannel() {
        return chVSconfig;
    }

    /**
     * Redirects later saves and project loads to this project's directory; null sends saves back
     * to the global autobak directory.
     */
    public void setProject(String projectName) {
        this.projectName = projectName;
    }

}
